/*
 * Declares the calls a host uses to show progress, alert and confirm dialogs. It also declares the
 * listener types through which the dialogs in this package hand results back.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.content.DialogInterface;

public interface DialogCallback {

    void showProgress(String message);

    void showProgress(int messageResId);

    void dismissProgress();

    void showAlert(int titleResId, int messageResId);

    void showConfirm(int titleResId, int messageResId, ButtonListener listener);

    void showAlert(String title, String message, ButtonListener listener);

    interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * data differs by sender. InputDialog passes the entered text, DateTimePickerDialog a Long of
     * epoch milliseconds, and the other dialogs null. DateTimePickerDialog also passes a null
     * dialog.
     */
    interface ButtonListener {
        void onNegativeClick(DialogInterface dialog, Object data);

        void onPositiveClick(DialogInterface dialog, Object data);

        void onNeutralClick(DialogInterface dialog, Object data);
    }

    interface ItemSelectListener {
        /**
         * item is null when position lies outside the list.
         */
        void onItemSelected(DialogInterface dialog, Object item, int position);
    }
}
