package com.draverex.niaoda.app.ui.collocation;

import permissions.dispatcher.PermissionUtils;

final class CollocationImagePermissions{

    private static final String[] requiredPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    /**
     * Calls startScan directly when PermissionUtils.hasSelfPermissions passes for both permissions; otherwise
     * requests them under request code 0.
     */
    static void checkStoragePermission(CollocationHomeFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), requiredPermissions)) {
            target.startScan();
        } else {
            target.requestPermissions(requiredPermissions, 0);
        }
    }
}
