// Stand-in for com.nabinbhandari.android.permissions.PermissionHandler (the Permissions library; no registry
// serves it): what Permissions.check reports to once the permissions are granted.
package com.nabinbhandari.android.permissions;

/**
 * Only onGranted exists here, and it is the only callback this stub makes; the Permissions
 * library's handler also has onDenied, which it calls on a denial.
 */
public abstract class PermissionHandler {
    public abstract void onGranted();
}
