package unnamed;

/**
 * Immutable holder: both fields are final and set once in the constructor.
 */
final class Options {
    public final boolean enabled;
    public final int limit;

    // Only the flag and the limit are stored; the other arguments are ignored.
    public Options(int first, int second, boolean enabled, int limit, int third, String text) {
        this.enabled = enabled;
        this.limit = limit;
    }
}
