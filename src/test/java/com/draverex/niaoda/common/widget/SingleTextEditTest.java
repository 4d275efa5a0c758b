/*
 * Walks from the dashboard to the profile's name editor and types a 30-character name past the
 * editor's limit. It checks that the result comes back cut to 20 characters and that the profile
 * saves it to the signed-in user's record.
 */
package com.draverex.niaoda.common.widget;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.mine.PersonalInfoActivity;
import com.draverex.niaoda.common.ELFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleTextEditTest {

    @Test
    public void nameEditReturnsTheTextCutToItsLength() {
        TestSupport.server();
        // user is the stub server's record of this account, polled at the end.
        Map<String, Object> user = TestSupport.signIn("13800000001", "secret1", "小明");
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.member_name_view).performClick();
        PersonalInfoActivity profile = TestSupport.next(PersonalInfoActivity.class);
        profile.findViewById(R.id.person_name).performClick();
        ELFragmentActivity edit = TestSupport.next(ELFragmentActivity.class);
        assertEquals(edit.getString(R.string.personal_name), edit.getTitle().toString());

        EditText input = (EditText) edit.findViewById(R.id.single_text_edit_input_view);
        assertEquals("小明", input.getText().toString());
        input.setText("Xiaoming of the Northern Lakes");
        // The counter stops at 0 rather than going negative.
        assertEquals("0", ((TextView) edit.findViewById(R.id.single_text_edit_left_length_view)).getText());
        edit.getToolbar().getMenu().performIdentifierAction(R.id.action_menu_done, 0);
        Intent result = shadowOf(edit).getResultIntent();
        // Of the 30 characters typed, only the first 20 come back.
        assertEquals("Xiaoming of the Nort",
                result.getStringExtra("com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY"));

        // The profile saves what came back.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), result);
        // The save goes through the server, so the test polls the record instead of asserting at
        // once.
        TestSupport.waitFor(() -> "Xiaoming of the Nort".equals(user.get("display_name")));
    }
}
