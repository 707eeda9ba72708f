package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

/**
 * The MIDlet that the phone starts. It creates the game canvas once and shows it again on a
 * resume.
 */
public final class CMIDlet extends MIDlet {
    /**
     * Set by the constructor, so it points at the MIDlet the phone created.
     */
    public static CMIDlet instance;
    private GameMain game;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // A resume calls startApp again, and the canvas made on the first start is shown again
        // rather than rebuilt.
        if (game == null) {
            game = new GameMain();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
