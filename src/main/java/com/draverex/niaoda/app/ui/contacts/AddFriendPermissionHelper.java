/*
 * Gates contact reading in AddFriendFragment behind the READ_CONTACTS runtime permission.
 * requestContactsPermission reads at once when the permission is already held and otherwise asks
 * for it. The fragment's permission result then goes to onContactsPermissionResult, which calls
 * either readContacts or onReadContactsDenied.
 */
package com.draverex.niaoda.app.ui.contacts;

import permissions.dispatcher.PermissionUtils;

/**
 * Runtime permission checks for reading contacts in {@link AddFriendFragment}.
 */
final class AddFriendPermissionHelper {
    private final static String[] readContactsPermission = new String[]{"android.permission.READ_CONTACTS"};

    static void requestContactsPermission(AddFriendFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), readContactsPermission)) {
             fragment.readContacts();
        } else {
            // Request code 4 is the only code onContactsPermissionResult acts on, so the two
            // values must stay equal.
            fragment.requestPermissions(readContactsPermission, 4);
        }
    }

    static void onContactsPermissionResult(AddFriendFragment fragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // Below target SDK 23 a missing permission counts as denied
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) >= 23
                        || PermissionUtils.hasSelfPermissions(fragment.getActivity(), readContactsPermission)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        fragment.readContacts();
                    } else {
                        fragment.onReadContactsDenied();
                    }
                } else {
                    fragment.onReadContactsDenied();
                }
                break;
            // Results for any other request code are ignored.
            default:
                break;
        }
    }
}
