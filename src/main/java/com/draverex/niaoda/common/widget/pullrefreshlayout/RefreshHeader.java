/*
 * Callbacks that CanRefreshLayout makes to a header or footer view as it is pulled, loads and
 * returns to rest.
 */
package com.draverex.niaoda.common.widget.pullrefreshlayout;

/**
 * A header or footer view of {@link CanRefreshLayout}; it is told how far it is pulled and when
 * it starts and stops loading.
 */
public interface RefreshHeader {

    /**
     * A pull has begun.
     */
    void onStart();

    /**
     * @param percentage pulled distance over the view's height; 1.0 or more means a release
     *                   starts loading.
     */
    void onPull(float percentage);

    void onRefreshing();

    void onComplete();

    /**
     * Back at rest, hidden.
     */
    void reset();

    /**
     * CanRefreshLayout calls this once after inflation: true for the header, false for the footer.
     */
    void setIsHeaderOrFooter(boolean isHeader);
}
