// Stand-in for Flutter's io.flutter.embedding.android.FlutterTextureView (the Flutter embedding is
// on no registry): the texture a FlutterView renders into when the background is transparent.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
    public FlutterTextureView(Context context) {
        super(context);
    }
}
