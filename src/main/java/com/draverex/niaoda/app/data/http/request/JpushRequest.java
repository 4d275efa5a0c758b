/*
 * Sends method code 3 to the jpush path segment with no body, while RegisterPushRequest uses code
 * 2 on the same path with a register_id body.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

public class JpushRequest extends AppBaseRequest<ApiObjectResponse> {

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("jpush", null));
    }
}
