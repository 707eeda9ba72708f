package unnamed;

/**
 * Loads what the menus and every level share ahead of use: the item icons.
 */
public final class Preload {
    /**
     * A second call loads nothing, since ResourceLoader.load checks first.
     */
    public static void start() {
        ResourceLoader.load(GameData.panelPath);
    }
}
