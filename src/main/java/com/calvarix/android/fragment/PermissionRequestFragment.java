/*
 * Asks for one runtime permission and reports the answer through a listener. requestPermission
 * stores the listener and hands the request to the framework. onRequestPermissionsResult then
 * calls onPermissionAllowed or onPermissionDenied on it.
 */
package com.calvarix.android.fragment;

import android.content.pm.PackageManager;

import com.calvarix.android.interfaces.PermissionResultListener;

public abstract class PermissionRequestFragment extends BaseFragment {
    private static final int REQUEST_CODE_PERMISSION = 10;
    private PermissionResultListener resultListener;

    public void requestPermission(PermissionResultListener resultListener, String permission) {
        // Only the latest listener is kept, so a second request made before the first answer
        // arrives also receives the first answer.
        this.resultListener = resultListener;
        requestPermissions(new String[] { permission }, REQUEST_CODE_PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // A result with zero or several entries reaches neither listener method.
                if (permissions.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (this.resultListener != null) this.resultListener.onPermissionAllowed();
                    } else {
                        if (this.resultListener != null) this.resultListener.onPermissionDenied();
                    }
                }
                break;
            }
        }
    }
}
