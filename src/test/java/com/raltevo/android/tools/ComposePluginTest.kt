/*
 * Robolectric tests that host a Compose screen in a ComponentActivity and check what the
 * recorder's ViewInspector and the plugin's ExternalAndroidEngine derive from it: masked rects,
 * the inspected map tree, placeholder views and a session snapshot. setUp drives a Recomposer with
 * a hand-fed BroadcastFrameClock on the main looper. idle() must run after each change to the
 * masked, shown or top states, before anything is read. Each test gets a fresh activity and
 * recomposer, and tearDown ends both.
 */
package com.raltevo.android.tools

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsModifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.raltevo.android.tools_plugin.modifierinfo.ModifierInfoExtractor
import com.raltevo.android.tools_plugin.nodechain.NodeChainExtractor
import com.raltevo.android.vhbuildertools.views.PluginButtonView
import com.raltevo.android.vhbuildertools.views.PluginTextView
import com.soltefen.mobile.ContextHelper
import com.soltefen.mobile.Glassbox
import com.soltefen.mobile.StartupSettings
import com.soltefen.mobile.external.plugins.ExternalAndroidEngine
import com.soltefen.mobile.processor.ViewInspector
import com.soltefen.mobile.ui.ServiceContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import stubs.ReportServer
import java.nio.file.Files

/** The Compose plugin as the recorder joins it: ViewInspector over GlassboxExternalPlugin's engine. */
@RunWith(RobolectricTestRunner::class)
class ComposePluginTest {
    /**
     * Snapshot states read by Screen. masked is GlaMasker's enabled flag, shown keeps GlaMasker in
     * the composition, and top is the first leaf's height and so GlaMasker's y. A change shows
     * only after idle().
     */
    private val masked = mutableStateOf(true)
    private val shown = mutableStateOf(true)
    private val top = mutableStateOf(40)
    private val inspector = ViewInspector(ServiceContext())
    private lateinit var engine: ExternalAndroidEngine
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var composeView: ComposeView
    /**
     * Set when a test destroys the activity itself, so idle() skips forcing layout and tearDown
     * does not destroy it twice.
     */
    private var destroyed = false
    private val clock = BroadcastFrameClock()
    private lateinit var recomposer: Recomposer

    /**
     * Stacks children at x 0, each measured with no minimum size. Height is the sum of the
     * children's heights (at least minHeight). In Screen, heights 40, 50 and 40 put GlaMasker at y
     * 40 and the clickable group at y 90.
     */
    private val column = MeasurePolicy { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        layout(constraints.maxWidth, placeables.sumOf { it.height }.coerceAtLeast(constraints.minHeight)) {
            var y = 0
            placeables.forEach { it.place(0, y); y += it.height }
        }
    }

    @Composable
    private fun Leaf(width: Int, height: Int, modifier: Modifier = Modifier) =
        Layout({}, modifier) { _, _ -> layout(width, height) {} }

    /**
     * GlaMasker wraps a 200 by 50 leaf and carries the text 4111. The last child is a clickable
     * group holding a Pay text leaf.
     */
    @Composable
    private fun Screen() = Layout({
        Leaf(100, top.value)
        if (shown.value) {
            GlaMasker(Modifier.semantics { text = AnnotatedString("4111") }, masked.value) { Leaf(200, 50) }
        }
        Layout({ Leaf(80, 40, Modifier.semantics { text = AnnotatedString("Pay") }) },
            Modifier.semantics { onClick { true } }, column)
    }, Modifier, column)

    /** Frames and layout by hand: across Robolectric tests the window's Choreographer stops ticking. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() {
        // Each round pushes snapshot changes, drains the main looper, sends one frame and drains
        // again. The second round runs work queued by the first frame.
        repeat(2) {
            Snapshot.sendApplyNotifications()
            ShadowLooper.idleMainLooper()
            clock.sendFrame(System.nanoTime())
            ShadowLooper.idleMainLooper()
        }
        // Forces measure and layout so the positions the inspector reads are current; skipped once
        // the activity is destroyed.
        if (!destroyed) (composeView.getChildAt(0) as ViewRootForTest).measureAndLayoutForTest()
    }

    @Before
    fun setUp() {
        ContextHelper.setApplicationObject(RuntimeEnvironment.getApplication())
        // Cast so tests can switch extractors with shouldUseNodeChain and read onlyGlaMaskingRect.
        engine = ViewInspector.initPlugin().externalEngine as ExternalAndroidEngine
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The clock serves as the frame clock and the dispatcher runs on the main looper, so
        // recomposition happens only when the looper is drained and a frame is sent.
        val context = clock + Handler(Looper.getMainLooper()).asCoroutineDispatcher()
        recomposer = Recomposer(context)
        CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
        composeView = ComposeView(controller.get()).apply { setParentCompositionContext(recomposer); setContent { Screen() } }
        controller.get().setContentView(composeView)
        idle()
    }

    @After
    fun tearDown() {
        // Destroys the activity only if the test has not already done so. Cancelling the
        // recomposer ends the coroutine launched in setUp.
        if (!destroyed) controller.pause().stop().destroy()
        recomposer.cancel()
    }

    /**
     * Null when the inspector reports no rects; single() fails the test when there is more than
     * one.
     */
    private fun maskRect(): Rect? = inspector.getMaskedRects(null)?.single()

    /**
     * The window rect of a 200 by 50 GlaMasker at y inside composeView. With composeView at window
     * 0,0, windowRect(40) spans 0..200 by 40..90.
     */
    private fun windowRect(y: Int): Rect {
        val at = IntArray(2).also { composeView.getLocationInWindow(it) }
        return Rect(at[0], at[1] + y, at[0] + 200, at[1] + y + 50)
    }

    private fun nodes(map: Map<String, Any?>): List<Map<String, Any?>> =
        listOf(map) + ((map["z"] as List<Map<String, Any?>>?)?.flatMap { nodes(it) } ?: emptyList())

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun glaMaskerReportsItsWindowRectWhileEnabledAndDropsItWhenLeaving() {
        assertEquals(windowRect(40), maskRect())
        top.value = 60; idle()
        assertEquals(windowRect(60), maskRect())
        // With masking off, the last rect, at 60, is still reported although the masker moved to
        // 80.
        masked.value = false; top.value = 80; idle()
        assertEquals(windowRect(60), maskRect())
        shown.value = false; idle()
        assertNull(inspector.getMaskedRects(null))
        // top is still 80, so showing and enabling again reports the rect at 80.
        masked.value = true; shown.value = true; idle()
        assertEquals(windowRect(80), maskRect())
        controller.pause().stop().destroy(); destroyed = true; idle()
        assertNull(inspector.getMaskedRects(null))
    }

    @Test
    fun mapTreeCarriesTheMaskTextAndClickFlagsWithBothExtractors() {
        // The same checks run once with the node-chain extractor and once without it.
        for (nodeChain in listOf(true, false)) {
            engine.shouldUseNodeChain(nodeChain)
            val all = nodes(inspector.inspect(composeView)!!)
            val maskNode = all.single { it["tag"] == "MASK" }
            assertEquals(listOf("GlaMasker", "4111", true), listOf(maskNode["a"], maskNode["text"], maskNode["isText"]))
            // Exactly one node has isGD set, and it is enabled.
            assertEquals(listOf(true), all.filter { it["isGD"] == true }.map { it["enabled"] })
        }
        engine.shouldUseNodeChain(true)
        masked.value = false; idle()
        // Disabled masking turns the GlaMasker node's tag from MASK to UNMASK.
        assertEquals("UNMASK", nodes(inspector.inspect(composeView)!!).single { it["a"] == "GlaMasker" }["tag"])
    }

    /**
     * A semantics modifier holding a given configuration object, so the test can inspect that
     * object after extraction.
     */
    @Suppress("DEPRECATION")
    private class StoredSemantics(override val semanticsConfiguration: SemanticsConfiguration) : SemanticsModifier

    @Test
    fun extractorsLeaveTheModifiersSemanticsAloneAndCarryTheMergeFlag() {
        val first = StoredSemantics(SemanticsConfiguration().apply { text = AnnotatedString("A") })
        val second = StoredSemantics(SemanticsConfiguration().apply { contentDescription = "D" })
        composeView.setContent {
            Layout({
                Leaf(10, 10, Modifier.then(first).then(second))
                Leaf(10, 10, Modifier.semantics(mergeDescendants = true) { text = AnnotatedString("B") })
            }, Modifier, column)
        }
        idle()
        // Extracted twice so that a change made to the first modifier's configuration would show.
        // The next assert requires that second's content description never reached first.
        repeat(2) { SemanticsOfNodes.extract(composeView, ModifierInfoExtractor()) }
        assertFalse(SemanticsProperties.ContentDescription in first.semanticsConfiguration)
        // Only the leaf declared with mergeDescendants true is reported as merging.
        assertEquals(1, SemanticsOfNodes.extract(composeView, NodeChainExtractor()).count { it.isMergingSemanticsOfDescendants })
    }

    @Test
    fun placeholderTreeHasATaggedTextAndAButton() {
        val all = views(inspector.getView(inspector.inspect(composeView))!!)
        val maskedText = all.filterIsInstance<PluginTextView>().single { it.tag == "MASK" }
        assertEquals("4111", maskedText.text.toString())
        // The placeholder text must lie within the mask rect's vertical span, allowing one pixel
        // each way.
        assertTrue(maskedText.top >= maskRect()!!.top - 1 && maskedText.bottom <= maskRect()!!.bottom + 1)
        val button = all.filterIsInstance<PluginButtonView>().single()
        assertTrue(button.isClickable)
        assertEquals("Pay", (views(button).filterIsInstance<PluginTextView>().single()).text.toString())
    }

    @Test
    fun externalParamsNameTheActivityAndOwnerClasses() {
        assertEquals(mapOf(100 to ComponentActivity::class.java.name, 101 to "androidx.compose.ui.node.Owner"),
            ViewInspector.initPlugin().externalParams)
    }

    @Test
    fun aSessionOnAComposeScreenMasksTheGlaMaskerRectInItsSnapshot() {
        val server = ReportServer("{}", Files.createTempDirectory("compose-snapshots").toFile(), System.out)
        try {
            Glassbox.start(StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withApplicationCtx(controller.get())
                .withActivityCtx(controller.get()).withAppId("compose").withReportUrl(server.url).build())
            // Polls until the session has started, then opens a screen and waits for its
            // StartScreenName event.
            waitFor { Glassbox.isStarted() }
            Glassbox.startScreen("Payment", 0)
            waitFor { server.getEvents("StartScreenName").isNotEmpty() }
            val snapshot = BitmapFactory.decodeFile(server.getEvents("StartScreenName")[0]["snapshotFile"] as String)
            val mask = engine.onlyGlaMaskingRect!!.single()
            // The centre of the engine's GlaMasker rect is black in the snapshot, while a point 20
            // pixels below its bottom is not.
            assertEquals(Color.BLACK, snapshot.getPixel(mask.centerX(), mask.centerY()))
            assertTrue(snapshot.getPixel(mask.centerX(), mask.bottom + 20) != Color.BLACK)
        } finally {
            // Stopped in finally so a failed assert does not leave a session running for later
            // tests.
            Glassbox.stop()
            server.close()
        }
    }

    /**
     * Tries up to 200 times, draining the main looper and sleeping 50 ms between tries (about 10
     * seconds), then fails with an AssertionError.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 200) {
            if (condition()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
