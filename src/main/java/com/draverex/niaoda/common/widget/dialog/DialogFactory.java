/*
 * Static entry points that build each dialog fragment of this package by forwarding to its
 * newInstance. Callers receive a BaseDialogFragment and show it themselves. DateTimePickerDialog
 * also calls back into createDateTime for its second, time-only step.
 */
package com.draverex.niaoda.common.widget.dialog;

import java.util.ArrayList;

/**
 * 功能：对话框生成工厂类
 */
public class DialogFactory {

    public static BaseDialogFragment createInput(String title, String hint, String defaultText, String leftText, String rightText,
                                                 DialogCallback.ButtonListener listener) {
        // InputDialog.newInstance takes the listener before the two button texts, so the arguments
        // are reordered here. The title is stored under the message key and shown as the dialog
        // title.
        return InputDialog.newInstance(title, hint, defaultText, listener, leftText, rightText);
    }

    /**
     * 创建带有两个按钮的对话框
     */
    public static BaseDialogFragment createChoice(String title, String message, String leftBtnText, String rightBtnText,
                                                  DialogCallback.ButtonListener listener) {
        // The left text becomes the negative button and the right text the positive one.
        return TwoButtonDialog.newInstance(title, message, listener, leftBtnText, rightBtnText);
    }

    /**
     * 创建只有一个确认按钮的对话框
     */
    public static BaseDialogFragment createConfirm(String title, String message, DialogCallback.ButtonListener listener) {
        return ConfirmDialog.newInstance(title, message, listener);
    }

    /**
     * 创建加载对话框
     */
    public static BaseDialogFragment createProgress(String title) {
        // The one-argument newInstance makes the dialog non-cancelable, so code must dismiss it.
        return ProgressDialog.newInstance(title);
    }

    /**
     * 创建选择列表对话框
     */
    public static BaseDialogFragment createListSelector(String title, ArrayList<ListSelectorDialog.OptionItemData> items, DialogCallback.ItemSelectListener listener) {
        return ListSelectorDialog.newInstance(title, items, listener);
    }

    /**
     * 创建日期时间选择器对话框
     */
    public static BaseDialogFragment createDateTime(int type, long targetTime, DialogCallback.ButtonListener listener) {
        // type 0 picks a date, 2 a date then a time, and any other value a time.
        return DateTimePickerDialog.newInstance(type, targetTime, listener);
    }
}
