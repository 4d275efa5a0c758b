/*
 * Lets the signed-in user set height and weight on two ruler widgets and save them to the profile.
 * The user object comes from the session manager. Each ruler change writes its integer value into
 * that object and refreshes the matching HTML label. The done action reads both rulers again,
 * sends the whole profile through updateProfile, and once data comes back returns RESULT_OK and
 * leaves the screen.
 */
package com.draverex.niaoda.app.ui.mine;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.ToolbarFragment;
import com.draverex.niaoda.common.view.RulerView;

public class WeightHeightFragment extends ToolbarFragment{
    private RulerView heightRuler;
    private RulerView weightRuler;

    private TextView heightLabel;
    private TextView weightLabel;

    private UserEntity user;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_weight_height_edit;
    }

    @Override
    protected void restoreView(Bundle savedInstanceState, boolean isRestored) {
        user = SessionManager.getInstance().getUser();
        // With no user, the rulers and labels are never wired up and the title is not set.
        if(user != null) {
            initViews();
            setTitleRes(R.string.personal_weight_height);
        }
    }

    private void initViews() {
        heightRuler = (RulerView) findViewById(R.id.seekBar_height);
        weightRuler = (RulerView) findViewById(R.id.seekBar_weight);

        heightLabel = (TextView) findViewById(R.id.height_label);
        weightLabel = (TextView) findViewById(R.id.weight_label);

        // The labels fall back to 130 for height and 30 for weight when the stored value is zero
        // or negative, while the rulers below receive the raw stored value.
        heightLabel.setText(Html.fromHtml(getString(R.string.member_info_height_label, user.getHeight() <= 0 ? 130 : user.getHeight())));
        weightLabel.setText(Html.fromHtml(getString(R.string.member_info_weight_label, user.getWeight() <= 0 ? 30 : user.getWeight())));
        heightRuler.setSelectValue(user.getHeight());
        weightRuler.setSelectValue(user.getWeight());

        weightRuler.setOnValueChangeListener(new RulerView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                // The cast truncates the ruler's float value, so 62.8 becomes 62.
                user.setWeight((int)value);
                weightLabel.setText(Html.fromHtml(getString(R.string.member_info_weight_label, user.getWeight())));
            }
        });

        heightRuler.setOnValueChangeListener(new RulerView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                user.setHeight((int)value);
                heightLabel.setText(Html.fromHtml(getString(R.string.member_info_height_label, user.getHeight())));
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_done_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == R.id.action_menu_done) {
            // Both rulers are read again here, so the saved values match what is on screen even if
            // no change event fired.
            user.setHeight((int)heightRuler.getSelectValue());
            user.setWeight((int)weightRuler.getSelectValue());

            // updateProfile takes every profile field, so the unchanged name, avatar, intro,
            // birthday and gender are sent back along with the new height and weight.
            SessionManager.getInstance().updateProfile(user.getDisplayName(), user.getAvatar(), user.getIntro(),
                            user.getBirthday(), user.getGender(), user.getHeight(), user.getWeight())
                    .subscribe(new RequestCallback<Object>() {
                        @Override
                        protected void onData(Object data) {
                            // The result is set and the screen goes back only inside onData, that
                            // is, after the request delivers data.
                            setResult(Activity.RESULT_OK,null);
                            goBack();
                        }
                    });
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

}
