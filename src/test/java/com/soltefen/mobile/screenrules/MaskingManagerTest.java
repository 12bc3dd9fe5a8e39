/*
 * Tests MaskingManager's per-view masking decisions for a sensitiveData config, over a vertical
 * layout of six rows of 200 by 40. setUp fixes the layout size, lays the rows out and only then
 * applies CONFIG; screen builds ScreenRequests, and flags reads the VisibilityFlags half of
 * getMaskingPair. The first test walks the Login, an unmatched, a fragment-merged and the Pay
 * screen through the mode, unmask, class, tag, path and encrypt rules, and through MaskCollector.
 * The second test checks that a reload drops config rules but keeps runtime rules, and that an
 * empty section keeps the earlier screens.
 */
package com.soltefen.mobile.screenrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.FlagsFactory;
import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.processor.MaskCollector;
import com.soltefen.mobile.processor.ViewMask;
import com.soltefen.mobile.tracking.ScreenStateTracker.ScreenRequest;
import com.soltefen.mobile.traversal.ViewTraverser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class MaskingManagerTest {

    /**
     * Default mode 2. The global rules mask by tag and by a path scoped to Pay. Login uses mode 3
     * with an unmask rule on text and a class rule; Pay gives its mode as the string "0" and has
     * an encrypt rule on a hint in group cards.
     */
    private static final String CONFIG = "{'sensitiveData':{'android':{'mode':2,"
            + "'global':{'mask_views':[{'tag':'card'},{'selector':'Pay','path':['LinearLayout','ImageView']}]},"
            + "'screens':[{'name':'Login','mode':3,'unmask_views':[{'text':'Welcome'}],'mask_views':[{'className':'ImageView'}]},"
            + "{'name':'Pay','mode':'0','encrypt_views':[{'hint':'CVV','group':'cards'}]}]}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final MaskingManager manager = new MaskingManager(context, new ViewTraverser<>());
    private LinearLayout root;
    private TextView welcome;
    private TextView hello;
    private TextView cvv;
    private EditText input;
    private ImageView image;
    private View card;

    @Before
    public void setUp() {
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        welcome = add(new TextView(context));
        welcome.setText("Welcome");
        hello = add(new TextView(context));
        hello.setText("Hello");
        cvv = add(new TextView(context));
        cvv.setHint("CVV");
        input = add(new EditText(context));
        image = add(new ImageView(context));
        card = add(new View(context));
        card.setTag("card");
        // The exact 200 by 400 spec leaves 160 pixels below the six 40-pixel rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 400);
        manager.applyConfig(ConfigNode.fromJson(CONFIG.replace('\'', '"')));
    }

    private <V extends View> V add(V view) {
        // The rows stack in the order they are added, so welcome occupies 0..40 at the top.
        root.addView(view, new LinearLayout.LayoutParams(200, 40));
        return view;
    }

    private static ScreenRequest screen(String name, String... fragments) {
        // Without fragments the list is null, not empty.
        return new ScreenRequest(name, fragments.length == 0 ? null : Arrays.asList(fragments), null);
    }

    private VisibilityFlags flags(View view, ScreenRules rules) {
        // The screen name passed in comes from the rules themselves.
        return manager.getMaskingPair(view, rules, rules.getName()).second;
    }

    @Test
    public void decidesEachViewFromTheScreenConfiguration() {
        // A lower-case name with a trailing space still resolves to the Login screen.
        ScreenRules login = manager.getScreen(screen("login "));
        assertEquals(3, login.getMode());
        // the unmask rule beats the textual mode; the mode masks other text; the class rule is explicit
        assertFalse(flags(welcome, login).isSensitive());
        assertTrue(flags(hello, login).isSensitiveByDefault());
        VisibilityFlags imageFlags = flags(image, login);
        assertTrue(imageFlags.isSensitive() && !imageFlags.isSensitiveByDefault());
        assertTrue(flags(card, login).isSensitive());
        // a container resolves to its first explicitly sensitive descendant
        assertSame(image, manager.getMaskingPair(root, login, "Login").first.get());

        // the snapshot masks: everything sensitive, not the unmasked welcome text
        Collection<ViewMask> masks = new MaskCollector(new ViewTraverser<>()).collectViewMasks(login, root, false);
        // Five masks: the six rows minus welcome, covering hello and cvv as text plus input, image
        // and card.
        assertEquals(5, masks.size());
        for (ViewMask mask : masks) {
            // The rectangle (0, 0, 200, 40) is welcome's row, which must not be masked.
            assertFalse(mask.getBounds().equals(new android.graphics.Rect(0, 0, 200, 40)));
        }
        // The single unmasked view is welcome.
        assertEquals(1, new MaskCollector(new ViewTraverser<>()).collectUnmaskedViews(login, root, false).size());
        assertTrue(login.isUnmaskEnabled());

        // only the global screen matches: the default mode (2) masks inputs only, the global rule still applies
        ScreenRules other = manager.getScreen(screen("Other"));
        assertEquals(2, other.getMode());
        assertFalse(flags(hello, other).isSensitive());
        assertTrue(flags(input, other).isSensitiveByDefault());
        assertTrue(flags(card, other).isSensitive());
        // The global path rule is scoped to Pay, so image is left visible on Other.
        assertFalse(flags(image, other).isSensitive());
        // a fragment screen raises the level of the merged screen
        assertEquals(3, manager.getMaskingLevel(screen("Other", "Login")));

        // mode "0" as text; encrypt rules carry their group
        ScreenRules pay = manager.getScreen(screen("Pay"));
        assertEquals(0, pay.getMode());
        // At mode 0 the input field is not masked by default.
        assertFalse(flags(input, pay).isSensitive());
        // the selector scopes the global path rule to Pay
        assertTrue(flags(image, pay).isSensitive());
        VisibilityFlags cvvFlags = flags(cvv, pay);
        assertTrue(cvvFlags.isSensitive() && cvvFlags.shouldEncrypt());
        // The encrypt rule's group carries through to the flags.
        assertEquals("cards", cvvFlags.getGroup());
    }

    @Test
    public void reloadKeepsRuntimeRulesAndEmptySectionKeepsScreens() {
        // This view is added after setUp's layout pass.
        TextView runtime = add(new TextView(context));
        manager.hideView(runtime, FlagsFactory.sensitiveBuilder(true).screenName("Login").build());
        // The new config gives the mode as the string "3.0", turns the bounds fallback on and
        // defines only Login with mode 1, with no global rules.
        manager.applyConfig(ConfigNode.fromJson("{\"sensitiveData\":{\"android\":{\"mode\":\"3.0\",\"includeVisibleBoundsFallback\":true,"
                + "\"screens\":[{\"name\":\"Login\",\"mode\":1}]}}}"));

        ScreenRules login = manager.getScreen(screen("Login"));
        assertEquals(1, login.getMode());
        // the config rules of the first load are gone, the runtime rule stays
        assertFalse(flags(image, login).isSensitive());
        assertFalse(flags(card, login).isSensitive());
        VisibilityFlags runtimeFlags = flags(runtime, login);
        assertTrue(runtimeFlags.isSensitive() && !runtimeFlags.isSensitiveByDefault());
        // An unmatched screen takes the default mode read from "3.0".
        assertEquals(3, manager.getMaskingLevel(screen("Nowhere")));
        assertTrue(manager.includeVisibleBounds());

        // An empty android section resets the fallback flag, yet Login keeps mode 1.
        manager.applyConfig(ConfigNode.fromJson("{\"sensitiveData\":{\"android\":{}}}"));
        assertFalse(manager.includeVisibleBounds());
        assertEquals(1, manager.getScreen(screen("Login")).getMode());

        manager.addSensitiveScreen("Secret");
        // The sensitive screen matches regardless of case.
        assertTrue(manager.isHidden(screen("SECRET")));
        assertTrue(manager.getScreen(screen("secret")).isSnapshotForbidden());

        manager.unmaskView(hello, null);
        // A screen request with a null name still honours the runtime unmask of hello.
        assertFalse(flags(hello, manager.getScreen(screen(null))).isSensitive());
    }
}
