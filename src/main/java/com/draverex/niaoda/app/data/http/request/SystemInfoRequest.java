/*
 * Fetches system information from the path info with a null second part and answers with
 * SystemInfoUpdateResponse. It inherits method, body and query handling from AppBaseRequest.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.SystemInfoUpdateResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * 系统信息更新
 */
public class SystemInfoRequest extends AppBaseRequest<ApiResponse<SystemInfoUpdateResponse>> {

    @Override
    protected void collectPathSegments(CircularQueue segments) {
        segments.enqueue(PathSegment.of("info", null));
    }
}
