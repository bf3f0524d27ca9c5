/*
 * Keeps at most one pending request: requestPermission either answers true at once or stores the
 * code and callback and asks the system, and onRequestPermissionsResult answers only a result
 * whose code matches the stored one. A second request made before the answer replaces the stored
 * pair, so the first callback is then never called.
 */
package com.snail.market.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for one runtime permission and answers once: at once when it is held, else from the
 * activity's onRequestPermissionsResult, which hands the result on here.
 */
public class PermissionRequester {
    private final Activity activity;
    private int requestCode;
    private PermissionCallback callback;

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public void requestPermission(String permission, int requestCode, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
        } else {
            this.requestCode = requestCode;
            this.callback = callback;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback != null && requestCode == this.requestCode) {
            // The callback is cleared before it runs, so a repeated result for the same code is
            // ignored, and a callback that starts a new request keeps its new pending pair.
            PermissionCallback pending = callback;
            callback = null;
            // An empty grantResults array counts as denied.
            pending.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
