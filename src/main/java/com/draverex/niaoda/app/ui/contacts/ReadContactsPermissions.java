/*
 * Asks for READ_CONTACTS on behalf of ReadContactsActivity and routes the outcome. When the
 * permission is held or granted, the activity loads the phone contacts. Otherwise it calls
 * applyIntentSettings.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ReadContactsPermissions {
    private final static String[] READ_CONTACTS_PERMISSIONS = {"android.permission.READ_CONTACTS"};
    /**
     * Request code 5 links the system's answer back to this request;
     * onReadContactsPermissionResult ignores any other code.
     */
    private final static int REQUEST_READ_CONTACTS = 5;

    /**
     * If the permission is already held, contacts load right away. Otherwise the system dialog
     * opens, and its answer comes back through onReadContactsPermissionResult with
     * REQUEST_READ_CONTACTS.
     */
    static void readContactsWithPermissionCheck(ReadContactsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, READ_CONTACTS_PERMISSIONS)) {
            activity.loadPhoneContacts();
        } else {
            ActivityCompat.requestPermissions(activity, READ_CONTACTS_PERMISSIONS, REQUEST_READ_CONTACTS);
        }
    }

    static void onReadContactsPermissionResult(ReadContactsActivity activity, int requestCode,
                                                       int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                // When the target SDK is below M (23), the actual permission state is checked
                // instead of relying on grantResults, and a missing permission goes straight to
                // applyIntentSettings.
                if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M &&
                        !PermissionUtils.hasSelfPermissions(activity, READ_CONTACTS_PERMISSIONS)) {
                    activity.applyIntentSettings();
                    return;
                }
                // Contacts load only when verifyPermissions accepts the results.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.loadPhoneContacts();
                } else {
                    activity.applyIntentSettings();
                }
                break;
            default:
                break;
        }
    }
}
