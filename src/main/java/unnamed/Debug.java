/*
 * Counts active actors, logs each new total while logging is enabled, and throws an
 * IllegalStateException when a check fails.
 */
package unnamed;

/**
 * Checks and logs of the actor bookkeeping.
 */
public final class Debug {
    public static boolean enabled = false;
    public static boolean logKeys = false;
    /** Actors active now. */
    public static int activeCount;

    /**
     * A false condition throws instead of returning, so the caller stops at once.
     */
    public static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    public static void countActivation() {
        ++activeCount;
        if (enabled) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }

    public static void log(String s) {
        System.out.println(s);
    }
}
