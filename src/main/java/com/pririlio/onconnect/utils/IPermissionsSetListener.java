/*
 * Callbacks through which a location permission check reports grant or denial.
 */
package com.pririlio.onconnect.utils;

public interface IPermissionsSetListener {
    void onPermissionGranted();
    void onPermissionsDenied();
    void onBothCases();
}
