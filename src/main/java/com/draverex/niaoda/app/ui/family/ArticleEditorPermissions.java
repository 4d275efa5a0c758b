/*
 * Gates six ArticleEditorActivity actions behind runtime permissions. Each ask method runs its
 * action at once when every permission in its set is already held. Otherwise it requests the set
 * with its own request code, from 7 to 12. handlePermissionResult maps a returned code back to the
 * same set and runs either the action or the matching denial callback, so each code must stay
 * identical in both places. The flow only completes when the activity hands its permission results
 * to handlePermissionResult.
 */
package com.draverex.niaoda.app.ui.family;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ArticleEditorPermissions
{
  /**
   * Each array is passed both to the grant check and to the request, so it fixes exactly what the
   * user is asked for.
   */
  private static final String[] readStoragePermission = new String[] { "android.permission.READ_EXTERNAL_STORAGE" };
  /**
   * Holds the same permission as readStoragePermission but is paired with request code 8 and
   * showMediaPicker.
   */
  private static final String[] readStoragePermissionAlt = new String[] { "android.permission.READ_EXTERNAL_STORAGE" };
  private static final String[] locationPermission = new String[] { "android.permission.ACCESS_FINE_LOCATION" };
  /**
   * hasSelfPermissions is true only when every entry is granted, so holding just one of these two
   * still triggers a request for both.
   */
  private static final String[] audioAndStoragePermissions = new String[] { "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE" };
  private static final String[] cameraAndStoragePermissions = new String[] { "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE" };
  private static final String[] cameraAndStoragePermissionsAlt = new String[] { "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE" };

  /**
   * Code 7 must match case 7 in handlePermissionResult, which resumes with pickMedia or reports
   * onStorageDenied.
   */
  static void askReadStorage(ArticleEditorActivity activity)
  {
    if (PermissionUtils.hasSelfPermissions(activity, readStoragePermission))
      activity.pickMedia();
    else
      ActivityCompat.requestPermissions(activity, readStoragePermission, 7);
  }

  static void askReadStorageAlt(ArticleEditorActivity activity)
  {
    if (PermissionUtils.hasSelfPermissions(activity, readStoragePermissionAlt))
      activity.showMediaPicker();
    else
      ActivityCompat.requestPermissions(activity, readStoragePermissionAlt, 8);
  }

  static void askLocation(ArticleEditorActivity activity)
  {
    if (PermissionUtils.hasSelfPermissions(activity, locationPermission))
      activity.locate();
    else
      ActivityCompat.requestPermissions(activity, locationPermission, 9);
  }

  static void askAudioAndStorage(ArticleEditorActivity activity)
  {
    if (PermissionUtils.hasSelfPermissions(activity, audioAndStoragePermissions))
      activity.recordAudio();
    else
      ActivityCompat.requestPermissions(activity, audioAndStoragePermissions, 10);
  }

  /**
   * Image and video capture both need camera and write storage; codes 11 and 12 keep the two
   * callers apart even though the sets match.
   */
  static void askCameraAndStorage(ArticleEditorActivity activity)
  {
    if (PermissionUtils.hasSelfPermissions(activity, cameraAndStoragePermissions))
      activity.captureImage();
    else
      ActivityCompat.requestPermissions(activity, cameraAndStoragePermissions, 11);
  }

  static void askCameraAndStorageAlt(ArticleEditorActivity activity)
  {
    if (PermissionUtils.hasSelfPermissions(activity, cameraAndStoragePermissionsAlt))
      activity.captureVideo();
    else
      ActivityCompat.requestPermissions(activity, cameraAndStoragePermissionsAlt, 12);
  }

  // For targets below API 23, a permission still missing after the request counts as denied.
  static void handlePermissionResult(ArticleEditorActivity activity, int requestCode, int[] grantResults)
  {
    switch (requestCode)
    {
    case 7:
      // The target-SDK check comes first, so on old targets the permissions actually held decide
      // the outcome, not grantResults.
      if (PermissionUtils.getTargetSdkVersion(activity) < 23 && !PermissionUtils.hasSelfPermissions(activity, readStoragePermission))
        activity.onStorageDenied();
      else if (PermissionUtils.verifyPermissions(grantResults))
        activity.pickMedia();
      else
        activity.onStorageDenied();
      break;
    case 8:
      if (PermissionUtils.getTargetSdkVersion(activity) < 23 && !PermissionUtils.hasSelfPermissions(activity, readStoragePermissionAlt))
        activity.onStorageDenied();
      else if (PermissionUtils.verifyPermissions(grantResults))
        activity.showMediaPicker();
      else
        activity.onStorageDenied();
      break;
    case 9:
      if (PermissionUtils.getTargetSdkVersion(activity) < 23 && !PermissionUtils.hasSelfPermissions(activity, locationPermission))
        activity.onLocationDenied();
      else if (PermissionUtils.verifyPermissions(grantResults))
        activity.locate();
      else
        activity.onLocationDenied();
      break;
    case 10:
      if (PermissionUtils.getTargetSdkVersion(activity) < 23 && !PermissionUtils.hasSelfPermissions(activity, audioAndStoragePermissions))
        activity.onAudioDenied();
      else if (PermissionUtils.verifyPermissions(grantResults))
        activity.recordAudio();
      else
        activity.onAudioDenied();
      break;
    case 11:
      if (PermissionUtils.getTargetSdkVersion(activity) < 23 && !PermissionUtils.hasSelfPermissions(activity, cameraAndStoragePermissions))
        activity.onCameraDenied();
      else if (PermissionUtils.verifyPermissions(grantResults))
        activity.captureImage();
      else
        activity.onCameraDenied();
      break;
    case 12:
      if (PermissionUtils.getTargetSdkVersion(activity) < 23 && !PermissionUtils.hasSelfPermissions(activity, cameraAndStoragePermissionsAlt))
        activity.onCameraDenied();
      else if (PermissionUtils.verifyPermissions(grantResults))
        activity.captureVideo();
      else
        activity.onCameraDenied();
      break;
    // Codes this class never issued fall through without effect.
    default:
      break;
    }
  }
}
