// Stand-in for the Permissions library's own request screen (com.nabinbhandari.android.permissions; no registry
// serves it): asks for the permissions and calls the handler's onGranted when all are granted.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static PermissionHandler sHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        PermissionHandler handler = sHandler;
        sHandler = null;
        // A denial reaches the handler in no way here, unlike the Permissions library, which calls
        // the handler's onDenied.
        if (granted && handler != null) {
            handler.onGranted();
        }
        finish();
    }
}
