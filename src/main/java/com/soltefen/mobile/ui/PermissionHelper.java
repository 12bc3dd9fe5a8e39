/*
 * Checks and requests Android permissions through a PermissionChecker chosen by API level. Before
 * API 23, the package manager answers, and a request only reports the current grant. From 23 on,
 * the context checks the permission and the current activity from ActivityProvider issues the
 * request. Both checkers log every check result through the shared logger.
 */
package com.soltefen.mobile.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class PermissionHelper {
    public static final Logger logger = LogFactory.getLogger(PermissionHelper.class);

    /**
     * From API 23 on, the activity-based checker, bound to the shared ActivityProvider; before
     * that, runtime permissions do not exist and the package manager tells.
     */
    public static PermissionChecker createPermissionChecker(final Context context) {
        // Runtime permissions arrived in API 23, so older devices get the checker that cannot
        // prompt the user.
        if (Build.VERSION.SDK_INT < 23) {
            return new PackageManagerPermissionChecker(context);
        }
        return new ActivityPermissionChecker(context, ActivityProvider.getInstance());
    }

    public static Logger getLogger() {
        return logger;
    }

    public static class PackageManagerPermissionChecker implements PermissionChecker {

        public Context context;

        public PackageManagerPermissionChecker(Context context) {
            this.context = context;
        }

        @Override
        public boolean requestPermission(String permission) {
            // since we are not capable of approving permission but we
            // can provide feedback about permissions
            return hasPermission(permission);
        }

        @Override
        public boolean hasPermission(String permission) {
            boolean supported = false;
            try {
                final PackageManager pm =  context.getPackageManager();
                // A null package manager counts as not granted. A NullPointerException, for
                // example from a null context, is logged and also yields false.
                supported = pm != null && pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            } catch (NullPointerException e) {
                getLogger().log('e', "exception %s when trying to check for permission %s access", e.getMessage(), permission);
            }
            getLogger().log('i', "Permission %s supported %b", permission, supported);
            return supported;
        }
    }

    public static class ActivityPermissionChecker  implements PermissionChecker {

        public Context context;
        public ActivityProvider activityProvider;

        public ActivityPermissionChecker(final Context context, final ActivityProvider activityProvider) {
            this.context = context;
            this.activityProvider = activityProvider;
        }

        @TargetApi(23)
        @Override
        public boolean requestPermission(String permission) {
            // Without a current activity, nothing is requested and false is returned.
            final Activity activity = activityProvider.getCurrentActivity();
            boolean permissionRequested = false;
            if (activity != null) {
                // Uses request code 0; the answer arrives later through the activity's permission
                // callback, so true means only that the request was issued, not that it was
                // granted.
                activity.requestPermissions(new String[]{permission}, 0);
                permissionRequested = true;
            }
            return permissionRequested;
        }

        @TargetApi(23)
        @Override
        public boolean hasPermission(String permission) {
            // The check runs against the stored context, not the current activity, so it works
            // even when no activity is available.
            final int permissionCheck = context.checkSelfPermission(permission);
            boolean supported = permissionCheck == PackageManager.PERMISSION_GRANTED;
            getLogger().log('i', "Permission %s supported %b", permission, supported);
            return supported;
        }
    }
}
