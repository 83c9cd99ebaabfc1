package com.quanevo.bfg.placeholder;

public interface PermissionCallback {
    void onPermissionsGranted();

    /** The player refused the permission. */
    boolean onPermissionDisabled(String permission);

    /** The player refused it before; true when the callback handles that itself and nothing is asked. */
    boolean onPermissionPreviouslyDenied(String permission);
}
