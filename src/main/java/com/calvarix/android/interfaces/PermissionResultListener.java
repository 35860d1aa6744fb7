/*
 * Two outcomes of a permission request: allowed or denied.
 */
package com.calvarix.android.interfaces;

public interface PermissionResultListener {
    void onPermissionAllowed();
    void onPermissionDenied();
}
