/*
 * Fetches timeline posts from the path timeline with a null second part. It takes no parameters
 * and inherits method, body and query handling from AppBaseRequest.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;

/**
 * 日志帖子
 */
public class TimelineListRequest extends AppBaseRequest<ApiResponse<List<TimelineRaw>>> {

    public TimelineListRequest() {

    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("timeline", null));
    }
}
