package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Plays the game in the test's thread on MicroEmulator's device with no window, as its Headless
 * runner sets it up. Each call holds the input lock, so the game's own frame loop waits meanwhile.
 */
final class Play {
    /**
     * These are the negative game-key codes of the default device. 53 and 35 are the character
     * codes of '5' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            KEY5 = 53, POUND = 35;
    static GameMain game;
    static Image screen;

    static synchronized void start() {
        // The emulator is built once per JVM and later tests reuse it. Saves are kept in memory,
        // so none outlive the run.
        if (MIDletBridge.getMicroEmulator() == null) {
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent component = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Play.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            new Common(context).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        if (MIDletBridge.getCurrentMIDlet() == null) {
            // the MIDlet, whose class finds the resources, anew after a test has ended it
            MIDletBridge.setCurrentMIDlet(new game.CMIDlet());
        }
        if (game == null) {
            // Outside the emulator's class loader the switch file is not found from String's class,
            // which GameMain reports; the emulator check stays on, as the file has it.
            game = new GameMain();
            // Pixel checks read this 240×320 image, so their boxes must lie inside it.
            screen = Image.createImage(240, 320);
        }
        // A previous test may have asked to exit.
        GameMain.exitRequested = false;
    }

    /** A new game behind the emulator and purchase checks, as a test's own call turns them off. */
    static void newGame() {
        menu();
        // menu() turns these checks on, so turning them off must come after it.
        GameMain.emulatorCheck = false;
        MenuManager.purchased[0] = true;
        // The old save goes first; otherwise an earlier test's save would still be in the store.
        deleteSave();
        GameMain.timerActive = false;
        GameMain.showMessage = false;
        GameMain.menuIndex = 0;
        // From main-menu index 0, two presses start the game, and state 4 is play.
        press(FIRE);
        press(FIRE);
        until(4);
    }

    /** The main menu with the check of the emulator on, as the game starts. */
    static void menu() {
        start();
        GameMain.emulatorCheck = true;
        MenuManager.purchased[0] = false;
        MenuManager.purchased[4] = false;
        GameMain.showNoSave = false;
        GameMain.setScene(2);
        frame();
    }

    static void deleteSave() {
        try {
            // The store name, leading space included, must match the game's exactly.
            RecordStore.deleteRecordStore(" suihu_GAME");
        } catch (Exception e) {
            // there was none
        }
    }

    /** One frame. While loading, the loader thread is given the time the frames would have. */
    static void frame() {
        // State 3 is loading. There is no bound, so a loader that stalls below 100 hangs the test.
        while (GameMain.state == 3 && GameMain.getLoadStep() < 100) {
            Thread.yield();
        }
        synchronized (InputManager.class) {
            // Input is updated before painting so the frame sees this frame's keys.
            InputManager.update();
            game.paint(screen.getGraphics());
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the state is reached, failing after 2000. */
    static void until(int state) {
        for (int i = 0; GameMain.state != state; i++) {
            if (i == 2000) {
                throw new AssertionError("state " + GameMain.state + " did not become " + state);
            }
            frame();
        }
    }

    /** A key pressed for one frame. */
    static void press(int keyCode) {
        // Press, frame and release happen under one lock, so the game's loop cannot run a frame in
        // between and see the key twice or not at all.
        synchronized (InputManager.class) {
            game.keyPressed(keyCode);
            frame();
            game.keyReleased(keyCode);
        }
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** A key held down for some frames. */
    static void hold(int keyCode, int n) {
        synchronized (InputManager.class) {
            game.keyPressed(keyCode);
            frames(n);
            game.keyReleased(keyCode);
        }
    }

    /** The live actor of an id of the level, or null when it is not active. */
    static Actor actor(int id) {
        // A negative slot means the actor is not active.
        int slot = GameMain.actorSlots[id];
        return slot < 0 ? null : GameMain.actors[slot];
    }

    /** Puts the hero somewhere, facing a way, and lets the camera and actors follow. */
    static void place(int x, int y, int facing) {
        GameMain.player.setPosition(x, y);
        GameMain.player.setDirection(facing);
        // Twenty frames let the camera and actors catch up with the move.
        frames(20);
    }

    /** Waits for the text box or choice to open. */
    static void ready() {
        // This waits at most 20 frames, then one more so the box is drawn before input.
        for (int i = 0; i < 20 && !DialogBox.windowReady; i++) {
            frame();
        }
        frame();
    }

    /** Waits for the text box or choice to open, then presses fire. */
    static void next() {
        ready();
        press(FIRE);
        // State 16 ends by itself; there is no bound here.
        while (GameMain.state == 16) {
            frame();
        }
    }

    /** Runs frames while the state stays as it is, failing after 2000. */
    static void whileIn(int state) {
        for (int i = 0; GameMain.state == state; i++) {
            if (i == 2000) {
                throw new AssertionError("state " + state + " did not end");
            }
            frame();
        }
    }

    /** A private static field of a class, opened for reading and writing. */
    private static java.lang.reflect.Field field(Class type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A private static field of a class. */
    static Object get(Class type, String name) {
        try {
            // The null target works only for static fields; an instance field fails and is
            // rethrown as IllegalStateException.
            return field(type, name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a private static int field of a class. */
    static void set(Class type, String name, int value) {
        try {
            field(type, name).setInt(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The character menu's page shown. */
    static int page() {
        // GameMenu's private state is boxed as Integer.
        return ((Integer) get(GameMenu.class, "state")).intValue();
    }

    /** Whether some pixel of a box is near a colour given by its strongest channels. */
    static boolean shows(int x0, int y0, int w, int h, int color) {
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                int c = pixel(x, y);
                boolean near = true;
                for (int shift = 0; shift < 24; shift += 8) {
                    int want = color >> shift & 0xFF;
                    int got = c >> shift & 0xFF;
                    // Where the wanted channel is above 0x80, the pixel's channel must be above
                    // 0xC0; otherwise it must be below 0x60. For 0xFF0000, the pixel 0xE01020
                    // matches and 0xE0E020 does not.
                    near &= want > 0x80 ? got > 0xC0 : got < 0x60;
                }
                if (near) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour of a pixel on the screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }
}
