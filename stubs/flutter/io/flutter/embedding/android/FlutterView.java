// Stand-in for Flutter's io.flutter.embedding.android.FlutterView (the Flutter embedding is on no
// registry): a FrameLayout holding its render surface (a FlutterSurfaceView or FlutterTextureView),
// attached to the engine that draws it.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine flutterEngine;

    public FlutterView(Context context, FlutterSurfaceView flutterSurfaceView) {
        this(context, (View) flutterSurfaceView);
    }

    public FlutterView(Context context, FlutterTextureView flutterTextureView) {
        this(context, (View) flutterTextureView);
    }

    private FlutterView(Context context, View renderSurface) {
        super(context);
        addView(renderSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return flutterEngine;
    }
}
