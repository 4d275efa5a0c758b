/*
 * Maps a numeric API error code to a string resource id for showing to the user, without touching
 * any UI or state itself. Codes fall into ranges: negatives and 2 to 8 for general failures, then
 * the 100s, 200s, 300s, 400s and 500s, each group matching the resource names returned.
 */
package com.draverex.niaoda.app.data.http;

import com.draverex.niaoda.R;

public class HttpErrorMessages {

    public static int getErrorMessageRes(int errorCode) {
        switch (errorCode) {
            case -3:
                return R.string.http_error_timeout;
            case -4:
                return R.string.http_error_offline;
            // -5 returns the same message HttpErrorHandler shows when it intercepts this code.
            case -5:
                return R.string.http_error_token_invalidate;
            // -2 and 2 fall through to one shared server-error message.
            case -2:
            case 2:
                return R.string.http_error_server_error;
            case 3:
                return R.string.http_error_no_permission;
            case 4:
                return R.string.http_error_no_info;
            case 5:
                return R.string.http_error_no_need_update;
            case 6:
                return R.string.http_error_duplicate_add;
            case 7:
                return R.string.http_error_frequency;
            case 8:
                return R.string.http_error_send_sms_error;
            // Several values are skipped, such as 9, 102 to 109 and 124 to 130, and so reach the
            // default case.
            case 100:
                return R.string.http_error_register_info_missing;
            case 101:
                return R.string.http_error_user_name_exist;
            case 110:
                return R.string.http_error_register_failed;
            case 120:
                return R.string.http_error_phone_number_error;
            case 121:
                return R.string.http_error_mobile_exist;
            case 122:
                return R.string.http_error_verify_code_error;
            case 123:
                return R.string.http_error_authenticate_error;
            case 131:
                return R.string.http_error_authenticate_error_times_exceed;
            case 201:
                return R.string.http_error_category_no_info;
            case 202:
                return R.string.http_error_category_invalidate;
            case 301:
                return R.string.http_error_family_tree_existed;
            case 302:
                return R.string.http_error_family_tree_not_exist;
            case 303:
                return R.string.http_error_family_relative_invalidate;
            case 304:
                return R.string.http_error_family_has_multi;
            case 305:
                return R.string.http_error_family_has_user;
            case 401:
                return R.string.http_error_post_tree;
            case 402:
                return R.string.http_error_post_empty;
            case 501:
                return R.string.http_error_tree_limit;
            case 502:
                return R.string.http_error_main_tree;
            // Any code not listed gets the generic unknown-error message, including 0, 1 and -1,
            // so this never returns an empty or invalid id. Calling it on a success code would
            // therefore still produce an error text.
            default:
                return R.string.http_error_unknown;
        }
    }

}
