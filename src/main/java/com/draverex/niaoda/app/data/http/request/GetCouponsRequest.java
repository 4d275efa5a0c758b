/*
 * Fetches coupons from the coupon, latest path segment, passes the session's member code as a
 * query parameter, and expects an ApiResponse holding a list of Category.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.Category;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;
import java.util.Map;

public class GetCouponsRequest extends AppBaseRequest<ApiResponse<List<Category>>> {

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("coupon", "latest"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        // The member code is read from SessionManager when parameters are collected, not at
        // construction, so it reflects the session at that moment.
        params.put("member_code", SessionManager.getInstance().getMemberCode());
    }

}
