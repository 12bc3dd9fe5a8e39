/*
 * Carries one view's masking decision as sixteen values, copied from a VisibilityFlagsBuilder by
 * the private constructor, so build is the only way to get an instance. Three values, sensitive,
 * sensitiveByDefault and unmasked, stay mutable and setUnmask changes them in place; all others
 * are final. The builder's copy constructor seeds a builder from existing flags, so a changed copy
 * can be built while the source keeps its values. equals and hashCode compare every field, while
 * toString prints only nine of them.
 */
package com.soltefen.mobile;

import java.util.Locale;
import java.util.Objects;

/**
 * How a view is treated in snapshots: masked (sensitive), masked because the screen's mode says so
 * (sensitive by default), explicitly left clear (unmasked) or masked and encrypted in a group.
 * The "sensitive by" toggles choose which properties of a view are captured into a
 * {@link com.soltefen.mobile.screenrules.ViewRule} when the view is described
 * (MaskingManager.createViewInfo). Instances are built with {@link VisibilityFlagsBuilder}; the
 * presets live in {@link FlagsFactory}.
 */
public class VisibilityFlags {

    /**
     * How touches on a view matched by the rule are recorded. NONE keeps the recorder's default;
     * MaskingManager turns an unknown configured name into NONE.
     */
    public enum TouchMode {
        /**
         * The only constant, and the value a builder starts with.
         */
        NONE
    }

    /**
     * Not final because setUnmask rewrites these three after construction.
     */
    private boolean sensitive;
    private boolean sensitiveByDefault;
    private boolean unmasked;
    private final boolean encrypt;
    private final boolean omitAnalytics;
    private final TouchMode touchMode;
    private final String group;
    private final String screenName;
    private final String selector;
    private final boolean sensitiveByTooltip;
    private final boolean sensitiveByTextContent;
    private final boolean sensitiveByHintContent;
    private final boolean sensitiveByInputType;
    private final boolean sensitiveByContentDescription;
    private final boolean sensitiveByClassName;
    private final boolean sensitiveByTag;

    /**
     * Copies field by field, so later changes to the builder do not reach this instance.
     */
    private VisibilityFlags(VisibilityFlagsBuilder b) {
        sensitive = b.sensitive;
        sensitiveByDefault = b.sensitiveByDefault;
        unmasked = b.unmasked;
        encrypt = b.encrypt;
        omitAnalytics = b.omitAnalytics;
        touchMode = b.touchMode;
        group = b.group;
        screenName = b.screenName;
        selector = b.selector;
        sensitiveByTooltip = b.sensitiveByTooltip;
        sensitiveByTextContent = b.sensitiveByTextContent;
        sensitiveByHintContent = b.sensitiveByHintContent;
        sensitiveByInputType = b.sensitiveByInputType;
        sensitiveByContentDescription = b.sensitiveByContentDescription;
        sensitiveByClassName = b.sensitiveByClassName;
        sensitiveByTag = b.sensitiveByTag;
    }

    /**
     * A builder for explicitly sensitive flags: not by default, not unmasked, not encrypted.
     */
    public static VisibilityFlagsBuilder builder() {
        // Each call returns a fresh builder holding the defaults from the field initializers.
        return new VisibilityFlagsBuilder();
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isSensitiveByDefault() {
        return sensitiveByDefault;
    }

    public boolean isUnmasked() {
        return unmasked;
    }

    /**
     * Turns these flags into unmask flags in place.
     */
    public void setUnmask() {
        // Same three assignments as the builder's unmask, so flags unmasked in place equal built
        // unmask flags when the rest matches; the hash code changes too, since hashCode covers
        // these fields.
        unmasked = true;
        sensitive = false;
        sensitiveByDefault = false;
    }

    public boolean shouldEncrypt() {
        return encrypt;
    }

    public String getGroup() {
        return group;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getSelector() {
        return selector;
    }

    public boolean isSensitiveByTooltip() {
        return sensitiveByTooltip;
    }

    public boolean isSensitiveByTextContent() {
        return sensitiveByTextContent;
    }

    public boolean isSensitiveByHintContent() {
        return sensitiveByHintContent;
    }

    public boolean isSensitiveByInputType() {
        return sensitiveByInputType;
    }

    public boolean isSensitiveByContentDescription() {
        return sensitiveByContentDescription;
    }

    public boolean isSensitiveByClassName() {
        return sensitiveByClassName;
    }

    public boolean isSensitiveByTag() {
        return sensitiveByTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass can equal a VisibilityFlags holding the
        // same fields.
        if (!(o instanceof VisibilityFlags)) {
            return false;
        }
        VisibilityFlags f = (VisibilityFlags) o;
        // All sixteen fields take part; strings go through Objects.equals, so two null groups
        // match.
        return sensitive == f.sensitive && sensitiveByDefault == f.sensitiveByDefault && unmasked == f.unmasked
                && encrypt == f.encrypt && omitAnalytics == f.omitAnalytics && touchMode == f.touchMode
                && Objects.equals(group, f.group) && Objects.equals(screenName, f.screenName) && Objects.equals(selector, f.selector)
                && sensitiveByTooltip == f.sensitiveByTooltip && sensitiveByTextContent == f.sensitiveByTextContent
                && sensitiveByHintContent == f.sensitiveByHintContent && sensitiveByInputType == f.sensitiveByInputType
                && sensitiveByContentDescription == f.sensitiveByContentDescription
                && sensitiveByClassName == f.sensitiveByClassName && sensitiveByTag == f.sensitiveByTag;
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields as equals, so equal flags hash alike.
        return Objects.hash(sensitive, sensitiveByDefault, unmasked, encrypt, omitAnalytics, touchMode, group, screenName, selector,
                sensitiveByTooltip, sensitiveByTextContent, sensitiveByHintContent, sensitiveByInputType,
                sensitiveByContentDescription, sensitiveByClassName, sensitiveByTag);
    }

    @Override
    public String toString() {
        // The seven capture toggles are left out, so two flags that print alike can still be
        // unequal.
        return String.format(Locale.US, "VisibilityFlags[sensitive=%b, byDefault=%b, unmasked=%b, encrypt=%b, group=%s, omitAnalytics=%b, touchMode=%s, screen=%s, selector=%s]",
                sensitive, sensitiveByDefault, unmasked, encrypt, group, omitAnalytics, touchMode, screenName, selector);
    }

    /**
     * Chainable builder. Starts explicitly sensitive with every capture toggle off.
     */
    public static class VisibilityFlagsBuilder {
        private boolean sensitive = true;
        private boolean sensitiveByDefault;
        private boolean unmasked;
        private boolean encrypt;
        private boolean omitAnalytics;
        /**
         * A builder that never calls touchMode builds NONE.
         */
        private TouchMode touchMode = TouchMode.NONE;
        private String group;
        private String screenName;
        private String selector;
        private boolean sensitiveByTooltip;
        private boolean sensitiveByTextContent;
        private boolean sensitiveByHintContent;
        private boolean sensitiveByInputType;
        private boolean sensitiveByContentDescription;
        private boolean sensitiveByClassName;
        private boolean sensitiveByTag;

        /**
         * Package-private: outside the package a builder comes only from
         * VisibilityFlags.builder().
         */
        VisibilityFlagsBuilder() {
        }

        /**
         * Copies all sixteen fields of f; building after changes yields new flags and leaves f as
         * it was.
         */
        VisibilityFlagsBuilder(VisibilityFlags f) {
            sensitive = f.sensitive;
            sensitiveByDefault = f.sensitiveByDefault;
            unmasked = f.unmasked;
            encrypt = f.encrypt;
            omitAnalytics = f.omitAnalytics;
            touchMode = f.touchMode;
            group = f.group;
            screenName = f.screenName;
            selector = f.selector;
            sensitiveByTooltip = f.sensitiveByTooltip;
            sensitiveByTextContent = f.sensitiveByTextContent;
            sensitiveByHintContent = f.sensitiveByHintContent;
            sensitiveByInputType = f.sensitiveByInputType;
            sensitiveByContentDescription = f.sensitiveByContentDescription;
            sensitiveByClassName = f.sensitiveByClassName;
            sensitiveByTag = f.sensitiveByTag;
        }

        public VisibilityFlagsBuilder sensitive(boolean value) {
            // Touches only sensitive: sensitiveByDefault().sensitive(false) gives sensitive false
            // with sensitiveByDefault still true, and unmasked keeps its value.
            sensitive = value;
            return this;
        }

        /**
         * Sensitive because of the screen's mode, not because of a rule.
         */
        public VisibilityFlagsBuilder sensitiveByDefault() {
            // Sets sensitive too but leaves unmasked alone, so order matters:
            // unmask().sensitiveByDefault() ends with all three true, while
            // sensitiveByDefault().unmask() ends with only unmasked true.
            sensitive = true;
            sensitiveByDefault = true;
            return this;
        }

        public VisibilityFlagsBuilder unmask() {
            // Clears both sensitivity flags so an unmasked view is not also marked sensitive;
            // encrypt, group and the capture toggles are kept.
            unmasked = true;
            sensitive = false;
            sensitiveByDefault = false;
            return this;
        }

        /**
         * One-way: the builder has no call that turns encryption or omitAnalytics off again.
         */
        public VisibilityFlagsBuilder encrypt() {
            encrypt = true;
            return this;
        }

        public VisibilityFlagsBuilder omitAnalytics() {
            omitAnalytics = true;
            return this;
        }

        public VisibilityFlagsBuilder touchMode(TouchMode mode) {
            // Stored as given, null included; equals compares it by identity, which is exact for
            // enum constants.
            touchMode = mode;
            return this;
        }

        /**
         * The encryption group the view's content belongs to.
         */
        public VisibilityFlagsBuilder group(String name) {
            group = name;
            return this;
        }

        /**
         * The screen a runtime rule is registered on (MaskingManager.applyFlagsToView).
         */
        public VisibilityFlagsBuilder screenName(String name) {
            screenName = name;
            return this;
        }

        public VisibilityFlagsBuilder selector(String value) {
            selector = value;
            return this;
        }

        /**
         * Captures every property of a view when it is described: tooltip, text, hint, input
         * type, content description, class name and tag.
         */
        public VisibilityFlagsBuilder captureAll() {
            // Sets all seven toggles at once; the builder has no call to set or clear them one by
            // one.
            sensitiveByTooltip = true;
            sensitiveByTextContent = true;
            sensitiveByHintContent = true;
            sensitiveByInputType = true;
            sensitiveByContentDescription = true;
            sensitiveByClassName = true;
            sensitiveByTag = true;
            return this;
        }

        public VisibilityFlags build() {
            // Each call builds a separate instance from the current state, so one builder can
            // produce several flags.
            return new VisibilityFlags(this);
        }
    }
}
