/*
 * Shows a text input with a title and two buttons in a custom layout, and hands the entered text
 * to the listener when the right button is pressed. The dialog is built empty and shown, and only
 * then does setupContent fill it. setupContent sets window flags for the soft keyboard, binds the
 * views and wires both buttons. onResume then moves focus to the input field.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.StringUtils;

/**
 * 功能：输入对话框
 */
public class InputDialog extends BaseDialogFragment {
    private TextView titleView;
    private EditText inputView;

    /**
     * The first parameter is stored under the message key but shown in the title view. The
     * listener goes into the inherited field, while the texts go through the arguments.
     */
    public static InputDialog newInstance(String Message, String hint, String defaultText, DialogCallback.ButtonListener listener, String leftText, String rightText) {
        InputDialog dialog = new InputDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_MESSAGE", Message);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_HINT", hint);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_LEFT_BUTTON", leftText);
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_RIGHT_BUTTON", rightText);
        args.putString("me.everlive.common.widget.dialog.DEFAULT_TEXT", defaultText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SingleInputDialog);
        builder.setCancelable(true);
        // 先显示对话框，再填充自定义布局
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog installs its own content when it is first shown, so a layout set before
        // show() would be replaced.
        dialog.show();
        setupContent(dialog);
        return dialog;
    }

    private void setupContent(Dialog dialog) {
        String title = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_MESSAGE");
        String hint = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_HINT");
        String leftText = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_LEFT_BUTTON");
        String rightText = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_RIGHT_BUTTON");
        String defaultText = getArguments().getString("me.everlive.common.widget.dialog.DEFAULT_TEXT");
        Window window = dialog.getWindow();
        // AlertDialog marks its window as not taking input method focus when it holds no text
        // field of its own. Clearing these flags lets the soft keyboard reach the EditText, and
        // the next line asks for the keyboard to appear when the window gains focus.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setContentView(R.layout.single_input_dialog_layout);
        titleView = (TextView) window.findViewById(R.id.single_input_dialog_title);
        inputView = (EditText) window.findViewById(R.id.single_input_dialog_input);
        TextView leftButton = (TextView) window.findViewById(R.id.single_input_dialog_left_btn);
        TextView rightButton = (TextView) window.findViewById(R.id.single_input_dialog_right_btn);

        titleView.setText(title);
        inputView.setHint(hint);
        inputView.setText(defaultText);
        // Places the caret after the default text; for example, "abc" puts it at 3. An empty
        // default puts it at 0.
        Selection.setSelection(inputView.getText(),
                StringUtils.isEmpty(defaultText) ? 0 : defaultText.length());
        leftButton.setText(leftText);
        rightButton.setText(rightText);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the fragment before calling the listener, and the left one
                // sends null data.
                dismiss();
                if (listener != null)
                    listener.onNegativeClick(getDialog(), null);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onPositiveClick(getDialog(), inputView.getText().toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // inputView is assigned in setupContent during onCreateDialog, which runs before onResume,
        // so it is set by this point.
        inputView.requestFocus();
    }
}
