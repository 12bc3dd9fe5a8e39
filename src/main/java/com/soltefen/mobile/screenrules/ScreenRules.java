package com.soltefen.mobile.screenrules;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.processor.SelectorBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The masking rules of one screen: its mode (masking level) and its view rules, which decide the
 * flags of every view drawn on it.
 * <p>
 * Modes: the higher the level, the more is masked without a rule. 0 masks nothing by default;
 * 1 and 2 (the default) mask input fields (EditText); 3, the textual mode, also masks every text
 * view; 4 also masks images; 5 hides the whole screen, so no snapshot is taken.
 */
public class ScreenRules {

    public static final int MODE_NONE = 0;
    public static final int MODE_INPUTS = 1;
    public static final int MODE_TEXT = 3;
    public static final int MODE_IMAGES = 4;
    public static final int MODE_HIDE_SCREEN = 5;
    /** The tags placeholder views carry (VHBuilder.MASK / UNMASK) for a plugin node masked or unmasked in the app's code. */
    public static final String MASK_TAG = "MASK";
    public static final String UNMASK_TAG = "UNMASK";

    private final String name;
    private volatile int mode;
    // Rules are read on the UI thread while config reloads or hideView may change them.
    private final List<ViewRule> viewRules = new CopyOnWriteArrayList<>();
    private final boolean excludeOnSwipe;
    private final int maskStrategy;
    private final boolean resolveOverMasking;
    private final double reduceOverMaskingRatio;

    /**
     * The three rule lists (any may be null) are kept as one collection: each rule carries its
     * kind in its own flags.
     */
    public ScreenRules(String name, int mode, Collection<ViewRule> unmaskViews, Collection<ViewRule> maskViews, Collection<ViewRule> encryptViews,
                       boolean excludeOnSwipe, int maskStrategy, boolean resolveOverMasking, double reduceOverMaskingRatio) {
        this.name = name;
        this.mode = mode;
        this.excludeOnSwipe = excludeOnSwipe;
        this.maskStrategy = maskStrategy;
        this.resolveOverMasking = resolveOverMasking;
        this.reduceOverMaskingRatio = reduceOverMaskingRatio;
        addAll(unmaskViews);
        addAll(maskViews);
        addAll(encryptViews);
    }

    private void addAll(Collection<ViewRule> rules) {
        if (rules != null) {
            viewRules.addAll(rules);
        }
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The masking mode; 3 is the textual mode.
     */
    public int getMaskingMode() {
        return mode;
    }

    /**
     * The masking level, which is the mode.
     */
    public int getMaskingLevel() {
        return mode;
    }

    public int getMaskStrategy() {
        return maskStrategy;
    }

    public boolean isExcludeOnSwipe() {
        return excludeOnSwipe;
    }

    public boolean isResolveOverMasking() {
        return resolveOverMasking;
    }

    public double getReduceOverMaskingRatio() {
        return reduceOverMaskingRatio;
    }

    /**
     * A hidden screen (mode 5) is never snapshotted.
     */
    public boolean isSnapshotForbidden() {
        return mode >= MODE_HIDE_SCREEN;
    }

    /**
     * True when some rule unmasks views, so the painter must be told which views stay clear.
     */
    public boolean isUnmaskEnabled() {
        for (ViewRule rule : viewRules) {
            if (rule.getFlags() != null && rule.getFlags().isUnmasked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never null; a read-only view of the live rules.
     */
    public Collection<ViewRule> getViewRules() {
        return Collections.unmodifiableList(viewRules);
    }

    public void addViewRule(ViewRule rule) {
        viewRules.add(rule);
    }

    public void addViewRules(Collection<ViewRule> rules) {
        addAll(rules);
    }

    /**
     * Drops the rules that came from configuration; rules added at runtime and the mode stay.
     */
    public void reset() {
        viewRules.removeIf(ViewRule::isFromConfig);
    }

    /**
     * The flags of a view on this screen. Never null.
     *
     * @param screenName      the screen the view is on (its selector); null means this screen
     * @param requiresValidId whether the view is described with its id's name
     */
    public VisibilityFlags getViewFlags(View view, String screenName, boolean requiresValidId) {
        if (view == null) {
            return MaskingManager.UNMASKED_FLAGS;
        }
        ViewRule probe = MaskingManager.createViewInfo(view, screenName, MaskingManager.DEFAULT_FLAGS, requiresValidId);
        return resolve(probe, view.getClass(), view);
    }

    /**
     * The flags of a described view, without the view itself (so path and "rules" matchers do not
     * apply). Never null.
     */
    public VisibilityFlags getRuleFlags(ViewRule probe, Class<?> viewClass) {
        return resolve(probe, viewClass, null);
    }

    /**
     * In order: a matching unmask rule wins outright; else the first matching sensitive rule's
     * flags; else a MASK or UNMASK tag; else the mode may make the view sensitive by default;
     * else the view is not sensitive.
     */
    private VisibilityFlags resolve(ViewRule probe, Class<?> viewClass, View view) {
        String screenScope = SelectorBuilder.buildSelector(name);
        VisibilityFlags sensitive = null;
        for (ViewRule rule : viewRules) {
            VisibilityFlags flags = rule.getFlags();
            if (flags == null || !rule.matches(probe, viewClass, view, screenScope)) {
                continue;
            }
            if (flags.isUnmasked()) {
                return flags;
            }
            if (sensitive == null && flags.isSensitive()) {
                sensitive = flags;
            }
        }
        if (sensitive != null) {
            return sensitive;
        }
        if (MASK_TAG.equalsIgnoreCase(probe.tag)) {
            return MaskingManager.MASK_FLAGS;
        }
        if (UNMASK_TAG.equalsIgnoreCase(probe.tag)) {
            return MaskingManager.UNMASK_VIEW_FLAGS;
        }
        return isSensitiveByMode(viewClass) ? MaskingManager.SCREEN_DEFAULT_FLAGS : MaskingManager.UNMASKED_FLAGS;
    }

    private boolean isSensitiveByMode(Class<?> viewClass) {
        int level = mode;
        if (level >= MODE_HIDE_SCREEN) {
            return true;
        }
        if (viewClass == null) {
            return false;
        }
        return (level >= MODE_IMAGES && ImageView.class.isAssignableFrom(viewClass))
                || (level >= MODE_TEXT && TextView.class.isAssignableFrom(viewClass))
                || (level >= MODE_INPUTS && EditText.class.isAssignableFrom(viewClass));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ScreenRules[name=%s, mode=%d, strategy=%d, excludeOnSwipe=%b, resolveOverMasking=%b, ratio=%s, rules=%s]",
                name, mode, maskStrategy, excludeOnSwipe, resolveOverMasking, reduceOverMaskingRatio, viewRules);
    }
}
