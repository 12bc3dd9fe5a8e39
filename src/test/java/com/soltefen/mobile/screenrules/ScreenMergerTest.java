/*
 * Tests ScreenMerger.mergeScreens, which combines default, global, named and fragment ScreenRules
 * into one. The helpers build screens that each hold a single tag rule with the mask flags, so
 * duplicate rules can be counted after a merge. The test checks which name, mode, mask strategy,
 * swipe flag and over-masking ratio survive a merge, and that the default instance itself comes
 * back when no valid screen is given.
 */
package com.soltefen.mobile.screenrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenMergerTest {

    private static ViewRule tagRule(String tag) {
        // Each call builds a new rule, so two calls with "b" produce distinct but equal instances.
        return new ViewRule(-1, null, null, null, null, null, null, tag, null, null, null, null, null, MaskingManager.MASK_FLAGS, true);
    }

    private static ScreenRules screen(String name, int mode, ViewRule rule, boolean excludeOnSwipe, int strategy, double ratio) {
        return new ScreenRules(name, mode, null, Collections.singletonList(rule), null, excludeOnSwipe, strategy, false, ratio);
    }

    @Test
    public void mergesLevelsRulesAndRatios() {
        ScreenMerger merger = new ScreenMerger();
        ScreenRules defaults = new ScreenRules(MaskingManager.DEFAULT_SCREEN_KEY, 2, null, null, null, false, 0, false, 0.3);
        ScreenRules global = screen(MaskingManager.GLOBAL_SCREEN_KEY, 0, tagRule("a"), true, 0, 0.1);
        ScreenRules named = screen("home", 3, tagRule("b"), false, 1, 0.2);
        ScreenRules fragment = screen("list", 4, tagRule("b"), false, 2, 0.5);

        // The null entry in the fragment list is skipped, and the last argument is left null.
        ScreenRules merged = merger.mergeScreens(defaults, global, named, Arrays.asList(fragment, null), null);
        assertEquals("list", merged.getName());
        // The highest mode wins: 4 from the fragment, over 3 and 2.
        assertEquals(4, merged.getMode());
        assertEquals(2, merged.getMaskStrategy());
        // Only the global screen sets excludeOnSwipe, and that is enough for the merged screen.
        assertTrue(merged.isExcludeOnSwipe());
        // The largest ratio wins: 0.5, over 0.3, 0.1 and 0.2.
        assertEquals(0.5, merged.getReduceOverMaskingRatio(), 0);
        // the same rule from two screens is kept once
        assertEquals(2, merged.getViewRules().size());

        // without global a named ratio below the default stays at the default; a non-positive named mode gives level 0
        ScreenRules lowNamed = screen("home", -1, tagRule("b"), false, 1, 0.2);
        ScreenRules alone = merger.mergeScreens(defaults, null, lowNamed, null, null);
        // 0.2 is below the default 0.3, so the ratio stays at 0.3.
        assertEquals(0.3, alone.getReduceOverMaskingRatio(), 0);
        assertEquals(0, alone.getMode());

        // global alone gives its own mask strategy
        assertEquals(3, merger.mergeScreens(defaults, screen(MaskingManager.GLOBAL_SCREEN_KEY, 0, tagRule("a"), false, 3, 0.1),
                null, null, null).getMaskStrategy());

        // nothing valid (unnamed or default screens): the default instance itself
        ScreenRules unnamed = screen("", 5, tagRule("c"), true, 1, 0.9);
        // An empty name and the default screen itself both count as invalid, so the same default
        // object is returned.
        assertSame(defaults, merger.mergeScreens(defaults, null, unnamed, Collections.singletonList(defaults), null));
    }
}
