package unnamed;

/**
 * Immutable holder; fields are final and set once in the constructor, so instances can be shared.
 */
public final class Options {
    public final boolean enabled;
    public final int level;

    // Only enabled and level are kept; the other arguments are accepted but not stored.
    public Options(int first, int second, boolean enabled, int level, int third, String text) {
        this.enabled = enabled;
        this.level = level;
    }

}
