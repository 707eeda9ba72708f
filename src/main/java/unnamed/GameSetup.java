package unnamed;

/**
 * Sets up what every menu shares: the layout of the character menu.
 */
public final class GameSetup {
    public GameSetup() {
        // Fills Layout's static tables once for every menu; a failed read is only printed.
        Layout.load("/bin/layout.bin");
    }
}
