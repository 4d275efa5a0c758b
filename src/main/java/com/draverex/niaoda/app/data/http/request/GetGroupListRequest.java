/*
 * Lists groups from the group, list path segment, keeping the inherited method and adding no
 * parameters, and reads the reply as an ApiResponse holding a list of Group.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;

public class GetGroupListRequest extends AppBaseRequest<ApiResponse<List<Group>>> {

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("group", "list"));
    }
}
