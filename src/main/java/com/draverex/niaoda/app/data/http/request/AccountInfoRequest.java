/*
 * Builds a request on the account path segment with no second part, always adding the query pair
 * nm=1, and reads the reply as an ApiResponse wrapping a UserEntity.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.Map;

public class AccountInfoRequest extends AppBaseRequest<ApiResponse<UserEntity>> {

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("account", null));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        params.put("nm", "1");
    }
}
