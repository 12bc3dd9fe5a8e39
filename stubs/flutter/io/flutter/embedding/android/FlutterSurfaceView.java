// Stand-in for Flutter's io.flutter.embedding.android.FlutterSurfaceView (the Flutter embedding is
// on no registry): the surface a FlutterView renders into when the background is opaque.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
