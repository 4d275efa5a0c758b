package com.draverex.niaoda.common.widget.dialog;

import android.content.DialogInterface;

public interface DialogCallback {

    void onTextChanged2(String text);

    void onDurationSet(int seconds);

    void onCancel2();

    void onValuesChanged(int wheelId, int value);

    void onValuesConfirmed(int wheelId, int value, ButtonListener listener);

    void onTextConfirmed(String wheelTag, String value, ButtonListener callback);

    interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * These dialogs pass null data, except InputDialog, which passes the entered text, and
     * DateTimePickerDialog, which passes milliseconds with a null dialog.
     */
    interface ButtonListener {
        void onNegativeClick(DialogInterface dialog, Object data);

        void onPositiveClick(DialogInterface dialog, Object data);

        void onNeutralClick(DialogInterface dialog, Object data);
    }

    interface ItemSelectListener {
        /**
         * item is the chosen OptionItemData, and position is its row index.
         */
        void onItemSelected(DialogInterface dialog, Object item, int position);
    }
}
