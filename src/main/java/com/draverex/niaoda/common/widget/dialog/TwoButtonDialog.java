/*
 * Shows an alert with an optional title, a message and two buttons, cannot be canceled, and
 * reports which button was pressed. newInstance stores every text in the arguments and the
 * listener in the inherited field. onCreateDialog reads the texts back and wires the left text to
 * the negative button and the right text to the positive button.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.StringUtils;

public class TwoButtonDialog extends BaseDialogFragment {
    public static TwoButtonDialog newInstance(String title, String message, DialogCallback.ButtonListener listener, String leftBtnText, String rightBtnText) {
        TwoButtonDialog dialog = new TwoButtonDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE", title);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_MESSAGE", message);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_LEFT_BUTTON", leftBtnText);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_RIGHT_BUTTON", rightBtnText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE");
        String message = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_MESSAGE");
        String leftText = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_LEFT_BUTTON");
        String rightText = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_RIGHT_BUTTON");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.custom_dialog);
        // An empty title is skipped, so the dialog shows no title area instead of a blank one.
        if (!StringUtils.isEmpty(title))
            b.setTitle(title);
        b.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(leftText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each button dismisses the dialog before calling the listener. Both pass
                        // null data, so the callback only tells which button was pressed.
                        dialog.dismiss();
                        if (listener != null)
                            listener.onNegativeClick(dialog, null);
                    }
                })
                .setPositiveButton(rightText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onPositiveClick(dialog, null);
                    }
                });

        AlertDialog dialog = b.create();
        // With setCancelable(false) and no outside-touch cancel, the user can leave only through
        // one of the two buttons. A set listener is therefore called for whichever button closes
        // the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
