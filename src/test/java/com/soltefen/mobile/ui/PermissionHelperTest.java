/*
 * Tests PermissionHelper's checkers under Robolectric. The first test checks grants through the
 * checker built for the application, then shows that ActivityPermissionChecker can request a
 * permission only while its provider returns a current activity, and that the request is recorded
 * on that activity. The second test sets Build.VERSION.SDK_INT to 22 to get
 * PackageManagerPermissionChecker, and restores the real value in a finally block so later tests
 * are unaffected.
 */
package com.soltefen.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void checksGrantsAndRequestsThroughTheCurrentActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Only CAMERA is granted on the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionChecker checker = PermissionHelper.createPermissionChecker(app);
        assertTrue(checker.hasPermission(Manifest.permission.CAMERA));
        assertFalse(checker.hasPermission(Manifest.permission.RECORD_AUDIO));

        // a request needs a current activity
        final Activity[] current = {null};
        // The proxy answers getCurrentActivity from the array and returns null for every other
        // method. The one-element array lets the lambda see the activity that is set later.
        ActivityProvider provider = (ActivityProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ActivityProvider.class},
                (proxy, method, args) -> "getCurrentActivity".equals(method.getName()) ? current[0] : null);
        PermissionChecker activityChecker = new PermissionHelper.ActivityPermissionChecker(app, provider);
        // With no current activity the request returns false.
        assertFalse(activityChecker.requestPermission(Manifest.permission.RECORD_AUDIO));
        current[0] = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(activityChecker.requestPermission(Manifest.permission.RECORD_AUDIO));
        // The request reaches the activity with exactly the one permission that was asked for.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(current[0]).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void beforeRuntimePermissionsThePackageManagerTells() {
        Application app = RuntimeEnvironment.getApplication();
        int sdk = Build.VERSION.SDK_INT;
        // API 22 comes before runtime permissions, which arrived in API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PermissionChecker checker = PermissionHelper.createPermissionChecker(app);
            assertTrue(checker instanceof PermissionHelper.PackageManagerPermissionChecker);
            // what the manifest asks for is granted at install
            assertTrue(checker.requestPermission(Manifest.permission.INTERNET));
            // RECORD_AUDIO is not granted, so the check reports false.
            assertFalse(checker.hasPermission(Manifest.permission.RECORD_AUDIO));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
