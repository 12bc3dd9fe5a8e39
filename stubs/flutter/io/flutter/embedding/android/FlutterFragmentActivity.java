// Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity (the Flutter embedding
// is on no registry). The real one extends androidx FragmentActivity and hosts a FlutterFragment;
// this one is a plain Activity that does the same steps itself: it creates the engine, lets the app
// configure it, shows a FlutterView and attaches the engine's plugins to the activity.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    /** Intent extra choosing the background, as in Flutter: "transparent" renders into a texture. */
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";

    private FlutterEngine flutterEngine;
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        if ("transparent".equals(getIntent().getStringExtra(EXTRA_BACKGROUND_MODE))) {
            flutterView = new FlutterView(this, new FlutterTextureView(this));
        } else {
            flutterView = new FlutterView(this, new FlutterSurfaceView(this));
        }
        flutterView.setId(View.generateViewId());
        flutterView.attachToFlutterEngine(flutterEngine);
        setContentView(flutterView);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
    }

    /** Registers the generated plugins, as Flutter's default does; apps override it to add their channels. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            // No generated registrant: no plugins.
        }
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getActivityControlSurface().detachFromActivity();
        flutterView.detachFromFlutterEngine();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
