public final class Debug {
    public static boolean enabled = false;
    public static boolean printErrors = false;
    public static boolean printKeys = false;
    public static int activeActors;

    /** Reports a failed check when enabled; it never throws, so the caller goes on. */
    public static final void check(final boolean condition, final String message) {
        if (Debug.enabled && !condition) {
            Debug.log("check failed: " + message);
        }
    }

    public static final void actorActivated() {
        Debug.activeActors++;
    }

    public static final void log(final String message) {
        System.out.println(message);
    }
}
