package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks Android for runtime permissions and answers each caller's callback.
 */
public class Permission {
    public static final int REQUEST_CODE = 100;
    private final Activity activity;
    private final Map<String, PermissionCallback> pending = new HashMap<>();

    public Permission(Activity activity) {
        this.activity = activity;
    }

    public void getPermission(String permission, PermissionCallback callback) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionsGranted();
            return;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)
                && callback.onPermissionPreviouslyDenied(permission)) {
            return;
        }
        pending.put(permission, callback);
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            PermissionCallback callback = pending.remove(permissions[i]);
            if (callback == null) {
                continue;
            }
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionsGranted();
            } else {
                callback.onPermissionDisabled(permissions[i]);
            }
        }
    }
}
