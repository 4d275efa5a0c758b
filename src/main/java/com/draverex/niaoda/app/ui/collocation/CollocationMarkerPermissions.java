package com.draverex.niaoda.app.ui.collocation;

import permissions.dispatcher.PermissionUtils;

final class CollocationMarkerPermissions{

    private static final String[] requiredPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    /**
     * Calls startQrScan directly when PermissionUtils.hasSelfPermissions passes; otherwise requests both
     * permissions under request code 3.
     */
    static void startScanWithPermission(CollocationMarkerFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), requiredPermissions)) {
            target.startQrScan();
        } else {
            target.requestPermissions(requiredPermissions, 3);
        }
    }

    /**
     * The answer to the request above: the scan starts once both permissions are granted.
     */
    static void onRequestPermissionsResult(CollocationMarkerFragment target, int requestCode, int[] grantResults) {
        if (requestCode == 3 && PermissionUtils.verifyPermissions(grantResults)) {
            target.startQrScan();
        }
    }
}
