/*
 * Checks and requests the scan and image-picker permissions for DashboardActivity. When access is
 * already granted the action runs at once. Otherwise a request is made under a separate request
 * code, and handlePermissionResult later matches that code to either continue the action or report
 * a denial.
 */
package com.draverex.niaoda.app.ui.dashboard;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DashboardPermissions {
 private static final String[] scanPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
 private static final String[] pickerPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
 /**
  * The two request codes tell apart results for the same permission set, so the right action
  * resumes.
  */
 private static final int REQUEST_SCAN = 14;
 private static final int REQUEST_PICK = 15;

 static void requestScanPermission(DashboardActivity target) {
  if (PermissionUtils.hasSelfPermissions(target, scanPermissions)) {
   target.startScan();
  } else {
   ActivityCompat.requestPermissions(target, scanPermissions, REQUEST_SCAN);
  }
 }

 static void requestPickPermission(DashboardActivity target) {
  if (PermissionUtils.hasSelfPermissions(target, pickerPermissions)) {
   target.startImagePicker();
  } else {
   ActivityCompat.requestPermissions(target, pickerPermissions, REQUEST_PICK);
  }
 }

 static void handlePermissionResult(DashboardActivity target, int requestCode, int[] grantResults) {
  switch (requestCode) {
   case REQUEST_SCAN:
    // When the app's target SDK is below 23, the permissions actually held are checked and the
    // grant array is not used. Otherwise every entry in grantResults must be granted.
    if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, scanPermissions)) {
     target.onScanPermissionDenied();
    } else if (PermissionUtils.verifyPermissions(grantResults)) {
     target.startScan();
    } else {
     target.onScanPermissionDenied();
    }
    break;
   case REQUEST_PICK:
    if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, pickerPermissions)) {
     target.onScanPermissionDenied();
    } else if (PermissionUtils.verifyPermissions(grantResults)) {
     target.startImagePicker();
    } else {
     target.onScanPermissionDenied();
    }
    break;
   default:
    break;
  }
 }
}
