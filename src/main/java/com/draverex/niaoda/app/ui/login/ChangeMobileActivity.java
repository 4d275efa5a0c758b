/*
 * First step of the mobile change: the user enters a card number, which is checked with the server
 * before the flow moves on. The check button and the keyboard's Done action both go through
 * checkCardNo. On success, ChangeMobile2Activity opens with the number under CARD_NO_INTENT_KEY,
 * where it selects the card-based renewal request.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.http.ApiResponse;

public class ChangeMobileActivity extends ToolbarActivity {

    /**
     * Read by ChangeMobile2Activity; when this extra is absent there, the flow resets the mobile
     * without a card.
     */
    public static final String CARD_NO_INTENT_KEY = "com.draverex.niaoda.app.ui.login.CARD_NO_INTENT_KEY";

    EditText cardNoInput;
    private TextView checkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);

        checkButton = (TextView) findViewCast(R.id.check_card_no_button);
        // The listener reads cardNoInput only when clicked, and by then onCreate has assigned it
        // below.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCardNo(cardNoInput.getText().toString());
            }
        });

        cardNoInput = (EditText) findViewById(R.id.change_mobile_card_no_input);
        // The Done action runs the check; other IME actions are left to the default handling.
        cardNoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkCardNo(cardNoInput.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        cardNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The check button is enabled only while the field holds text; checkCardNo still
                // rejects an empty value, since the Done action ignores the button state.
                if (editable.length() > 0) {
                    checkButton.setEnabled(true);
                } else {
                    checkButton.setEnabled(false);
                }
            }
        });

        setTitle(R.string.login_change_mobile_title);
    }

    /**
     * An empty card number is rejected locally and no request is made. Otherwise the number goes
     * to checkCardCode.
     */
    private void checkCardNo(String cardNo) {
        if (TextUtils.isEmpty(cardNo)) {
            showToastRes(R.string.login_change_mobile_card_no_empty);
        } else {
            ApiClient.checkCardCode(cardNo).subscribe(new HttpCallback<Object>() {
                @Override
                public void onStart() {
                    // Keeps the base callback's start handling and adds a progress indicator.
                    super.onStart();
                    showProgress(-1);
                }

                @Override
                protected void onSuccess(Object o) {
                    Intent intent = new Intent(ChangeMobileActivity.this, ChangeMobile2Activity.class);
                    intent.putExtra(CARD_NO_INTENT_KEY, cardNoInput.getText().toString());
                    startActivity(intent);
                }

                @Override
                protected void onError(ApiResponse<Object> errorHolder) {
                    // Error code 4 gets a warning-titled alert; a null holder or any other code
                    // goes to the default error handling.
                    if (errorHolder != null && errorHolder.getErrorCode() == 4) {
                        showAlert(R.string.common_warning, R.string.login_change_mobile_card_not_exist);
                    } else {
                        super.onError(errorHolder);
                    }
                }
            });
        }
    }

}
