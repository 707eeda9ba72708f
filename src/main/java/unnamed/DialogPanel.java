package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation shown at a place: a portrait, an item icon or an actor's sprite. It shows one frame,
 * or plays an action of the animation.
 */
public final class DialogPanel {
    public Animation animation;
    public int x;
    public int y;
    /** The frame shown; -1 draws nothing. */
    public int frame;
    private int action = -1;
    private int step;
    private int loops;
    /** Steps of the opening effect, 0 to 4 (open). */
    private int opening;

    public DialogPanel(Animation animation, int x, int y, int frame) {
        this.animation = animation;
        this.x = x;
        this.y = y;
        this.frame = frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        action = -1;
    }

    /** Plays an action; loops -1 repeats it for ever. */
    public void play(int action, int loops) {
        // An action past the table is ignored and the panel keeps what it showed.
        if (animation == null || action >= animation.actions.length) {
            return;
        }
        this.action = action;
        this.loops = loops;
        step = 0;
        frame = animation.actions[action][0];
    }

    /** Whether a played action has run out of loops. */
    public boolean ended() {
        // A still frame with no action counts as ended too.
        return action < 0 || loops == 0;
    }

    public void update() {
        // The opening effect advances even for a still frame and reaches 4 after four updates.
        if (opening < 4) {
            ++opening;
        }
        if (action < 0 || animation == null) {
            return;
        }
        byte[] frames = animation.actions[action];
        // At the end of the list a finite play uses one loop and at 0 holds the last frame; -1 is
        // never counted down.
        if (++step >= frames.length) {
            if (loops > 0) {
                --loops;
            }
            step = loops == 0 ? frames.length - 1 : 0;
        }
        frame = frames[step];
    }

    public void draw(Graphics g) {
        if (frame >= 0 && animation != null) {
            animation.drawFrame(g, frame, x, y);
        }
    }

    /** Draws the frame growing out of its middle line while the panel opens. */
    public void drawOpening(Graphics g, int[] rect) {
        if (frame < 0 || animation == null) {
            return;
        }
        // E.g. a 40-high frame after 2 updates shows a 20-pixel band centred on y - 20.
        int h = animation.getHeight() * opening / 4;
        g.setClip(0, y - animation.getHeight() / 2 - h / 2, 240, h);
        draw(g);
        // Resets to the full 240 by 320 screen, not to any clip set before.
        g.setClip(0, 0, 240, 320);
    }

    public boolean isState(int state) {
        return opening == state;
    }

    public void release() {
        animation = null;
    }
}
