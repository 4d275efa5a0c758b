/*
 * Adapter from TextWatcher to one callback, so a single handler can serve several EditTexts and
 * tell them apart by the EditText passed back.
 */
package com.draverex.niaoda.common.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that hands each change of an EditText's text to a callback, with the EditText.
 */
public class EditTextWatcher implements TextWatcher {

    public interface TextChangeCallback {
        void onEditTextChanged(EditText editText, String content);
    }

    private final EditText editText;
    private final TextChangeCallback callback;

    public EditTextWatcher(EditText editText, TextChangeCallback callback) {
        this.editText = editText;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each edit with the full new text. The callback must not be null, and changing
        // the same EditText inside it triggers this method again.
        callback.onEditTextChanged(editText, s.toString());
    }
}
