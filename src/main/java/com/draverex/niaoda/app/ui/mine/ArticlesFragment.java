/*
 * Shows the user's articles in a web view and adds a toolbar item that switches the page in and
 * out of an edit mode. The mode flag survives recreation through the saved-instance bundle, sets
 * the menu title, and is pushed to the page as a setEditMode JavaScript event. The page in turn
 * calls back with a post URL, which is opened through ArticlePublisher.
 */
package com.draverex.niaoda.app.ui.mine;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.tools.CallbackWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment
        extends WebViewFragment {

    /**
     * Bundle key under which editMode is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATE_IS_EDIT_MODE = "ArticlesFragment:isEditMode";
    private MenuItem editMenuItem;
    private boolean editMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(KEY_STATE_IS_EDIT_MODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_STATE_IS_EDIT_MODE, editMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_edit_menu, menu);
        editMenuItem = menu.findItem(R.id.action_menu_edit);
        // The title is set right after inflation, so a restored edit mode shows the cancel title
        // at once instead of the edit title.
        updateShareMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == R.id.action_menu_edit) {
            editMode = !editMode;
            updateShareMenu();

            try {
                // The mode is sent as a quoted string, not a number: entering edit mode yields
                // {"mode":"1"}, and leaving it yields {"mode":"0"}.
                JSONObject param = new JSONObject("{\"mode\":\"" + (editMode ? 1 : 0) + "\"}");
                dispatchJsEvent("setEditMode", param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void updateShareMenu() {
        if (editMode) {
            editMenuItem.setTitle(R.string.btn_cancel_text);
        } else {
            editMenuItem.setTitle(R.string.btn_edit_text);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        addJsCallback("viewPostDetailCallback", new CallbackWebViewClient.JsCallback() {
            @Override
            public void onCallback(Object para, CallbackWebViewClient.JsResponder responder) {
                JSONObject param = (JSONObject) para;
                // optString returns an empty string when the page sends no url field.
                final String url = param.optString("url");
                ArticlePublisher.getInstance().openWebPage(ArticlesFragment.this, url);
            }
        });
    }
}
