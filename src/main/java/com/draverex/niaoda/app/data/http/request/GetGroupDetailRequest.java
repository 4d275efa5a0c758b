/*
 * Loads one group's detail by placing the group id in the second part of the group path segment;
 * the reply is an ApiResponse of Group.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

public class GetGroupDetailRequest extends AppBaseRequest<ApiResponse<Group>> {

    private long groupId;

    public GetGroupDetailRequest(long groupId) {
        this.groupId = groupId;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        // The long id becomes decimal text, so 55 gives "55".
        pathSegments.enqueue(PathSegment.of("group", groupId + ""));
    }
}
