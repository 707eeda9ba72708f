package unnamed;

/**
 * The view on the map: its top left corner, and the point it centres on, kept inside the map.
 */
public final class Camera {
    public static int viewX;
    public static int viewY;
    /** The view as left, top, right, bottom. */
    public static short[] bounds = new short[4];
    /** The point to centre on. */
    public static int targetX;
    public static int targetY;
    /** An actor to follow instead of the player, or null. */
    public static Actor target;
    /** Cleared while the player is dead, so the view stays still. */
    public static boolean active = true;

    /** Centres the view on a point at once. */
    public static void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        // The screen is 240 by 320, so the corner is the point less half of each.
        viewX = x - 120;
        viewY = y - 160;
        clamp();
    }

    /** Moves the view toward the target, a quarter of the way when smooth, else at once. */
    public static void update(boolean smooth) {
        if (!active) {
            return;
        }
        int x = targetX - 120;
        int y = targetY - 160;
        if (smooth) {
            // Integer division stops the view short near the target, e.g. a gap of 3 moves 0 and a
            // gap of 40 moves 10.
            viewX += (x - viewX) / 4;
            viewY += (y - viewY) / 4;
        } else {
            viewX = x;
            viewY = y;
        }
        clamp();
    }

    private static void clamp() {
        MapLoader map = GameMain.mapView.map;
        // On a map smaller than the screen the lower limit wins, pinning the view to 0.
        viewX = Math.max(0, Math.min(viewX, map.width - 240));
        viewY = Math.max(0, Math.min(viewY, map.height - 320));
        bounds[0] = (short) viewX;
        bounds[1] = (short) viewY;
        bounds[2] = (short) (viewX + 239);
        bounds[3] = (short) (viewY + 319);
    }
}
