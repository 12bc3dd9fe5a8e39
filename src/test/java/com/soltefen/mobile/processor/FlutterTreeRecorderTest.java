/*
 * Tests FlutterTreeRecorder on an activity whose content holds a FlutterView next to a plain
 * TextView. setUp sets the application object and registers the activity tracker and render
 * settings in a ServiceContext, and builds the recorder only after that. One test checks which
 * root locate returns for a Flutter view and for a native view. The other checks that recording a
 * Flutter tree without engine state puts an error message in the WindowFinder stats instead of
 * throwing.
 */
package com.soltefen.mobile.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soltefen.mobile.ContextHelper;
import com.soltefen.mobile.common.RenderSettings;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.ui.ActivityTracker;
import com.soltefen.mobile.ui.ServiceContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.FlutterView;

@RunWith(RobolectricTestRunner.class)
public class FlutterTreeRecorderTest {

    private Activity activity;
    private FlutterView flutterView;
    private TextView nativeView;
    private FlutterTreeRecorder recorder;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle, so its window and decor view exist.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        // The FlutterView gets a surface view but no engine is attached to it.
        flutterView = new FlutterView(activity, new FlutterSurfaceView(activity));
        nativeView = new TextView(activity);
        content.addView(flutterView);
        content.addView(nativeView);
        activity.setContentView(content);
        ContextHelper.setApplicationObject(activity.getApplication());
        ServiceContext services = new ServiceContext();
        services.register(2, ActivityTracker.getInstance());
        services.register(30, new RenderSettings());
        // The recorder is constructed after every registration above.
        recorder = new FlutterTreeRecorder(services);
    }

    @Test
    public void locateGivesTheTreeBuiltForAFlutterViewAndTheHoldingRootForOtherViews() {
        View decor = activity.getWindow().getDecorView();
        // A placeholder tree built from a render tree sits in no window.
        View builtTree = new FrameLayout(activity);
        // The built tree comes after the decor view in the list.
        List<View> roots = Arrays.asList(decor, builtTree);
        // When a tree built from a render tree is present, the FlutterView maps to that tree, not
        // to the decor that holds it.
        assertSame(builtTree, recorder.locate(roots, flutterView));
        // A native view maps to the window root that contains it.
        assertSame(decor, recorder.locate(roots, nativeView));
        // With no built tree available, the FlutterView falls back to its holding decor view.
        assertSame(decor, recorder.locate(Collections.singletonList(decor), flutterView));
    }

    @Test
    public void drawingWithoutStateReportsTheMissingEngineInsteadOfThrowing() {
        WindowFinder windowFinder = new WindowFinder();
        PainterPool.Painter painter = new PainterPool().acquire(100, 100, 0, 1, false);
        // The null arguments leave the recorder without engine state.
        recorder.recordFlutterTree(painter, null, windowFinder, null, flutterView);
        // Errors are read as a list stored under the "errors" key of the stats map.
        List<?> errors = (List<?>) windowFinder.getStats().get("errors");
        assertEquals("Flutter: Flutter external platform engine was not set", errors.get(0));
    }
}
