/*
 * Runs NearbyStoreActivity.startLocating only once fine location is granted. The check either
 * calls it at once or asks the system, and the activity must forward its permission result here to
 * finish the call.
 */
package com.draverex.niaoda.app.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Asks for the location permission before NearbyStoreActivity starts locating.
 */
final class NearbyStoreActivityPermissionsDispatcher {
    private static final String[] locatingPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int REQUEST_LOCATING = 0;

    static void startLocatingWithPermissionCheck(NearbyStoreActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, locatingPermissions)) {
            target.startLocating();
        } else {
            ActivityCompat.requestPermissions(target, locatingPermissions, REQUEST_LOCATING);
        }
    }

    static void onRequestPermissionsResult(NearbyStoreActivity target, int requestCode, int[] grantResults) {
        // A denial, or a result for another request code, leaves locating unstarted with no
        // further action.
        if (requestCode == REQUEST_LOCATING && PermissionUtils.verifyPermissions(grantResults)) {
            target.startLocating();
        }
    }
}
