// Stand-in for the Flutter engine artifact's io.flutter.BuildConfig (the Flutter embedding is on no
// registry): which engine build runs. The app ships a release build (com.renrodex.hmc_app.BuildConfig).
package io.flutter;

public final class BuildConfig {
    public static final boolean PROFILE = false;
    public static final boolean RELEASE = true;
}
