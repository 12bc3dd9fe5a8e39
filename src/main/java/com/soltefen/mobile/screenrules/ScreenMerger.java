/*
 * Combines a default, global, named, fragment and layout screen into one ScreenRules, in that
 * order, taking each layer only if it is non-null and has a name other than the default key. View
 * rules are unioned, and excludeOnSwipe and resolveOverMasking are OR-ed. The mode and
 * over-masking ratio take the largest value, while the name and mask strategy come from the last
 * valid layer.
 */
package com.soltefen.mobile.screenrules;

import android.text.TextUtils;

import com.soltefen.mobile.common.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ScreenMerger {

    public ScreenRules mergeScreens(ScreenRules defaultRules, ScreenRules global, ScreenRules namedScreen, List<ScreenRules> fragmentScreens,
                                    ScreenRules nameFromLayoutInflaterScreen) {
        // Starts at 0.3, but a valid global screen replaces it even with a lower value, and later
        // layers can only raise it: global 0.1, named 0.5 and fragment 0.4 give 0.5.
        double reduceOverMaskingRatio = MaskingManager.DEFAULT_REDUCE_RATIO;
        boolean excludeOnSwipe = false;
        boolean isResolveOverMasking = false;
        String screenName = defaultRules.getName();
        // A HashSet, so rules that are equal by equals and hashCode across several layers appear
        // only once.
        Collection<ViewRule> viewRules = new HashSet<>();
        if (defaultRules.getViewRules() != null) {
            viewRules.addAll(defaultRules.getViewRules());
        }
        ScreenRules latestRules = defaultRules;
        int numberOfValidRules = 0;
        boolean isGlobalValid = isValidScreen(global);
        if (isGlobalValid) {
            screenName = global.getName();
            viewRules.addAll(global.getViewRules());
            excludeOnSwipe = global.isExcludeOnSwipe();
            isResolveOverMasking = global.isResolveOverMasking();
            reduceOverMaskingRatio = global.getReduceOverMaskingRatio();
            latestRules = global;
            numberOfValidRules += 1;
        }

        // The level ignores the default and global modes: named 1, fragments 3 and 2, and layout 0
        // give 3.
        int level = 0;
        int maskStrategy = isGlobalValid ? global.getMaskStrategy() : 0;
        boolean isNamedValid = isValidScreen(namedScreen);
        if (isNamedValid) {
            screenName = namedScreen.getName();
            if (namedScreen.getMode() > 0) {
                level = namedScreen.getMode();
            }
            viewRules.addAll(namedScreen.getViewRules());
            if (!excludeOnSwipe) {
                excludeOnSwipe = namedScreen.isExcludeOnSwipe();
            }
            // Each later valid layer overwrites the mask strategy, so the last one wins even if
            // its value is 0.
            maskStrategy = namedScreen.getMaskStrategy();
            latestRules = namedScreen;
            numberOfValidRules += 1;
            if (!isResolveOverMasking){
                isResolveOverMasking = namedScreen.isResolveOverMasking();
            }
            if (namedScreen.getReduceOverMaskingRatio() > reduceOverMaskingRatio){
                reduceOverMaskingRatio = namedScreen.getReduceOverMaskingRatio();
            }
        }
        if (!CollectionUtils.isEmpty(fragmentScreens)) {
            for (ScreenRules fragmentRule : fragmentScreens) {
                if (isValidScreen(fragmentRule)) {
                    screenName = fragmentRule.getName();
                    if (fragmentRule.getMode() > level) {
                        level = fragmentRule.getMode();
                    }
                    viewRules.addAll(fragmentRule.getViewRules());
                    if (!excludeOnSwipe) {
                        excludeOnSwipe = fragmentRule.isExcludeOnSwipe();
                    }
                    maskStrategy = fragmentRule.getMaskStrategy();
                    latestRules = fragmentRule;
                    numberOfValidRules += 1;
                    if (!isResolveOverMasking){
                        isResolveOverMasking = fragmentRule.isResolveOverMasking();
                    }
                    if (fragmentRule.getReduceOverMaskingRatio() > reduceOverMaskingRatio){
                        reduceOverMaskingRatio = fragmentRule.getReduceOverMaskingRatio();
                    }
                }
            }
        }
        boolean isFromLayoutInflaterValid = isValidScreen(nameFromLayoutInflaterScreen);
        if (!isFromLayoutInflaterValid) {
            // With no valid layout, this falls back to the last valid layer. It is returned only
            // when no layer was valid, and then it is defaultRules itself.
            nameFromLayoutInflaterScreen = latestRules;
        } else {
            screenName = nameFromLayoutInflaterScreen.getName();
            if (nameFromLayoutInflaterScreen.getMode() > level) {
                level = nameFromLayoutInflaterScreen.getMode();
            }
            viewRules.addAll(nameFromLayoutInflaterScreen.getViewRules());
            if (!excludeOnSwipe) {
                excludeOnSwipe = nameFromLayoutInflaterScreen.isExcludeOnSwipe();
            }
            maskStrategy = nameFromLayoutInflaterScreen.getMaskStrategy();
            numberOfValidRules += 1;
            if (!isResolveOverMasking){
                isResolveOverMasking = nameFromLayoutInflaterScreen.isResolveOverMasking();
            }
            if (nameFromLayoutInflaterScreen.getReduceOverMaskingRatio() > reduceOverMaskingRatio){
                reduceOverMaskingRatio = nameFromLayoutInflaterScreen.getReduceOverMaskingRatio();
            }
        }

        if (numberOfValidRules > 0) {
            // The rules of all layers go in as the single view-rule collection, with null mask and
            // encrypt lists.
            return new ScreenRules(screenName, level, viewRules, null, null, excludeOnSwipe, maskStrategy, isResolveOverMasking, reduceOverMaskingRatio);
        }
        return nameFromLayoutInflaterScreen;

    }

    /**
     * Null screens, unnamed screens and the default screen are not treated as layers to merge.
     */
    public final boolean isValidScreen(ScreenRules screen) {
        return screen != null && !TextUtils.isEmpty(screen.getName()) && !MaskingManager.DEFAULT_SCREEN_KEY.equals(screen.getName());
    }
}
