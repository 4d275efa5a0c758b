/*
 * Gates three FamilyTreeActivity actions behind runtime permissions. Taking a photo needs camera
 * and storage-write, while showing the image chooser and picking a file each need storage-read.
 * Each request method runs its action at once if the permissions are already held, and otherwise
 * asks the system under its own request code. The activity has to pass its permission result to
 * onRequestPermissionsResult, where that code decides which action runs or which denial handler is
 * called.
 */
package com.draverex.niaoda.app.ui.mine;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class FamilyTreePermissions {

    private static final String[] cameraAndStoragePermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Codes 16, 17 and 18 are distinct so the result switch can tell the three flows apart, even
     * though two of them ask for the same permission.
     */
    private static final int REQUEST_CAMERA_WITH_STORAGE = 16;

    static void requestCameraAndStorage(FamilyTreeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, cameraAndStoragePermissions)) {
            target.takePhoto();
        } else {
            ActivityCompat.requestPermissions(target, cameraAndStoragePermissions, REQUEST_CAMERA_WITH_STORAGE);
        }
    }

    private static final String[] storageReadPermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_STORAGE_READ = 17;

    static void requestStorageRead(FamilyTreeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storageReadPermissions)) {
            target.showImageChooser();
        } else {
            ActivityCompat.requestPermissions(target, storageReadPermissions, REQUEST_STORAGE_READ);
        }
    }


    /**
     * This is the same permission as storageReadPermissions, kept apart so that a grant leads to
     * pickFile rather than showImageChooser.
     */
    private static final String[] storageReadPermissionsAlt = {"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_STORAGE_READ_ALT = 18;

    static void requestStorageReadAlt(FamilyTreeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storageReadPermissionsAlt)) {
            target.pickFile();
        } else {
            ActivityCompat.requestPermissions(target, storageReadPermissionsAlt, REQUEST_STORAGE_READ_ALT);
        }
    }

    static void onRequestPermissionsResult(FamilyTreeActivity target, int requestCode, int[] grantResults) {
        // Request codes other than the three defined here match no case and are ignored.
        switch (requestCode) {
            case REQUEST_CAMERA_WITH_STORAGE:
                // For apps targeting below API 23, the grant array is not relied on: the
                // permission is checked again, and if it is missing the request counts as denied.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, cameraAndStoragePermissions)) {
                    target.onCameraDenied();
                    return;
                }
                // verifyPermissions needs every entry to be granted, so an empty array or camera
                // granted without storage both end in onCameraDenied.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takePhoto();
                } else {
                    target.onCameraDenied();
                }
                break;
            case REQUEST_STORAGE_READ:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, storageReadPermissions)) {
                    target.onReadStorageDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showImageChooser();
                } else {
                    target.onReadStorageDenied();
                }
                break;
            case REQUEST_STORAGE_READ_ALT:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, storageReadPermissionsAlt)) {
                    target.onReadStorageDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.pickFile();
                } else {
                    target.onReadStorageDenied();
                }
                break;

        }
    }

}
