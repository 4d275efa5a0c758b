/*
 * Search screen for collocation posts: a toolbar with a search box and a cancel button above a
 * content area. The content starts as SearchHistoryFragment. A search from the keyboard saves the
 * term to search history under "collocation" and swaps in a PostDetailFragment web view on the
 * post-search.php URL, which carries the session key and the term. The hint is a random keyword
 * from the system config, and an empty search uses the hint as its term.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.dao.SearchHistoryDao;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.ui.PostDetailFragment;
import com.draverex.niaoda.common.ToolbarFragment;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.Random;

public class CollocationSearchFragment extends ToolbarFragment {

    private EditText searchInput;
    private TextView cancelButton;

    @Override
    protected int getLayoutRes() {
        return R.layout.common_single_fragment_activity;
    }

    @Override
    protected int getCustomLayoutId() {
        return R.layout.layout_search_toolbar;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        cancelButton = (TextView) findViewById(R.id.collocation_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        searchInput = (EditText) findViewById(R.id.collocation_search_edit);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action, the unspecified action and the Enter key all trigger a
                // search; other actions return false so default handling runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String keyword = searchInput.getText().toString();
                    if(TextUtils.isEmpty(keyword)) {
                        // With an empty box the hint is searched instead, which may be the random
                        // config keyword set below.
                        keyword = searchInput.getHint().toString();
                    }
                    performSearch(keyword);
                    return true;
                }
                return false;
            }
        });

        Greetings text = ((NDApplication)NDApplication.getAppContext()).getSystemConfig();
        if(text != null && !AppUtil.isEmpty(text.getKeywords())) {
            Random random = new Random();
            // nextInt returns 0 to size minus 1, e.g. one of indexes 0 to 3 with four keywords;
            // without keywords the layout's own hint stays.
            int index = random.nextInt(text.getKeywords().size());
            searchInput.setHint(text.getKeywords().get(index));
        }

        // The search history fragment fills the content until the first search replaces it.
        Fragment fragment = new SearchHistoryFragment();
        replaceContent(fragment);
    }

    public void performSearch(String searchWords) {
        // Writing the term back and placing the cursor at its end keeps the box in step when
        // performSearch is called with a term that was not typed there.
        searchInput.setText(searchWords);
        searchInput.setSelection(searchWords.length());
        SearchHistoryDao.getInstance().saveSearch(searchWords, "collocation");

        WebViewFragment webFragment = new PostDetailFragment();
        // The web fragment's own toolbar is turned off, leaving the search toolbar as the only
        // one.
        webFragment.disableToolbar();
        Bundle args = new Bundle();
        // Query pairs are given as a flat name and value array: token with the session key, then k
        // with the term.
        String url = HostConfig.buildApiUrl("post-search.php",
                new String[]{"token", SessionManager.getInstance().getKey(),
                "k", searchWords});
        args.putString("me.everlive.common.URL", url);
        webFragment.setArguments(args);

        replaceContent(webFragment);
        adjustViewPadding(searchInput);
    }

    private void replaceContent(Fragment fragment) {
        // commitNow runs the replace at once rather than later. Each fragment is tagged with its
        // class name and takes over whatever held the container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.common_single_fragment_activity_content, fragment, fragment.getClass().getName())
                .commitNow();
    }
}
