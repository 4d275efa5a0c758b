/*
 * Acts on one group by id with method code 3. It shares the group path with GetGroupDetailRequest,
 * which differs only in keeping the inherited method and expecting a Group back.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

public class GroupActionRequest extends AppBaseRequest<ApiObjectResponse> {

    private long groupId;

    public GroupActionRequest(long groupId) {
        this.groupId = groupId;
    }

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("group", groupId + ""));
    }

}
