/*
 * Search screen built from a clearable text field, a back button and a result list inside a
 * CanRefreshLayout. Typing non-empty text shows the list, attaches the adapter, resets paging to
 * page 0 and reports onQueryChanged. The keyboard search action also resets paging and reports
 * onSearch. Each load-more request asks the SearchViewListener for the current page. The caller
 * must answer with onLoadComplete, which advances the page and stops further loading once fewer
 * than 20 results arrive. The caller fills the adapter; this view only attaches it and passes
 * clicked items to the SearchItemClickListener.
 */
package com.draverex.niaoda.app.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.TimelineSearchAdapter;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.ClearableEditText;
import com.draverex.niaoda.common.widget.pullrefreshlayout.CanRefreshLayout;

/**
 * Search box with a paged result list. CanRefreshLayout asks for the next page through onLoadMore().
 */
public class SearchView extends LinearLayout implements View.OnClickListener, CanRefreshLayout.LoadMoreListener {

  private ClearableEditText searchInput;
  private TextView backButton;
  private ListView resultList;
  private CanRefreshLayout refreshLayout;

  private TimelineSearchAdapter adapter;
  private SearchViewListener listener;
  private SearchItemClickListener itemClickListener;
  /**
   * Kept so the back button can cast it to an Activity; the view must be inflated with an Activity
   * context.
   */
  private Context context;

  private boolean hasMore = true;
  /**
   * Index of the page the next load-more will request; starts at 0 and is reset by each new query.
   */
  private int page = 0;

  public SearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.search_layout, this);
    initViews();
  }

  public void setSearchViewListener(SearchViewListener listener) {
    this.listener = listener;
  }

  private void initViews() {
    searchInput = (ClearableEditText) findViewById(R.id.search_et_input);
    backButton = (TextView) findViewById(R.id.search_btn_back);
    resultList = (ListView) findViewById(R.id.can_content_view);
    resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter field by list position, so setSearchAdapter must be
        // called before results can be clicked.
        Object item = adapter.getItem(position);
        if (itemClickListener != null) {
          itemClickListener.onItemSelected(item, position, id);
        }
      }
    });

    View emptyView = findViewById(R.id.search_empty_view);
    resultList.setEmptyView(emptyView);
    backButton.setOnClickListener(this);
    searchInput.addTextChangedListener(new SearchTextWatcher());
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action triggers a search, yet the method returns true for every action,
        // so all editor actions are consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          if (listener != null) {
            listener.onSearch(searchInput.getText().toString());
          }
          // refreshLayout is assigned further down, but this listener only runs after
          // construction, when it is set.
          refreshLayout.setLoadMoreEnabled(true);
          hasMore = true;
          page = 0;
        }
        return true;
      }
    });

    refreshLayout = (CanRefreshLayout) findViewById(R.id.search_refresh_layout);
    refreshLayout.setLoadMoreEnabled(true);
    refreshLayout.setRefreshEnabled(false);
    refreshLayout.setOnLoadMoreListener(this);

    // setEmptyView shows the empty view at once because there is no adapter yet, so it is hidden
    // here until an adapter exists.
    emptyView.setVisibility(View.GONE);
  }

  public void setOnItemClickListener(SearchItemClickListener l) {
    this.itemClickListener = l;
  }

  public void setSearchAdapter(TimelineSearchAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onLoadMore() {
    // page only advances in onLoadComplete, so if the caller never calls it, the same page is
    // requested again.
    if (hasMore && listener != null) {
      listener.loadPage(searchInput.getText().toString(), page);
    }
  }

  /**
   * Must be called once per load to close the loading indicator. Example: page 0 returns 20
   * results, so page becomes 1 and loading stays on; page 1 returns 7, so loading is disabled and
   * page becomes 2.
   */
  public void onLoadComplete(int resultCount) {
    refreshLayout.finishLoadMore();
    if (resultCount < 20) {
      hasMore = false;
      refreshLayout.setLoadMoreEnabled(false);
    }
    page++;
  }

  @Override
  public void onClick(View v) {
    // Only the back button is handled; it finishes the hosting Activity.
    switch (v.getId()) {
      case R.id.search_btn_back:
        ((Activity) context).finish();
        break;
    }
  }

  private class SearchTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Clearing the text only hides the list; paging is left as it was and the listener is not
      // told.
      if (!StringUtils.isEmpty(s.toString())) {
        resultList.setVisibility(View.VISIBLE);
        // The adapter is attached on the first non-empty query and not set again while it is
        // already the list's adapter.
        if (adapter != null && resultList.getAdapter() != adapter) {
          resultList.setAdapter(adapter);
        }

        refreshLayout.setLoadMoreEnabled(true);
        hasMore = true;
        page = 0;
        if (listener != null) {
          listener.onQueryChanged(s.toString());
        }
      } else {
        resultList.setVisibility(View.GONE);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }

  public interface SearchViewListener {
    void onQueryChanged(String q);

    void loadPage(String q, int page);

    void onSearch(String q);
  }

  public interface SearchItemClickListener {
    void onItemSelected(Object item, int position, long id);
  }
}
