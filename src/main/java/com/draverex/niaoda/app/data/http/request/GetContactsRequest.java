/*
 * Requests the friend list from the friend, list path segment, keeping the inherited method and
 * adding no parameters, and reads the reply as an ApiResponse of GetContactsResponseData.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.GetContactsResponseData;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

public class GetContactsRequest extends AppBaseRequest<ApiResponse<GetContactsResponseData>> {

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("friend", "list"));
    }
}
