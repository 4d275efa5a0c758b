/*
 * Dialog base that forwards dismissal to an optional DismissListener after DialogFragment has
 * handled it.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs: holds the button listener the dialogs call and tells an optional
 * dismiss listener when the dialog goes away.
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * Set and called by subclasses from their buttons; this class never reads it.
     */
    protected DialogCallback.ButtonListener listener;
    private DialogCallback.DismissListener dismissListener;

    public void setDismissListener(DialogCallback.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
