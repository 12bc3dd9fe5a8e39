// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityControlSurface (the
// Flutter embedding is on no registry): how the hosting activity attaches to the engine's plugins.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity);

    void detachFromActivity();
}
