/*
 * Shows two tag lists for a collocation search screen: past searches read from the database and
 * hot keywords taken from the app's system config. restoreState binds the views and adapters once,
 * while onResume reloads the history on each return, reading it on an io thread and showing it on
 * the main thread. A tap on a tag in either list sends that tag's text to the parent fragment,
 * which must be a CollocationSearchFragment. Clearing the history asks for confirmation first.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.adapter.TextTagAdapter;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.data.database.dao.SearchHistoryDao;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.data.model.Note;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.tagflowlayout.TagFlowLayout;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchHistoryFragment extends BaseFragment {

    private TagFlowLayout historyLayout;
    private TagFlowLayout hotSearchLayout;
    private TextView clearButton;
    private TextView historyTitleView;

    private CollocationSearchAdapter historyAdapter;
    private HotSearchAdapter hotSearchAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.search_fragment;
    }

    @Override
    protected void restoreState(Bundle savedState) {

        historyLayout = (TagFlowLayout) findViewById(R.id.search_history_layout);
        hotSearchLayout = (TagFlowLayout) findViewById(R.id.search_hot_search_layout);

        clearButton = (TextView) findViewById(R.id.search_history_title);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory();
            }
        });
        // Uses the same view id as clearButton, so both fields refer to one view, and hiding the
        // history title also hides the clear control.
        historyTitleView = (TextView) findViewById(R.id.search_history_title);

        historyAdapter = new CollocationSearchAdapter(getContext());
        hotSearchAdapter = new HotSearchAdapter(getContext());

        // Hot keywords come from the cached system config; when it is null the adapter keeps a
        // null list and shows zero tags.
        Greetings greetings = ((NDApplication) NDApplication.getInstance()).getSystemConfig();
        if (greetings != null) {
            hotSearchAdapter.setData(greetings.getKeywords());
        }

        historyLayout.setAdapter(historyAdapter);
        hotSearchLayout.setAdapter(hotSearchAdapter);
        // One listener serves both layouts; it finds the tapped layout's adapter, so history and
        // hot tags are handled alike.
        historyLayout.setOnTagClickListener(onTagClickListener);
        hotSearchLayout.setOnTagClickListener(onTagClickListener);
        loadHotSearch();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes searches done on the parent screen show up when the user
        // comes back.
        loadSearchHistory();
    }

    private void clearSearchHistory() {
        showConfirm(
                R.string.common_tip, R.string.delete_search_history_prompt,
                new DialogCallback.ButtonListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, Object tag) {
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, Object tag) {
                        // Only the positive button clears anything. The database is emptied first,
                        // then the adapter gets null so its count drops to 0, and the section is
                        // hidden.
                        SearchHistoryDao.getInstance().clear();
                        historyAdapter.setData(null);
                        setHistoryVisible(true);
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, Object tag) {
                    }
                }
        );
    }

    private void loadSearchHistory() {
        // Loads the history on the io thread and shows it on the main thread
        Observable.just(1)
                .map(new Func1<Integer, List<Note>>() {
                    @Override
                    public List<Note> call(Integer integer) {
                        // Only entries stored under the "collocation" key are read, so history
                        // kept under other keys never appears here.
                        List<Note> notes = SearchHistoryDao.getInstance().getSearchHistory("collocation");
                        return notes;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new IgnoreErrorSubscriber<List<Note>>() {
                    @Override
                    public void onNext(List<Note> notes) {
                        showHistory(notes);
                    }
                    public void showHistory(List<Note> notes) {
                        // A null or empty list hides the section without touching the adapter, so
                        // any old tags stay in it while hidden.
                        if (AppUtil.isEmpty(notes)) {
                            setHistoryVisible(true);
                        } else {
                            setHistoryVisible(false);
                            historyAdapter.setData(notes);
                        }
                    }
                });
    }

    private void loadHotSearch() {

    }

    /**
     * Passing true hides both the title and the history layout (GONE), and false shows them;
     * callers pass true for an empty history.
     */
    private void setHistoryVisible(boolean visible) {
        historyTitleView.setVisibility(visible? View.GONE: View.VISIBLE);
        historyLayout.setVisibility(visible? View.GONE: View.VISIBLE);
    }

    /**
     * Keeps the hot keywords as plain strings; a null list reports zero items, and setData calls
     * notifyDataChanged so the layout redraws.
     */
    private static class HotSearchAdapter extends TextTagAdapter {

        private List<String> keywords;

        public HotSearchAdapter(Context context) {
            super(context);
        }

        public void setData(List<String> keywords) {
            this.keywords = keywords;
            notifyDataChanged();
        }

        @Override
        public int getItemCount() {
            return keywords == null ? 0 : keywords.size();
        }

        public String getItem(int position) {
            return keywords == null ? null : keywords.get(position);
        }

        @Override
        public String getItemText(int position) {
            return getItem(position);
        }
    }


    /**
     * Shows each stored search Note by its title; a null list reports zero items and a null note
     * yields null text.
     */
    private static class CollocationSearchAdapter extends TextTagAdapter {

        private List<Note> notes;

        public CollocationSearchAdapter(Context context) {
            super(context);
        }

        public void setData(List<Note> notes) {
            this.notes = notes;
            notifyDataChanged();
        }

        @Override
        public int getItemCount() {
            return notes == null ? 0 : notes.size();
        }

        public Note getItem(int position) {
            return notes == null ? null : notes.get(position);
        }

        @Override
        public String getItemText(int position) {
            Note note = getItem(position);
            return note == null ? null : note.title;
        }
    }


    private TagFlowLayout.OnTagClickListener onTagClickListener = new TagFlowLayout.OnTagClickListener() {
        @Override
        public void onTagClick(TagFlowLayout schoolParent, View view, int position) {
            TextTagAdapter tagAdapter = (TextTagAdapter) schoolParent.getAdapter();
            if (tagAdapter != null) {
                // The cast requires this fragment to be a child of CollocationSearchFragment; any
                // other parent fragment fails the cast.
                CollocationSearchFragment collocationSearchFragment = (CollocationSearchFragment) getParentFragment();
                collocationSearchFragment.performSearch(tagAdapter.getItemText(position));
            }
        }
    };
}
