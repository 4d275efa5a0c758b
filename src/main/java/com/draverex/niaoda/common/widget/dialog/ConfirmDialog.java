/*
 * Shows a notice the user must acknowledge: an alert with a title, a message and a single OK
 * button, which cannot be canceled. newInstance stores the two texts in the fragment arguments,
 * where onCreateDialog reads them back under the same keys. The listener goes into the inherited
 * listener field.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draverex.niaoda.R;

public class ConfirmDialog extends BaseDialogFragment {
    public static ConfirmDialog newInstance(String title, String message, DialogCallback.ButtonListener listener) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE", title);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE");
        String message = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_MESSAGE");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.custom_dialog);
        b.setTitle(title);
        b.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.btn_ok_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses first, then reports the OK press through onNeutralClick with
                        // null data. With a null listener the press only closes the dialog.
                        dialog.dismiss();
                        if (listener != null)
                            listener.onNeutralClick(dialog, null);
                    }
                });

        AlertDialog dialog = b.create();
        // Together with setCancelable(false), this leaves the OK button as the only way for the
        // user to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
