/*
 * Article search screen. The SearchView hands a new query to onSearch for page 0 and a later page
 * to loadPage, and both call loadSearchResults. The repository result fills TimelineSearchAdapter
 * and tells the view how many items arrived. Tapping a result opens that timeline post. Entering,
 * leaving, searching and tapping each post a notification on the second tab.
 */
package com.draverex.niaoda.app.ui.family;

import android.os.Bundle;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.TimelineSearchAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.core.timeline.TimelineRepository;
import com.draverex.niaoda.app.data.model.BaseTimeLine;
import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.app.ui.view.SearchView;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.http.ApiResponse;

import java.util.List;

/**
 * 文章搜索页面
 */
public class TimelineSearchActivity extends SwipeBackActivity implements SearchView.SearchViewListener {
    SearchView searchView;
    TimelineSearchAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_search_activity);
        setupSearchView();
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "文章搜索界面","进入文章搜索界面");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "文章搜索界面","退出文章搜索界面");
    }
    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    private void setupSearchView() {
        searchAdapter = new TimelineSearchAdapter(this);
        searchView = (SearchView) findViewById(R.id.main_search_layout);
        searchView.setSearchViewListener(this);
        searchView.setSearchAdapter(searchAdapter);
        searchView.setOnItemClickListener(new SearchView.SearchItemClickListener() {
            @Override
            public void onItemSelected(Object targetObject, int position, long id) {
                // Only non-null items are opened. Each one is cast to BaseTimeLine, so the adapter
                // must supply objects of that type.
                if (targetObject != null) {
                    AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "文章搜索界面","点击取消按钮");
                    BaseTimeLine baseTimeline = (BaseTimeLine) targetObject;
                    ArticlePublisher.getInstance().openTimelinePost(TimelineSearchActivity.this, baseTimeline, 1);
                }
            }
        });
    }

    /**
     * Fetches one page of matches for the query, where page 0 means a fresh search.
     */
    private void loadSearchResults(final String query, final int page) {
        TimelineRepository.getInstance().searchTimelines(query, page).subscribe(new BaseActivity.HttpCallback<List<TimelineRaw>>() {
            @Override
            protected void onSuccess(List<TimelineRaw> timelines) {
                // The second argument is true only on page 0, so a new search replaces the list
                // and later pages add to it.
                searchAdapter.updateTimelines(timelines, page == 0);
                searchView.onLoadComplete(timelines.size());
                // A page with fewer than 20 items after the first means there are no more results.
                // For example, page 2 with 12 items shows the no-more toast, but a short page 0
                // shows nothing.
                if (timelines.size() < 20 && page > 0) {
                    showToastRes(R.string.pull_refresh_no_more_item);
                }
            }

            @Override
            protected void onFailure(ApiResponse<List<TimelineRaw>> apiResponse) {
                // On failure no data is passed, with the same replace flag, and the view is given
                // a count of 0 for its load.
                searchAdapter.updateTimelines(null, page == 0);
                searchView.onLoadComplete(0);
            }
        });
    }


    @Override
    public void onQueryChanged(String s) {

    }

    @Override
    public void onSearch(String query) {
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "文章搜索界面","搜索文章");
        applyViewHelper(searchView);
        loadSearchResults(query, 0);
    }

    @Override
    public void loadPage(String s, int page) {
        loadSearchResults(s, page);
    }
}
