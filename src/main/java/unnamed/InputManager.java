package unnamed;

/**
 * Key state of the game. Key events arrive on the phone's event thread and are read once a frame
 * by the game loop, so the methods that move state between the two are synchronized.
 */
public final class InputManager {
    /** Bits of the keys that are down now. GameMain sets and clears them. */
    public static int keyState;
    /** Bits that went down since the last update, so that a tap between frames is not lost. */
    private static int latched;
    /** Bits pressed in this frame. */
    private static int pressed;
    /** keyState as it was last handed to setState; bits set in keyState since then count as pressed. */
    private static int lastState;

    /**
     * Phone key codes to game bits: the direction keys 1 up, 2 down, 4 left, 8 right; fire 16384;
     * left soft key 4096; right soft key 8192; key 5 128; key # 2048.
     */
    public static int mapKey(int keyCode) {
        // 53 and 35 are the characters '5' and '#'.
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16384;
            case -6:
                return 4096;
            case -7:
                return 8192;
            case 53:
                return 128;
            case 35:
                return 2048;
            default:
                return 0;
        }
    }

    public static synchronized void setState(int state) {
        // Only bits that were up at the last call latch, so a key held over several calls is
        // latched once.
        latched |= state & ~lastState;
        lastState = state;
    }

    /** Once a frame: what was pressed since the last frame becomes this frame's presses. */
    public static synchronized void update() {
        // Handed over and cleared under the lock, so a press arriving during this goes to the next
        // frame.
        pressed = latched;
        latched = 0;
    }

    public static boolean isPressed(int mask) {
        // Also counts bits set in keyState since the last setState, so a press is seen before it
        // is latched.
        return ((pressed | (keyState & ~lastState)) & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (keyState & mask) != 0;
    }

    public static boolean anyPressed() {
        return (pressed | (keyState & ~lastState)) != 0;
    }

    /**
     * Forgets the keys held and those pressed since the frame began, so that a key that closed
     * one screen does not act on the next. This frame's presses can still be read.
     */
    public static synchronized void clear() {
        latched = 0;
        // keyState and lastState both become 0, so keyState & ~lastState reads no press until a
        // key goes down again.
        keyState = 0;
        lastState = 0;
    }
}
