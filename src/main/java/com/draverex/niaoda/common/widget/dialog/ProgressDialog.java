/*
 * Shows a loading dialog with a title and a spinning image, built from a plain Dialog with a
 * custom layout. The cancelable flag chosen in newInstance fixes whether the user can close it.
 * The same flag governs back, outside touch and key events.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverex.niaoda.R;

/**
 * 功能：加载对话框
 */
@SuppressLint("InflateParams")
public class ProgressDialog extends BaseDialogFragment {
    /**
     * Held only in this field, not in the arguments; the one-argument newInstance sets it to
     * false.
     */
    private boolean cancelable;

    public static ProgressDialog newInstance(String title) {
        return newInstance(title, false);
    }

    public static ProgressDialog newInstance(String title, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.cancelable = cancelable;
        Bundle args = new Bundle();
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE");
        Dialog downloadDialog = new Dialog(getActivity(), R.style.ProgressDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View loadingView = inflater.inflate(R.layout.progress_dialog, null);
        TextView titleView = (TextView) loadingView.findViewById(R.id.text_view_title);
        ImageView loadingIvew = (ImageView) loadingView.findViewById(R.id.image_view_loading);

        // The rotation defined in R.anim.anim_loading is attached to the image view inside the
        // layout.
        RotateAnimation anim = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.anim_loading);
        loadingIvew.setAnimation(anim);
        titleView.setText(title);
        downloadDialog.setContentView(loadingView);
        downloadDialog.setCancelable(cancelable);
        downloadDialog.setCanceledOnTouchOutside(cancelable);
        downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                // Returning true consumes the key. When not cancelable, every key, back included,
                // is swallowed and the dialog stays up. When cancelable, it returns false and
                // normal handling, such as back closing the dialog, goes on.
                return !cancelable;
            }
        });
        return downloadDialog;
    }
}
