package examples

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.GsonBuilder
import com.raltevo.android.tools.GlaMasker
import com.soltefen.mobile.ContextHelper
import com.soltefen.mobile.external.plugins.ExternalAndroidEngine
import com.soltefen.mobile.processor.ViewInspector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The Compose plugin on a payment screen: the card number is wrapped in a GlaMasker, the recorder's
 * plugin is registered as Glassbox.start does it, and the example prints what the recorder gets
 * from the plugin's engine: the map tree of the screen, the rects to mask and the placeholder views.
 *
 * Run: ./run compose-example
 */
@RunWith(RobolectricTestRunner::class)
class ComposeExample {

    /** A fixed-size leaf; compose-foundation (Box, Text) is not needed for the example. */
    @Composable
    fun Leaf(width: Int, height: Int, modifier: Modifier = Modifier) =
        Layout({}, modifier) { _, _ -> layout(width, height) {} }

    /** Children stacked from the top left, each at its own size. */
    @Composable
    fun Column(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
        Layout(content, modifier) { measurables, constraints ->
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            layout(constraints.maxWidth, placeables.sumOf { it.height }.coerceAtLeast(constraints.minHeight)) {
                var y = 0
                placeables.forEach { it.place(0, y); y += it.height }
            }
        }

    @Composable
    fun PaymentScreen() = Column {
        Leaf(300, 40, Modifier.semantics { text = AnnotatedString("Card payment") })
        GlaMasker(Modifier.semantics { text = AnnotatedString("4111 1111 1111 1111") }) {
            Leaf(280, 48)
        }
        Column(Modifier.semantics { role = Role.Button; onClick { true } }) {
            Leaf(120, 48, Modifier.semantics { text = AnnotatedString("Pay") })
        }
    }

    @Test
    fun maskACardNumber() {
        ContextHelper.setApplicationObject(RuntimeEnvironment.getApplication())
        // What Glassbox.start does once ContextHelper has the Application: it calls
        // GlassboxExternalPlugin.init() by reflection and keeps the plugin.
        val plugin = ViewInspector.initPlugin()
        val engine = plugin.externalEngine as ExternalAndroidEngine
        println("plugin: ${plugin.javaClass.name}, params: ${plugin.externalParams}")

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val composeView = ComposeView(activity).apply { setContent { PaymentScreen() } }
        activity.setContentView(composeView)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        val mapTree = engine.fetchMapTree(composeView)
        println("map tree:")
        println(GsonBuilder().setPrettyPrinting().create().toJson(mapTree))
        println("mask rects: ${engine.onlyGlaMaskingRect}")
        println("placeholder views:")
        printView(engine.mapToPluginTree(mapTree), "")
    }

    private fun printView(view: View?, indent: String) {
        if (view == null) return
        val text = (view as? TextView)?.let { " text=\"${it.text}\"" } ?: ""
        val tag = view.tag?.let { " tag=$it" } ?: ""
        val click = if (view.isClickable) " clickable" else ""
        println("$indent${view.javaClass.simpleName} [${view.left},${view.top}][${view.right},${view.bottom}]$tag$text$click")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
