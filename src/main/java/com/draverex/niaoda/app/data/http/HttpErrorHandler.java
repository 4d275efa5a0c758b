/*
 * Handles one server error code globally. Code -5 shows an alert with the token-invalid message on
 * the activity at the top of ActivityStack and returns true, so callers can skip their own
 * handling; any other code returns false and shows nothing.
 */
package com.draverex.niaoda.app.data.http;

import android.content.DialogInterface;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

public class HttpErrorHandler {

    public static boolean handleTokenError(ApiResponse response) {
        switch (response.getErrorCode()) {
            case -5:
                ActivityStack.getInstance().getCurrent().showAlertRes(-1, R.string.http_error_token_invalidate,
                        new DialogCallback.ButtonListener() {

                            // The positive and negative buttons do nothing but close the alert,
                            // leaving the session in place.
                            @Override
                            public void onPositiveClick(DialogInterface dialog, Object data) {
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, Object data) {
                            }

                            @Override
                            public void onNeutralClick(DialogInterface dialog, Object data) {
                                // The current activity is looked up again at click time, so logout
                                // redirects from whichever activity is on top then.
                                SessionManager.getInstance().logoutAndRedirect(ActivityStack.getInstance().getCurrent());
                            }
                        });
                return true;

            default:
                return false;
        }
    }
}
