/*
 * Shows the drafts loaded from ArticlePublisher in a ListView and lets the user open one, delete
 * one by long press, or multi-select several and delete them together. The drafts list is the same
 * instance the DraftListAdapter displays, so single-row changes edit it in place and then call
 * notifyDataSetChanged, while a bulk delete reloads a new list and hands it over with setArticles.
 * The toolbar edit item flips editMode, which switches row taps between opening the editor and
 * toggling selection, and shows or hides the bottom edit bar. An opened draft is started for
 * result with its list position as request code, so onActivityResult can replace or drop that same
 * row.
 */
package com.draverex.niaoda.app.ui.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.DraftListAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.ui.collocation.CollocationEditorActivity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.dialog.ListSelectorDialog;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MineDraftActivity extends SwipeBackActivity {
    private ListView draftListView;
    private DraftListAdapter draftAdapter;
    private List<Article> drafts;

    // 0: normal mode, 1: edit (multi-select) mode
    private int editMode = 0;
    /**
     * Assigned when the options menu is inflated; toggleEditMode retitles it between the edit and
     * cancel labels.
     */
    private MenuItem editMenuItem;
    private RelativeLayout editContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_draft_activity);
        setTitle(R.string.mine_draft);

        // draftListView is only assigned inside initViews, so this call must come before
        // setAdapter below; the listeners it installs read draftAdapter only when an event fires,
        // after it has been set.
        initViews();

        // This list object is given to the adapter, so later in-place removals here change what
        // the adapter shows.
        drafts = ArticlePublisher.getInstance().loadRecentDrafts();
        draftAdapter = new DraftListAdapter(this, drafts);

        draftListView.setAdapter(draftAdapter);
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "草稿界面", "进入草稿界面");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "草稿界面", "退出草稿界面");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_edit_menu, menu);
        editMenuItem = menu.findItem(R.id.action_menu_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is consumed here; any other item, such as the home button, goes to
        // the superclass, whose return value is passed on.
        boolean handled = true;
        if (item.getItemId() == R.id.action_menu_edit) {
            toggleEditMode();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void toggleEditMode() {
        // Starting from 0, one call gives 1, shows the edit bar and sets the cancel title; a
        // second call returns to 0, hides the bar and restores the edit title.
        editMode = (editMode == 0) ? 1 : 0;
        editContainer.setVisibility(editMode == 0 ? View.GONE : View.VISIBLE);
        editMenuItem.setTitle(editMode == 0 ? R.string.btn_edit_text : R.string.btn_cancel_text);
        draftAdapter.setMode(editMode);
    }

    private void initViews() {
        View emptyView = findViewCast(R.id.mine_draft_empty_view);
        draftListView = (ListView)findViewById(R.id.mine_draft_list);
        // The ListView swaps in this view whenever the adapter has no rows.
        draftListView.setEmptyView(emptyView);

        draftListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                 // The dialog offers a single delete option, so the chosen index is not checked;
                 // position is captured when the long press happens.
                 showListDialog(-1, ListSelectorDialog.OptionItemData.createList(new int[]{R.string.btn_delete_text}), new DialogCallback.ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogInterface dialog, Object item, int index) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "草稿界面", "点击删除草稿");
                        if (drafts != null && !drafts.isEmpty()) {
                            // The row leaves the in-memory list only if the store reports the
                            // removal succeeded, but the adapter is refreshed in either case.
                            if (ArticlePublisher.getInstance().removeDraft(drafts.get(position).getId())) {
                                drafts.remove(position);
                            }
                            draftAdapter.notifyDataSetChanged();
                        }
                     }
                 });
                return true;
            }
        });
        draftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap marks or unmarks the row instead of opening it.
                if (editMode == 1) {
                    draftAdapter.toggleSelection(position);
                } else {
                    AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "草稿界面", "点击草稿条目");
                    openDraft(position);
                }

           }
        });

        editContainer = (RelativeLayout)findViewById(R.id.mine_draft_edit_container);
        // editMode is 0 when the activity is created, so the edit bar starts hidden.
        editContainer.setVisibility(editMode == 0 ? View.GONE : View.VISIBLE);
        ((CheckBox)editContainer.findViewById(R.id.mine_draft_select_all_btn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box selects every row, unchecking clears every selection.
                if (isChecked) {
                    draftAdapter.selectAll();
                } else {
                    draftAdapter.clearSelection();
                }
            }
        });
        editContainer.findViewById(R.id.mine_draft_delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 showConfirm(R.string.common_tip, R.string.article_delete_draft_confirm_msg,
                        new DialogCallback.ButtonListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, Object item) {
                                // The selection is read when the user confirms, not when the
                                // delete button was pressed.
                                deleteDrafts(draftAdapter.getSelectedArticles());
                            }

                            @Override
                            public void onNeutralClick(DialogInterface dialog, Object item) {
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, Object item) {
                            }
                        });
            }
        });
    }

    private void deleteDrafts(List<Article> articles) {
        // Removal runs on the io scheduler and the result is delivered on the main thread before
        // views are touched. The map returns null, so onNext always receives null. refreshDrafts
        // ignores its argument and reloads from the store instead.
        Observable.just(articles).map(new Func1(){

            @Override
            public Object call(Object o) {
               return removeDrafts((List<Article>)o);
            }

            public List<Article> removeDrafts(List<Article> articles) {
                ArticlePublisher.getInstance().removeDrafts(articles);
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new IgnoreErrorSubscriber() {
            @Override
            public void onNext(Object o) {
                refreshDrafts((List<Article>)o);
            }

            public void refreshDrafts(List<Article> articles) {
                // The delete button sits in the edit bar, which is visible only in edit mode, so
                // this toggle returns the screen to normal mode.
                toggleEditMode();

                // The list is reloaded from the store rather than pruned, and the field now points
                // at the new list the adapter receives.
                drafts = ArticlePublisher.getInstance().loadRecentDrafts();
                draftAdapter.setArticles(drafts);
            }
        });
    }

    private void openDraft(int position) {
        Article article = drafts.get(position);
        Intent intent = new Intent(this, CollocationEditorActivity.class);
        // The same extra key is read back in onActivityResult to pick up the edited article.
        intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY", (Parcelable) article);
        // The row position doubles as request code, e.g. tapping the third row starts the editor
        // with 2.
        startActivityForResult(intent, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 means the editor was cancelled; a request code outside the list, e.g.
        // 5 when there are five drafts, is ignored.
        if (resultCode == 0 || requestCode < 0 || requestCode >= drafts.size()) {
            return;
        }
        // No result data removes the row; data carrying an article replaces the row at the same
        // index; data without an article leaves the list unchanged.
        if (data == null) {
            drafts.remove(requestCode);
            draftAdapter.notifyDataSetChanged();
        } else {
            Article article = data.getParcelableExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY");
            if (article != null) {
                drafts.remove(requestCode);
                drafts.add(requestCode, article);
                draftAdapter.notifyDataSetChanged();
            }
        }
    }
}
