package com.soltefen.mobile;

/**
 * The builders MaskingManager starts its flags from.
 */
public final class FlagsFactory {

    private FlagsFactory() {
    }

    /**
     * Explicit flags that are sensitive or not as given.
     */
    public static VisibilityFlags.VisibilityFlagsBuilder sensitiveBuilder(boolean sensitive) {
        return VisibilityFlags.builder().sensitive(sensitive);
    }

    /**
     * Sensitive because of the screen's mode.
     */
    public static VisibilityFlags.VisibilityFlagsBuilder screenDefaultBuilder() {
        return VisibilityFlags.builder().sensitiveByDefault();
    }

    public static VisibilityFlags.VisibilityFlagsBuilder unmaskBuilder() {
        return VisibilityFlags.builder().unmask();
    }

    /**
     * The flags a view is described with before anything decided about it: not sensitive, and
     * every property captured, so config rules on text, hint, class name, tag and so on can match.
     */
    public static VisibilityFlags.VisibilityFlagsBuilder defaultBuilder() {
        return VisibilityFlags.builder().sensitive(false).captureAll();
    }

    /**
     * Sensitive flags whose content belongs to the named encryption group.
     */
    public static VisibilityFlags.VisibilityFlagsBuilder groupBuilder(String group) {
        return VisibilityFlags.builder().group(group);
    }

    /**
     * A builder holding a copy of every field of the given flags.
     */
    public static VisibilityFlags.VisibilityFlagsBuilder builderFrom(VisibilityFlags flags) {
        return new VisibilityFlags.VisibilityFlagsBuilder(flags);
    }
}
