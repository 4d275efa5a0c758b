/*
 * Searches timeline posts by keyword, sending q, page and num as query parameters to
 * timeline/search.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 搜索日志
 */
public class TimelineSearchRequest extends AppBaseRequest<ApiResponse<List<TimelineRaw>>> {

    String keyword;
    private int page;

    public TimelineSearchRequest(String keyword, int page) {
        this.keyword = keyword;
        this.page =  page;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("timeline", "search"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        try {
            // keyword must be non-null, since URLEncoder.encode throws NullPointerException on
            // null; "a b" gives q=a+b.
            params.put("q", URLEncoder.encode(keyword, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset it logs and falls back to the raw keyword, so q is still
            // sent.
            Logger.info("Error encode keyword:" + keyword);
            params.put("q", keyword);
        }
        params.put("page", "" + page);
        // num is fixed at 20 for every page, so page 3 sends page=3 with num=20.
        params.put("num", "20");
    }
}
