/*
 * Gates two PersonalInfoActivity actions behind runtime permissions. Opening the camera needs
 * camera and storage-write, and opening the media picker needs storage-read. If the permissions
 * are held, the action runs directly; otherwise a request goes out with code 19 or 20. The
 * activity must pass the result to onRequestPermissionsResult, which then runs the action or calls
 * the matching denial handler.
 */
package com.draverex.niaoda.app.ui.mine;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PersonalInfoPermissions {

    private static final String[] cameraAndStoragePermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Codes 19 and 20 differ so the result switch can route each one; codes it does not list are
     * ignored there.
     */
    private static final int REQUEST_CAMERA_WITH_STORAGE = 19;

    static void requestCameraAndStorage(PersonalInfoActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, cameraAndStoragePermissions)) {
            target.openCamera();
        } else {
            ActivityCompat.requestPermissions(target, cameraAndStoragePermissions, REQUEST_CAMERA_WITH_STORAGE);
        }
    }

    private static final String[] storageReadPermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_STORAGE_READ = 20;

    static void requestStorageRead(PersonalInfoActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storageReadPermissions)) {
            target.openMediaPicker();
        } else {
            ActivityCompat.requestPermissions(target, storageReadPermissions, REQUEST_STORAGE_READ);
        }
    }

    static void onRequestPermissionsResult(PersonalInfoActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_WITH_STORAGE:
                // When the target SDK is below 23, the current permission state is checked again
                // instead of trusting grantResults.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, cameraAndStoragePermissions)) {
                    target.onCameraPermissionDenied();
                    return;
                }
                // An empty or partly denied grantResults array falls through to
                // onCameraPermissionDenied.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openCamera();
                } else {
                    target.onCameraPermissionDenied();
                }
                break;
            case REQUEST_STORAGE_READ:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, storageReadPermissions)) {
                    target.onReadStoragePermissionDenied();
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openMediaPicker();
                } else {
                    target.onReadStoragePermissionDenied();
                }
                break;
        }
    }

}
