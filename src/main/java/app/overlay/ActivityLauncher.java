/*
 * Starts activities for a result only when the package manager can resolve the intent, and
 * registers a callback under the request code first. Callbacks are kept in insertion-ordered maps
 * on the launcher. A second launch with the same request code replaces the earlier callback.
 */
package app.overlay;

import android.app.Activity;
import android.content.Intent;

import com.jaltelix.eyeshield.BaseApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

public class ActivityLauncher {
    public Activity activity;
    public HashMap<Integer, ResultCallback> resultCallbacks;
    public HashMap<Integer, PermissionCallback> permissionCallbacks;

    public ActivityLauncher(Activity activity) {
        this.activity = activity;
        this.resultCallbacks = new LinkedHashMap<>();
        this.permissionCallbacks = new LinkedHashMap<>();
    }

    public void launchForResult(Intent intent, int requestCode, ResultCallback callback) {
        // A null intent, or one that no installed activity resolves, returns silently without
        // storing the callback or launching anything.
        boolean canLaunch = intent != null
                && BaseApplication.appContext
                .getPackageManager()
                .resolveActivity(intent, 0) != null;

        if (!canLaunch) {
            return;
        }

        // requireNonNull throws NullPointerException for a null callback before
        // startActivityForResult runs, and the callback is registered before the launch.
        this.resultCallbacks.put(requestCode,
                Objects.requireNonNull(callback));

        this.activity
                .startActivityForResult(intent, requestCode);
    }

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * Receives the result code and data intent delivered for a request.
     */
    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
