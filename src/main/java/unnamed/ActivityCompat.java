/*
 * Static helpers that each pass their arguments unchanged to the same-named method on an Activity
 * or on a shared-element listener. The helpers are grouped into nested holder classes, and the
 * holders share no state.
 */
package unnamed;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public final class ActivityCompat extends j9 {
    /**
     * Assigned in the static block rather than inline, so this is not a compile-time constant and
     * other classes read the field at run time instead of copying the value 0.
     */
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public static final class ActivityCompatApi23 {
        /**
         * The parameter is typed Object, so the cast happens here, and any object that is not an
         * OnSharedElementsReadyListener fails with ClassCastException.
         */
        public static void invokeSharedElementsReady(Object obj) {
            ((SharedElementCallback.OnSharedElementsReadyListener) obj).onSharedElementsReady();
        }

        public static void requestPermissions(Activity activity, String[] strArr, int requestCode) {
            // The outcome is delivered later through the activity's permission-result callback,
            // tagged with the same requestCode.
            activity.requestPermissions(strArr, requestCode);
        }

        public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
    }

    public static final class ActivityCompatApi16 {
        public static void finishAffinity(Activity activity) {
            activity.finishAffinity();
        }

        public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle bundle) {
            // The bundle holds the launch options; the result comes back through the activity's
            // onActivityResult with this requestCode.
            activity.startActivityForResult(intent, requestCode, bundle);
        }

        public static void startIntentSenderForResult(Activity activity, IntentSender sender, int requestCode, Intent intent, int flagsMask, int flags, int extraFlags, Bundle bundle) throws IntentSender.SendIntentException {
            // The three flag arguments pass through unchanged, and any SendIntentException from
            // the activity reaches the caller.
            activity.startIntentSenderForResult(sender, requestCode, intent, flagsMask, flags, extraFlags, bundle);
        }
    }

    public static final class ActivityCompatApi21 {
        public static void finishAfterTransition(Activity activity) {
            activity.finishAfterTransition();
        }

        public static void postponeEnterTransition(Activity activity) {
            // Each postpone must later be matched by startPostponedEnterTransition, or the enter
            // transition never starts.
            activity.postponeEnterTransition();
        }

        public static void setEnterSharedElementCallback(Activity activity, SharedElementCallback callback) {
            activity.setEnterSharedElementCallback(callback);
        }

        public static void setExitSharedElementCallback(Activity activity, SharedElementCallback callback) {
            activity.setExitSharedElementCallback(callback);
        }

        public static void startPostponedEnterTransition(Activity activity) {
            activity.startPostponedEnterTransition();
        }
    }

    /**
     * Single-method callback type that receives the request code used for a permission request.
     */
    public interface PermissionRequestCodeValidator {
        void validateRequestPermissionsRequestCode(int requestCode);
    }
}
