/*
 * Holds fixed build-time constants (build type, debug flag, package name, build number and version
 * name) as public static fields.
 */
package com.raltevo.android.tools_plugin.build;

public final class BuildInfo {
    public final static String BUILD_TYPE = "release";
    public final static boolean DEBUG_ENABLED = false;
    public final static String PACKAGE_NAME = "com.raltevo.android.tools";
    public final static int BUILD_NUMBER = 68;
    public final static String VERSION_NAME = "7.2150.2";
}
