/*
 * Edits the signed-in user's height, weight, gender and birthday and saves them to the server.
 * onCreate calls loadUser, which closes the screen when there is no user and otherwise fills the
 * views through populateViews. The ruler listeners and the birthday picker write changes into the
 * same user object as they happen. saveProfile reads the rulers and radio buttons again, sends the
 * whole profile through updateProfile and opens the dashboard on success.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.RulerView;
import com.draverex.niaoda.common.widget.dialog.DateTimePickerDialog;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

public class MemberInfoEditActivity extends ToolbarActivity {


    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RulerView heightRuler;
    private RulerView weightRuler;
    /**
     * The user from SessionManager; the listeners and saveProfile set fields on this object before
     * it is sent.
     */
    private UserEntity user;
    private TextView heightLabel;
    private TextView weightLabel;
    private TextView birthdayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info_edit);

        loadUser();

        setTitle(R.string.member_info_edit_screen_title);
    }

    private void loadUser() {
        user = SessionManager.getInstance().getUser();
        // Without a user the screen finishes before populateViews, so none of the listeners that
        // use user are installed.
        if (user == null) {
            finish();
        } else {
            populateViews();
        }
    }

    private void populateViews() {
        heightRuler = (RulerView) findViewCast(R.id.seekBar_height);
        weightRuler = (RulerView) findViewCast(R.id.seekBar_weight);
        heightLabel = (TextView) findViewCast(R.id.height_label);
        weightLabel = (TextView) findViewCast(R.id.weight_label);
        maleRadio = (RadioButton) findViewCast(R.id.checkBox_male);
        femaleRadio = (RadioButton) findViewCast(R.id.checkBox_female);
        birthdayView = (TextView) findViewCast(R.id.birthday_view);

        // A height or weight of 0 or less is shown as 165 and 50 in the labels only; in that case
        // the rulers keep their own starting value.
        heightLabel.setText(Html.fromHtml(getString(R.string.member_info_height_label, user.getHeight() <= 0 ? 165 : user.getHeight())));
        weightLabel.setText(Html.fromHtml(getString(R.string.member_info_weight_label, user.getWeight() <= 0 ? 50 : user.getWeight())));
        if (user.getHeight() > 0) {
            heightRuler.setSelectValue(user.getHeight());
        }
        if (user.getWeight() > 0) {
            weightRuler.setSelectValue(user.getWeight());
        }
        birthdayView.setText(user.getBirthday());

        // The birthday can no longer be edited once it is set and has been changed
        if (StringUtils.isEmpty(user.getBirthday()) || user.getBirthdateChanged() == 0) {
            birthdayView.setEnabled(true);
            // An empty birthday is replaced with today's date in yyyy-MM-dd form, and that value
            // is written into the user as well as the view.
            user.setBirthday(StringUtils.isEmpty(user.getBirthday()) ? DateUtils.format("yyyy-MM-dd", System.currentTimeMillis()) : user.getBirthday());
            birthdayView.setText(user.getBirthday());
        } else {
            birthdayView.setEnabled(false);
        }
        // A disabled view delivers no clicks, so the picker opens only in the editable case above.
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });

        // Gender 1 checks male; any other value, 0 included, checks female.
        if (user.getGender() == 1) {
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);
        } else {
            maleRadio.setChecked(false);
            femaleRadio.setChecked(true);
        }
        weightRuler.setOnValueChangeListener(new RulerView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                // The ruler's float is truncated to an int, so 172.8 is stored and shown as 172.
                user.setWeight((int) value);
                weightLabel.setText(Html.fromHtml(getString(R.string.member_info_weight_label, user.getWeight())));
            }
        });
        heightRuler.setOnValueChangeListener(new RulerView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                user.setHeight((int) value);
                heightLabel.setText(Html.fromHtml(getString(R.string.member_info_height_label, user.getHeight())));
            }
        });

        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    private void showBirthdayPicker() {
        // If parsing gives 0 or less, the picker starts at the current time instead.
        long time = DateUtils.parseDate(user.getBirthday(), "yyyy-MM-dd");
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        showFragment(DateTimePickerDialog.newInstance(0, time, new DialogCallback.ButtonListener() {

            @Override
            public void onPositiveClick(DialogInterface dialog, Object payload) {
                // The picker's payload is the chosen time as a Long, formatted back to the same
                // yyyy-MM-dd pattern the view shows.
                Long time = (Long) payload;

                user.setBirthday(DateUtils.format("yyyy-MM-dd", time));
                birthdayView.setText(user.getBirthday());
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, Object payload) {
            }

            @Override
            public void onNeutralClick(DialogInterface dialog, Object payload) {
            }
        }), "DateTimePickerDialog");
    }

    private void saveProfile() {
        // Values are read from the rulers again, so a height or weight that was never set is saved
        // as whatever the ruler shows.
        user.setHeight((int) heightRuler.getSelectValue());
        user.setWeight((int) weightRuler.getSelectValue());
        // Female maps to 2 and anything else to 1, so a stored gender other than 1 or 2 is saved
        // as 2 unless male is picked.
        user.setGender(femaleRadio.isChecked() ? 2 : 1);
        // The birthday is taken from the view text, which is the stored birthday (today's date when
        // none is set) unless the picker changed it.
        user.setBirthday(birthdayView.getText().toString());
        // The avatar goes through nullToEmpty and the other fields are sent as held on the user.
        // Only success is handled here, so errors take the callback's default handling.
        ApiClient.updateProfile(user.getDisplayName(),
                StringUtils.nullToEmpty(user.getAvatar()),
                user.getIntro(),
                user.getBirthday(),
                user.getGender(),
                user.getHeight(),
                user.getWeight()).subscribe(new HttpCallback<Object>() {
            @Override
            protected void onSuccess(Object o) {
                SessionManager.openDashboard(MemberInfoEditActivity.this);
            }
        });
    }
}
