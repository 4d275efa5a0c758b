/*
 * Edits a single text value and returns it to the caller through setResult when the Done menu item
 * is tapped. The fragment arguments supply the starting text, the title, the line mode, a numeric
 * input-type code and an optional length limit. restoreState configures the input field and
 * installs a watcher. The watcher keeps content and the remaining-character counter in step with
 * every edit, so Done returns whatever content holds at that moment.
 */
package com.draverex.niaoda.common.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.ClearableEditText;

public class SingleTextEditFragment extends BaseFragment {
    /**
     * InputType.TYPE_NULL means neither code 1 nor code 2 was supplied, so restoreState leaves the
     * layout's own input type in place.
     */
    private int inputType = InputType.TYPE_NULL;
    private boolean multiline;
    /**
     * -1 means no length limit, which hides the remaining-character counter.
     */
    private int maxLength = -1;
    private TextView lengthView;
    private ClearableEditText editText;
    private String content = StringUtils.EMPTY;

    private String title3 = StringUtils.EMPTY;

    @Override
    protected int getLayoutRes() {
        return R.layout.single_text_edit_fragment_layout;
    }

    /**
     * The options menu is always enabled so the Done item appears. Values missing from the
     * arguments keep the field defaults, except content, which has no default in the getString
     * call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            content = arguments.getString("com.perkinelmer.pivot.ui.details.EDIT_CONTENT");
            maxLength = arguments.getInt("com.perkinelmer.pivot.ui.details.MAX_LENGTH_LIMIT_KEY", -1);
            inputType = arguments.getInt("com.perkinelmer.pivot.ui.details.EDIT_CONTENT_TYPE_KEY", InputType.TYPE_NULL);
            title3 = arguments.getString("com.perkinelmer.pivot.ui.details.TITLE_INTENT_KEY", StringUtils.EMPTY);
            multiline = arguments.getBoolean("com.perkinelmer.pivot.ui.details.IS_MULTILINE_KEY", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        setTitle(title3);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        // Clears the title set in onActivityCreated instead of restoring an earlier one.
        getActivity().setTitle(StringUtils.EMPTY);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        adjustViewPadding(editText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.action_done_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns the text as last captured by the watcher, then closes through the activity's
        // back handling.
        if (item.getItemId() == R.id.action_menu_done) {
            Intent resultData = new Intent();
            resultData.putExtra("com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY", content);
            setResult(Activity.RESULT_OK, resultData);

            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        lengthView = (TextView) findViewById(R.id.single_text_edit_left_length_view);
        editText = (ClearableEditText) findViewById(R.id.single_text_edit_input_view);
        editText.setSingleLine(!multiline);

        // content type 1 = number, 2 = phone
        if (inputType == 1) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (inputType == 2){
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Setting the text before the watcher is added means the starting value does not pass
        // through afterTextChanged. The cursor is then moved to the end of any non-empty text.
        editText.setText(content);
        if (!StringUtils.isEmpty(content)) {
            editText.setSelection(content.length());
        }

        // The counter shows how many characters remain. With a limit of 20 and starting text
        // "hello" it shows 15, and LengthFilter blocks typing past 20.
        if (maxLength != -1) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            lengthView.setVisibility(View.VISIBLE);
            lengthView.setText(maxLength - editText.getText().length() + "");
        } else
            lengthView.setVisibility(View.GONE);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Recomputes the remaining count on every edit and stores the new text in content,
                // which Done then returns.
                lengthView.setText(maxLength - (s == null ? 0 : s.length()) + "");
                content = s.toString();
            }
        });
    }
}
