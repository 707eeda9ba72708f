package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The windows of text boxes and choices, which open and close with a short animation, the tip
 * shown at the top of the screen, and the letterbox bars of a scene (mode 0).
 */
public final class DialogBox {
    public static int textWindow = -1;
    public static int choiceWindow = -1;
    /** Every window has finished opening. */
    public static boolean windowReady;
    public static int windowStyle;
    /** Counts painted frames. */
    public static int tick;
    public static int tipId;
    /** Frames the tip stays on screen. */
    public static int tipTimer;
    public static boolean slowMotion;
    /**
     * Indexed by tipId; entry 0 is empty.
     */
    private static final String[] tips = {"", "等级提升！"};
    /** Each window as x, y, w, h, frames to open, frames opened, closing (1). */
    private static int[][] windows = new int[4][];
    private static int mode = 3;

    public static int openWindow(int x, int y, int w, int h, int speed, int style, int layer) {
        // Takes the lowest free slot; with all four in use, the last slot is overwritten.
        int handle = windows.length - 1;
        for (int i = handle; i >= 0; i--) {
            if (windows[i] == null) {
                handle = i;
            }
        }
        windows[handle] = new int[]{x, y, w, h, speed, 0, 0};
        // A new window clears windowReady until update finds every window open.
        windowReady = false;
        return handle;
    }

    public static void closeWindow(int handle) {
        if (handle >= 0 && windows[handle] != null) {
            // Closing runs the opening count backward; update frees the slot when it reaches 0.
            windows[handle][6] = 1;
        }
    }

    public static void disposeWindow(int handle) {
        if (handle >= 0) {
            // Frees the slot at once, without the closing animation.
            windows[handle] = null;
        }
    }

    /** Moves the windows one frame on. */
    public static void update() {
        boolean ready = true;
        for (int i = 0; i < windows.length; i++) {
            int[] w = windows[i];
            if (w == null) {
                continue;
            }
            if (w[6] == 1) {
                if (--w[5] <= 0) {
                    windows[i] = null;
                }
            } else if (w[5] < w[4]) {
                w[5]++;
                ready = false;
            }
        }
        windowReady = ready;
    }

    /** Draws the windows, growing from their middle line as they open. */
    public static void drawBelow(Graphics g) {
        for (int i = 0; i < windows.length; i++) {
            int[] w = windows[i];
            if (w != null) {
                // Height grows with frames opened, e.g. 60 high with 4 frames to open shows 15
                // after one frame, centred on its middle line.
                int h = w[3] * w[5] / w[4];
                g.setColor(0x182848);
                g.fillRect(w[0], w[1] + (w[3] - h) / 2, w[2], h);
                g.setColor(0xFFFFFF);
                g.drawRect(w[0], w[1] + (w[3] - h) / 2, w[2] - 1, h - 1);
            }
        }
    }

    /** Draws the letterbox bars in mode 0 and the tip. */
    public static void drawAbove(Graphics g) {
        if (mode == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 30);
            g.fillRect(0, 290, 240, 30);
        }
        if (tipTimer > 0) {
            // The tip counts down here, so it lasts tipTimer painted frames.
            --tipTimer;
            Draw.drawOutlinedString(g, tips[tipId], 120, 40, Graphics.HCENTER | Graphics.TOP, 0xFFFF00, 0);
        }
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static int nextTick() {
        // Gives the next value without advancing tick.
        return tick + 1;
    }

    public static void reset() {
        windows = new int[4][];
        windowReady = false;
        mode = 3;
        slowMotion = false;
    }

    public static void release() {
        reset();
    }
}
