/*
 * Keeps the masking rules for each screen of the app and answers which rules, mode and flags apply
 * to a screen or a view. The rules come from configuration and from runtime calls. applyConfig
 * reads the sensitiveData.android node and sets the default screen's mode. applyScreens then
 * resets every stored screen, stores an optional global screen, and stores one ScreenRules per
 * configured screen under its normalized name. hideView, unmaskView and addSensitiveScreen write
 * to the same map at runtime. For lookups, resolveScreen layers the default, global, named,
 * fragment and layout screens through ScreenMerger, and getMaskingPair walks a view's subtree to
 * find the flags that decide its masking.
 */
package com.soltefen.mobile.screenrules;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.FlagsFactory;
import com.soltefen.mobile.GlassboxDisplayable;
import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.processor.SelectorBuilder;
import com.soltefen.mobile.tracking.ScreenStateTracker;
import com.soltefen.mobile.utils.Action;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.common.ActivityNameProvider;
import com.soltefen.mobile.common.CollectionUtils;
import com.soltefen.mobile.common.ConfigParser;
import com.soltefen.mobile.common.NameUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MaskingManager implements MaskingApi, ConfigListener {

    public static final String SCREENS_KEY = "screens";
    public static final String ANDROID_KEY = "android";
    public static final String MODE_KEY = "mode";
    public static final String NAME_KEY = "name";
    public static final String UNMASK_VIEWS_KEY = "unmask_views";
    public static final String MASK_VIEWS_KEY = "mask_views";
    public static final String ENCRYPT_VIEWS_KEY = "encrypt_views";
    public static final String MASK_STRATEGY_KEY = "mask_strategy";
    public static final String ID_KEY = "id";
    public static final String GROUP_KEY = "group";
    public static final String ACC_LABEL_KEY = "accLabel";
    public static final String SELECTOR_KEY = "selector";
    public static final String CLASS_NAME_KEY = "className";
    public static final String TAG_KEY = "tag";
    public static final String PATH_KEY = "path";
    public static final String RULES_KEY = "rules";
    public static final String EXCLUDE_ON_SWIPE_KEY = "excludeOnSwipe";
    public static final String OMIT_ANALYTICS_KEY = "omitAnalytics";
    public static final String TOUCH_MODE_KEY = "touchMode";
    /**
     * Caps how many ContextWrapper layers findScreenForContext unwraps, so its loop ends after at
     * most ten steps even if the chain of base contexts is longer.
     */
    public static final int MAX_CONTEXT_DEPTH = 10;
    public static final String DEFAULT_SCREEN_KEY = "defaultScreen";
    /**
     * Map key of the screen built from the global config node; resolveScreen passes it to
     * ScreenMerger as a layer under every named screen.
     */
    public static final String GLOBAL_SCREEN_KEY = "GLBX_digital_globalScreen";
    public static final String BACKGROUND_DRAWABLE_KEY = "hasBackgroundBitmapDrawable";
    public static final String TEXT_KEY = "text";
    public static final String HINT_KEY = "hint";
    public static final String INPUT_TYPE_KEY = "inputType";
    public static final String TOOLTIP_KEY = "toolTipText";
    public static final String RESOLVE_OVER_MASKING_KEY = "resolveOverMasking";
    public static final String REDUCE_OVER_MASKING_RATIO_KEY = "reduceOverMaskingRatio";
    /**
     * Over-masking ratio used when the global node or a screen entry gives none; ScreenMerger also
     * starts from it when there is no valid global screen.
     */
    public static final double DEFAULT_REDUCE_RATIO = 0.3D;
    public static final String SENSITIVE_DATA_KEY = "sensitiveData";
    public static final String INCLUDE_BOUNDS_FALLBACK_KEY = "includeVisibleBoundsFallback";
    public static final String GLOBAL_KEY = "global";
    public static final Logger LOGGER = LogFactory.getLogger(MaskingManager.class);
    /**
     * Result flags that leave a view visible; getMaskingPair and ViewMaskVisitor return them when
     * no sensitive match is found.
     */
    public static final VisibilityFlags UNMASKED_FLAGS = FlagsFactory.sensitiveBuilder(false).build();
    public static final VisibilityFlags MASK_FLAGS = VisibilityFlags.builder().build();
    public static final VisibilityFlags SCREEN_DEFAULT_FLAGS = FlagsFactory.screenDefaultBuilder().build();
    /**
     * Base flags for unmask_views entries; unmaskView builds the same kind of flags when it is
     * called with null.
     */
    public static final VisibilityFlags UNMASK_VIEW_FLAGS = FlagsFactory.unmaskBuilder().build();
    public static final VisibilityFlags ENCRYPT_FLAGS = VisibilityFlags.builder().encrypt().build();
    /**
     * Starting flags that ViewMaskVisitor passes to createViewInfo when it matches each visited
     * view against the screen's rules.
     */
    public static final VisibilityFlags DEFAULT_FLAGS = FlagsFactory.defaultBuilder().build();

    /**
     * Held weakly so the manager does not keep the context alive; applyScreens needs it to resolve
     * id names and gives up when it has been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Screen rules keyed by normalized name and seeded with the default screen; findScreenForView,
     * resolveScreen and getDefaultMaskLevel read that default entry without a null check.
     */
    public final Map<String, ScreenRules> screenRules;
    public final ViewTraverser<View> viewTraverser;
    public final ScreenMerger screenMerger;
    public final ConfigParser configParser;
    /**
     * Replaced on every applyConfig call from includeVisibleBoundsFallback and returned by
     * includeVisibleBounds.
     */
    public boolean visibleBoundsFallback = false;
    /**
     * The only keys allowed in a config rule's rules list; createViewInfoFor drops the whole list
     * if it holds any other key.
     */
    public final Set<String> allowedRuleKeys;

    public MaskingManager(Context context, ViewTraverser<View> traverser) {
        contextRef = new WeakReference<>(context);
        screenRules = new ConcurrentHashMap<>();
        // Seeds the default screen so that lookups falling back to DEFAULT_SCREEN_KEY find an
        // entry; applyConfig later replaces its mode.
        screenRules.put(
                DEFAULT_SCREEN_KEY,
                new ScreenRules(DEFAULT_SCREEN_KEY, ConfigParser.DEFAULT_MODE, null, null, null, false, 0, false, DEFAULT_REDUCE_RATIO));
        viewTraverser = traverser;
        screenMerger = new ScreenMerger();
        configParser = ConfigParser.getInstance();
        allowedRuleKeys = new HashSet<>(Collections.singletonList(BACKGROUND_DRAWABLE_KEY));
    }

    /**
     * Builds a rule that describes a live view rather than a config entry, so fromConfig is false.
     */
    public static ViewRule createViewInfo(View view, String screenName, VisibilityFlags flags, boolean requiresValidId) {
        return createViewInfo(view, screenName, flags, requiresValidId, false);
    }

    /**
     * Reads from the live view only the attributes that the flags select and leaves the others
     * null, then wraps them with the view's id, hash code and flags in a ViewRule.
     */
    public static ViewRule createViewInfo(View view, String screenName, VisibilityFlags flags, boolean requiresValidId, boolean fromConfig) {
        String tooltip = null;
        String text = null;
        String hint = null;
        String inputType = null;
        // getTooltipText exists only from API 26 (O), so on older devices the tooltip stays null.
        if (flags.isSensitiveByTooltip() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tooltip = ViewUtils.charSeqToString(view.getTooltipText());
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text, hint and input type are read only from TextViews that are not EditTexts; an
            // EditText leaves all three null whatever the flags say.
            if (!(view instanceof EditText)) {
                if (flags.isSensitiveByTextContent()) {
                    text = ViewUtils.charSeqToString(textView.getText());
                }
                if (flags.isSensitiveByHintContent()) {
                    hint = ViewUtils.charSeqToString(textView.getHint());
                }
                if (flags.isSensitiveByInputType()) {
                    inputType = ViewUtils.getInputTypeName(textView.getInputType());
                }
            }
        }
        Object tag = view.getTag();
        // The tag is read on every call but is kept only when the flags select matching by tag.
        String tagString = tag == null ? null : tag.toString();
        int id = ViewUtils.getViewID(view);

        // The id name is looked up only when requiresValidId is set and the view has an id. The
        // selector comes from the flags, or is built from screenName when they carry none. Path
        // and rule sets are empty because a live view carries neither.
        return new ViewRule(id, requiresValidId && id != View.NO_ID ? ViewUtils.getViewIDName(view) : null,
                flags.isSensitiveByContentDescription() ? view.getContentDescription() : null,
                TextUtils.isEmpty(flags.getSelector()) ? SelectorBuilder.buildSelector(screenName) : flags.getSelector(),
                Collections.emptyList(),
                Collections.emptySet(),
                flags.isSensitiveByClassName() ? view.getClass().getSimpleName() : null,
                flags.isSensitiveByTag() ? tagString : null,
                text,
                hint,
                inputType,
                tooltip,
                view.hashCode(),
                flags,
                fromConfig);
    }

    @Override
    public int getMaskingLevel(ScreenStateTracker.ScreenRequest request) {
        // resolveScreen returns a merged screen or the stored default one; the default mask level
        // is the fallback if it returns null.
        ScreenRules rules = getScreen(request);
        return rules != null ? rules.getMode() : getDefaultMaskLevel();
    }

    @Override
    public Pair<WeakReference<View>, VisibilityFlags> getMaskingPair(View view, ScreenRules screen, String screenName) {
        // The view's own flags decide first; its descendants are searched only when the view is
        // neither unmasked nor matched by a non-default sensitive rule.
        VisibilityFlags flags = screen.getViewFlags(view, screenName, false);

        if (flags.isUnmasked()) {
            return new Pair<>(new WeakReference<>(view), UNMASKED_FLAGS);
        }

        // An explicit sensitive match on the view itself wins without walking its children.
        if (flags.isSensitive() && !flags.isSensitiveByDefault()) {
            return new Pair<>(new WeakReference<>(view), flags);
        }

        // The visitor returns the first visited descendant with an explicit sensitive match, or
        // else the last one that is sensitive only by default, or else UNMASKED_FLAGS for the view
        // itself.
        ViewMaskVisitor visitor = new ViewMaskVisitor(view, screenName, screen);
        viewTraverser.traverse(view, visitor);
        return visitor.getResult();
    }

    /**
     * Parses the supported selectors of a view rule.
     *
     * @return the view rule, or null when the rule defines no selector
     */
    public final ViewRule createViewInfoFor(Context context, Map<String, Object> rule, boolean requiresValidId, VisibilityFlags defaultFlags) {
        int id = View.NO_ID;
        String xmlId = null;
        String accLabel = null;
        String selector = null;
        List<String> path = null;
        Set<String> rules = null;
        String className = null;
        String tag = null;
        String text = null;
        String hint = null;
        String inputType = null;
        String toolTip = null;
        // Starts from defaultFlags; for encrypt rules this builder may be swapped for a group
        // builder below.
        VisibilityFlags.VisibilityFlagsBuilder flags = FlagsFactory.builderFrom(defaultFlags);

        if (rule.containsKey(ID_KEY)) {
            xmlId = String.valueOf(rule.get(ID_KEY));
            // The XML id name is resolved to a numeric id through the context; the emptiness check
            // below tests this resolved id, not the name.
            id = ViewUtils.getViewID(context, xmlId);
        }

        if (rule.containsKey(ACC_LABEL_KEY)) {
            accLabel = String.valueOf(rule.get(ACC_LABEL_KEY));
        }

        if (rule.containsKey(SELECTOR_KEY)) {
            selector = String.valueOf(rule.get(SELECTOR_KEY));
        }

        if (rule.containsKey(PATH_KEY)) {
            path = (List<String>) rule.get(PATH_KEY);
        }

        if (rule.containsKey(RULES_KEY)) {
            // Any key outside allowedRuleKeys discards the whole list:
            // [hasBackgroundBitmapDrawable] is kept, while [hasBackgroundBitmapDrawable, other]
            // becomes null.
            rules = new HashSet<>((List<String>) rule.get(RULES_KEY));
            if (!allowedRuleKeys.containsAll(rules)) {
                rules = null;
            }
        }

        if (rule.containsKey(CLASS_NAME_KEY)) {
            className = String.valueOf(rule.get(CLASS_NAME_KEY));
        }

        if (rule.containsKey(TAG_KEY)) {
            tag = String.valueOf(rule.get(TAG_KEY));
        }

        if (rule.containsKey(TEXT_KEY)) {
            text = String.valueOf(rule.get(TEXT_KEY));
        }

        if (rule.containsKey(HINT_KEY)) {
            hint = String.valueOf(rule.get(HINT_KEY));
        }

        if (rule.containsKey(INPUT_TYPE_KEY)) {
            inputType = String.valueOf(rule.get(INPUT_TYPE_KEY));
        }

        if (rule.containsKey(TOOLTIP_KEY)) {
            toolTip = String.valueOf(rule.get(TOOLTIP_KEY));
        }

        // Encrypt rules replace the default flags entirely. A non-empty group names the group, a
        // missing group uses default-enc, and an empty group keeps the defaultFlags builder.
        if (requiresValidId) {
            if (rule.containsKey(GROUP_KEY)) {
                String groupName = String.valueOf(rule.get(GROUP_KEY));
                if (!TextUtils.isEmpty(groupName)) {
                    flags = FlagsFactory.groupBuilder(groupName).encrypt();
                }
            } else {
                flags = FlagsFactory.groupBuilder("default-enc").encrypt();
            }
        }
        // Runs after the group swap so that omitAnalytics lands on the final builder. A Boolean or
        // a string parsed case-insensitively is accepted; any other type counts as false.
        if (rule.containsKey(OMIT_ANALYTICS_KEY)) {
            Object omitAnalytic = rule.get(OMIT_ANALYTICS_KEY);
            boolean isOmitAnalytics = false;
            if (omitAnalytic instanceof Boolean) {
                isOmitAnalytics = ((Boolean) omitAnalytic);
            } else if (omitAnalytic instanceof String) {
                isOmitAnalytics = Boolean.parseBoolean(String.valueOf(omitAnalytic));
            }
            if (isOmitAnalytics) {
                flags.omitAnalytics();
            }
        }

        // The value is upper-cased to match the enum constants. An unknown name makes valueOf
        // throw and leaves NONE, so a bad value sets NONE explicitly rather than keeping the
        // default flags' mode.
        if (rule.containsKey(TOUCH_MODE_KEY)) {
            VisibilityFlags.TouchMode item = VisibilityFlags.TouchMode.NONE;
            try {
                item = VisibilityFlags.TouchMode.valueOf(String.valueOf(rule.get(TOUCH_MODE_KEY)).toUpperCase());
            } catch (Throwable t) {
                // ignored
            }
            flags.touchMode(item);
        }


        // A rule with no selector field at all is dropped here, and parseViewRules skips the null.
        if (View.NO_ID == id && TextUtils.isEmpty(accLabel) && TextUtils.isEmpty(selector) && TextUtils.isEmpty(className) &&
                TextUtils.isEmpty(tag) && TextUtils.isEmpty(text) && TextUtils.isEmpty(hint) && TextUtils.isEmpty(inputType) && TextUtils.isEmpty(toolTip) &&
                CollectionUtils.isEmpty(path) && CollectionUtils.isEmpty(rules)) {
            return null;
        }

        // A config rule stores no view hash and is marked as coming from config.
        return new ViewRule(id, xmlId, accLabel, selector, path, rules, className, tag, text, hint, inputType, toolTip, null, flags.build(), true);
    }

    /**
     * Walks the base contexts through the ContextWrapper layers, remembers the last Activity seen,
     * and looks up that activity's screen by name.
     */
    public final ScreenRules findScreenForContext(Context context) {
        if (context != null) {
            int depth = 0;
            Activity activity = null;
            // depth++ runs only while the context is still a wrapper, which caps the walk at
            // MAX_CONTEXT_DEPTH unwraps; an Activity deeper than that is not found.
            while (context instanceof ContextWrapper && depth++ < MAX_CONTEXT_DEPTH) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (activity != null) {
                // An activity that implements the displayable interface supplies its own screen
                // name; otherwise the simple class name is used, so class LoginActivity looks up
                // the screen stored under the normalized LoginActivity.
                String name = activity instanceof GlassboxDisplayable ? ((GlassboxDisplayable) activity).displayName() : activity.getClass().getSimpleName();
                return findScreenByName(name);
            }
        }
        return null;
    }

    public final ScreenRules findScreenForView(View view) {
        ScreenRules screen = null;

        if (view != null) {
            // First try finding the relevant screen by searching for the context that is the parentActivity:
            screen = findScreenForContext(view.getContext());
            if (screen != null) {
                return screen;
            }

            // In cases of popup etc try finding the relevant screen by looking on the context of the first child - usually a content view:
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (viewGroup.getChildCount() > 0) {
                    screen = findScreenForContext(viewGroup.getChildAt(0).getContext());
                    if (screen != null) {
                        return screen;
                    }
                }
            }
        }

        // Fall back to the default screen in case we didn't find the relevant screen.
        return screenRules.get(DEFAULT_SCREEN_KEY);
    }

    /**
     * Looks up each layer by name, and any of them may be null. It merges only when at least one
     * of global, named, fragment or layout exists; otherwise it returns the stored default screen
     * object itself.
     */
    public final ScreenRules resolveScreen(String screenName, List<String> fragments, String layoutName) {
        List<ScreenRules> fragmentScreens = null;
        ScreenRules global = screenRules.get(GLOBAL_SCREEN_KEY);
        ScreenRules namedScreen = findScreenByName(screenName);

        if (!CollectionUtils.isEmpty(fragments)) {
            // Unknown fragment names map to null entries, and ScreenMerger skips them through
            // isValidScreen.
            fragmentScreens = CollectionUtils.map(fragments, new Action<String, ScreenRules>() {
                @Override
                public ScreenRules apply(String fragmentName) {
                    return findScreenByName(fragmentName);
                }
            });
        }
        ScreenRules layoutScreen = findScreenByName(layoutName);
        ScreenRules defaultRules = screenRules.get(DEFAULT_SCREEN_KEY);
        if (null != global || null != namedScreen || !CollectionUtils.isEmpty(fragmentScreens) || null != layoutScreen) {
            // Saved before merging, because ScreenMerger builds its level only from the named,
            // fragment and layout modes and never from the global or default ones.
            int defaultMode = defaultRules.getMode();
            defaultRules = screenMerger.mergeScreens(defaultRules, global, namedScreen, fragmentScreens, layoutScreen);
            // When only the global screen contributed, the merged level would be 0. Restoring the
            // saved mode keeps, for example, a default mode of 2 instead of dropping it to 0.
            if (global != null && namedScreen == null && CollectionUtils.isEmpty(fragmentScreens) && layoutScreen == null) {
                defaultRules.setMode(defaultMode);
            }
        }
        return defaultRules;
    }

    @ActivityNameProvider
    public String getActivityName(Activity activity) {
        return NameUtils.getActivityName(activity);
    }

    /**
     * Traversal visitor that records, for one subtree, the first view with an explicit sensitive
     * match and the latest view that is sensitive only by default.
     */
    public static class ViewMaskVisitor extends ViewTraverser.TraversalVisitor {

        public final String screenName;
        public final ScreenRules screenRule;

        public Pair<WeakReference<View>, VisibilityFlags> sensitivePair;
        public Pair<WeakReference<View>, VisibilityFlags> defaultPair;


        public ViewMaskVisitor(View view, String screenName, ScreenRules screenInfo) {
            // Initialize the sensitive pair to be UNMASKED_FLAGS only used if we find nothing.
            sensitivePair = new Pair<>(new WeakReference<>(view), UNMASKED_FLAGS);
            // Initialize the default pair to UNMASKED_FLAGS only used if we don't find actual sensitive view!
            defaultPair = new Pair<>(new WeakReference<>(view), UNMASKED_FLAGS);
            this.screenName = screenName;
            screenRule = screenInfo;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view, int level) {
            // Each visited view is described with DEFAULT_FLAGS and no id name, then matched
            // against the screen's rules by its attributes and its class.
            VisibilityFlags flags = screenRule.getRuleFlags(createViewInfo(view, screenName, DEFAULT_FLAGS, false), view.getClass());
            if (flags.isUnmasked()) {
                return ViewTraverser.VisitResult.Continue;
            }

            if (flags.isSensitive()) {
                if (flags.isSensitiveByDefault()) {
                    // Overwritten on each default-sensitive view, so the last one visited wins.
                    defaultPair = new Pair<>(new WeakReference<>(view), flags);
                    return ViewTraverser.VisitResult.Continue;
                } else {
                    sensitivePair = new Pair<>(new WeakReference<>(view), flags);
                    // An explicit match ends the traversal, so later views are not examined.
                    return ViewTraverser.VisitResult.Stop;
                }
            }

            return ViewTraverser.VisitResult.Continue;
        }

        public Pair<WeakReference<View>, VisibilityFlags> getResult() {
            // sensitivePair is used only once its flags are sensitive, which visitView sets on an
            // explicit match; otherwise defaultPair is returned, and it still holds UNMASKED_FLAGS
            // if no default match was seen.
            return sensitivePair.second.isSensitive() ? sensitivePair : defaultPair;
        }
    }

    /**
     * True when a pair exists and carries flags; the view reference inside it may already be
     * cleared.
     */
    public static boolean hasFlags(Pair<WeakReference<View>, VisibilityFlags> pair) {
        return pair != null && pair.second != null;
    }

    /**
     * Reads the global node under the node passed in (applyScreens passes the android node). A
     * global screen is stored only if that node has mask or unmask rules, excludeOnSwipe or
     * resolveOverMasking; otherwise the map is left as it was.
     */
    public final void applyGlobalConfig(Context context, ConfigNode root) {
        ConfigNode global = root.getNode(GLOBAL_KEY);
        Collection mask_views = global.getCollection(MASK_VIEWS_KEY, Collections.emptyList());
        Collection unmask_views = global.getCollection(UNMASK_VIEWS_KEY, Collections.emptyList());
        Collection<ViewRule> unmaskViewsRules = parseViewRules(context, unmask_views, false, UNMASK_VIEW_FLAGS);
        Collection<ViewRule> maskViewsRules = parseViewRules(context, mask_views, false, MASK_FLAGS);
        boolean excludeOnSwipe = global.getValue(EXCLUDE_ON_SWIPE_KEY, Boolean.FALSE);
        boolean isResolveOverMasking = global.getValue(RESOLVE_OVER_MASKING_KEY, Boolean.FALSE);
        // The ratio is read here, but on its own it does not cause a global screen to be stored.
        double reduceOverMaskingRatio = global.getValue(REDUCE_OVER_MASKING_RATIO_KEY, Double.valueOf(DEFAULT_REDUCE_RATIO));
        if (!CollectionUtils.isEmpty(maskViewsRules) || !CollectionUtils.isEmpty(unmaskViewsRules) || excludeOnSwipe || isResolveOverMasking) {
            // ScreenMerger never takes the global screen's mode, so MODE_NONE here does not lower
            // any screen's level.
            ScreenRules screenRules = new ScreenRules(
                    GLOBAL_SCREEN_KEY, ScreenRules.MODE_NONE, unmaskViewsRules, maskViewsRules, null, excludeOnSwipe, 0, isResolveOverMasking, reduceOverMaskingRatio);
            this.screenRules.put(GLOBAL_SCREEN_KEY, screenRules);
        }
    }

    @Override
    public void unmaskView(View view, VisibilityFlags flags) {
        LOGGER.log('s', "on unMaskView, view=%s, flags=%s", ViewUtils.toStringOnProd(view), flags);
        // Null flags are replaced by fresh unmask flags, while a given flags object is marked
        // unmasked in place, so the caller's instance changes too.
        if (flags == null) {
            flags = FlagsFactory.unmaskBuilder().build();
        } else {
            flags.setUnmask();
        }
        applyFlagsToView(view, flags);
    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        ConfigNode sensitive = configNode.getNode(SENSITIVE_DATA_KEY);
        ConfigNode android = sensitive.getNode(ANDROID_KEY);
        // Read before the emptiness check, so it is updated even when the android node is empty,
        // though the screens are then left untouched.
        visibleBoundsFallback = android.getValue(INCLUDE_BOUNDS_FALLBACK_KEY, Boolean.FALSE);
        if (android.size() == 0) {
            LOGGER.log('d', "android isn’t configured");
            return;
        }
        // Stored on the default screen, where getDefaultMaskLevel and resolveScreen read it, and
        // passed on as the fallback mode for screens with a missing or unparsable mode.
        final int defaultLevel = configParser.getDefaultMode(android);
        ScreenRules defaultScreen = screenRules.get(DEFAULT_SCREEN_KEY);
        defaultScreen.setMode(defaultLevel);
        applyScreens(android, defaultLevel);
    }

    /**
     * Rebuilds each configured screen from the android node; screens that were added only at
     * runtime stay in the map after they are reset.
     */
    public final void applyScreens(ConfigNode android, final int defaultLevel) {
        Context context = contextRef.get();
        // Checked before anything is reset, so a cleared context leaves all screens unchanged.
        if (context == null) {
            LOGGER.log('s', "cant parse config with null context");
            return;
        }
        for (Map.Entry<String, ScreenRules> entry : screenRules.entrySet()) {
            entry.getValue().reset();
        }

        applyGlobalConfig(context, android);
        Collection screens = android.getCollection(SCREENS_KEY, Collections.emptyList());
        LOGGER.log('d', "working on screens %s", screenRules);
        for (Object screenObject : screens) {
            // Each entry must be a Map. Its name is normalized so that findScreenByName, which
            // also normalizes, looks it up under the same key.
            Map screen = (Map) screenObject;
            String name = NameUtils.normalize(String.valueOf(screen.get(NAME_KEY)));
            Object modeObj = screen.get(MODE_KEY);
            Object maskStrategy = screen.get(MASK_STRATEGY_KEY);
            // A missing key reaches the parser as the string "null" through String.valueOf.
            int strategy = configParser.parseMaskStrategy(String.valueOf(maskStrategy));
            int mode = configParser.parseMode(String.valueOf(modeObj), defaultLevel);
            Collection<ViewRule> unmaskViews = parseViewRules(context, (Collection) screen.get(UNMASK_VIEWS_KEY), false, UNMASK_VIEW_FLAGS);
            Collection<ViewRule> maskViews = parseViewRules(context, (Collection) screen.get(MASK_VIEWS_KEY), false, MASK_FLAGS);
            // Only encrypt_views requires valid ids, which also makes createViewInfoFor switch
            // their flags to a group builder.
            Collection<ViewRule> encryptViews = parseViewRules(context, (Collection) screen.get(ENCRYPT_VIEWS_KEY), true, ENCRYPT_FLAGS);

            Object excludeOnSwipeObj = screen.get(EXCLUDE_ON_SWIPE_KEY);
            boolean excludeOnSwipe = configParser.parseExcludeOnSwipe(excludeOnSwipeObj);

            List<ViewRule> registeredRules = new ArrayList<>();
            // Rules are copied from the entry as it stands after reset and before the new
            // ScreenRules replaces it.
            if (screenRules.containsKey(name)) {
                // keep the view rules already registered for this screen
                registeredRules.addAll(screenRules.get(name).getViewRules());
            }

            Object isResolveOverMaskingObject = screen.get(RESOLVE_OVER_MASKING_KEY);
            boolean isResolveOverMasking = configParser.parseResolveOverMasking(isResolveOverMaskingObject);

            Object reduceOverMaskingRatioObject = screen.get(REDUCE_OVER_MASKING_RATIO_KEY);
            double reduceOverMaskingRatio = configParser.parseRatio(reduceOverMaskingRatioObject, DEFAULT_REDUCE_RATIO);

            // Built from the parsed lists, after which the copied rules are added on top.
            ScreenRules screenRules = new ScreenRules(name, mode, unmaskViews, maskViews, encryptViews, excludeOnSwipe, strategy, isResolveOverMasking, reduceOverMaskingRatio);
            screenRules.addViewRules(registeredRules);
            this.screenRules.put(NameUtils.normalize(name), screenRules);
        }

    }

    @Override
    public void addSensitiveScreen(String name) {
        LOGGER.log('s', "on hideScreen, screenName=%s", name);
        name = NameUtils.normalize(name);
        LOGGER.log('d', "Activity %s added to activity sensitive data collection", name);
        // Checked after normalizing, so a name that normalizes to empty is refused too.
        if (TextUtils.isEmpty(name)) {
            LOGGER.log('d', "try to get activity with null");
            return;
        }
        // Replaces any existing entry for the name, including rules registered on it, with a
        // hide-screen that also has excludeOnSwipe set, so isHidden reports true for it.
        screenRules.put(name, new ScreenRules(name, ScreenRules.MODE_HIDE_SCREEN, null, null, null, true, 0, false, DEFAULT_REDUCE_RATIO));
    }

    /**
     * Returns null, not an empty collection, for missing or empty input, and leaves out entries
     * that define no selector, so the result can be empty but non-null.
     */
    public final Collection<ViewRule> parseViewRules(Context context, Collection<Map<String, Object>> views, boolean requiresValidId, VisibilityFlags defaultFlags) {
        if (CollectionUtils.isEmpty(views)) {
            return null;
        }
        Collection<ViewRule> parsedViews = new ArrayList<>();

        for (Map<String, Object> view : views) {
            ViewRule parsedView = createViewInfoFor(context, view, requiresValidId, defaultFlags);
            if (parsedView != null) {
                parsedViews.add(parsedView);
            }
        }

        return parsedViews;
    }

    @Override
    public boolean includeVisibleBounds() {
        return visibleBoundsFallback;
    }

    /**
     * Normalizes before the lookup to match how applyScreens and addSensitiveScreen store their
     * keys; an empty name returns null.
     */
    public final ScreenRules findScreenByName(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            LOGGER.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }
        return screenRules.get(NameUtils.normalize(screenName));
    }

    @Override
    public void hideView(View view, VisibilityFlags flags) {
        LOGGER.log('s', "on hideView, view=%s, flags=%s", ViewUtils.toStringOnProd(view), flags);
        applyFlagsToView(view, flags);
    }

    @Override
    public boolean isHidden(ScreenStateTracker.ScreenRequest request) {
        ScreenRules screen = getScreen(request);
        // ScreenMerger ORs excludeOnSwipe across the merged layers, so any one layer that sets it
        // hides the screen.
        return screen != null && screen.isExcludeOnSwipe();
    }

    public final int getDefaultMaskLevel() {
        // Mode of the seeded default screen, which starts as ConfigParser.DEFAULT_MODE and is
        // replaced by applyConfig.
        ScreenRules screen = screenRules.get(DEFAULT_SCREEN_KEY);
        return screen.getMode();
    }

    @Override
    public ScreenRules getScreen(ScreenStateTracker.ScreenRequest request) {
        // Resolves from the request's screen, fragment and layout names, so the result is a merged
        // copy when any of them match and the stored default otherwise.
        return resolveScreen(request.getScreenName(), request.getFragments(), request.getLayoutName());
    }

    /**
     * Picks the screen that will hold the new rule: the one named in the flags, created with the
     * default mode if it is missing, or, when the flags name none, the screen found from the
     * view's context.
     */
    public final void applyFlagsToView(View view, VisibilityFlags flags) {
        ScreenRules screen = null;
        if (!TextUtils.isEmpty(flags.getScreenName())) {
            screen = screenRules.get(NameUtils.normalize(flags.getScreenName()));
        }
        if (screen == null) {
            if (!TextUtils.isEmpty(flags.getScreenName())) {
                screen = new ScreenRules(flags.getScreenName(), getDefaultMaskLevel(), null, null, null, false, 0, false, DEFAULT_REDUCE_RATIO);
                // Stored under the normalized name, while the ScreenRules object keeps the raw
                // name.
                screenRules.put(NameUtils.normalize(flags.getScreenName()), screen);
            } else {
                screen = findScreenForView(view);
            }
        }
        // screenName is null here, so unless the flags carry a selector, the rule's selector is
        // built from null.
        screen.addViewRule(createViewInfo(view, null, flags, false, false));
    }

    public Map<String, ScreenRules> getScreens() {
        // Returns the live map, not a copy, so changes made by callers affect later lookups.
        return screenRules;
    }

    @Override
    public Collection<Integer> getSupportedTypeIds() {
        return ConfigNode.SUPPORTED_TYPE_IDS;
    }

}
