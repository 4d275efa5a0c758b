/*
 * Acts on one member of a group at group/user with method code 3, sending both ids as query
 * parameters; getBody is not overridden.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.Map;

/**
 *  群管理 => 圈友
 */
public class GroupUserRequest extends AppBaseRequest<ApiObjectResponse> {

    private long userId;
    private long groupId;

    /**
     * The constructor takes groupId first and userId second, the reverse of the field order.
     */
    public GroupUserRequest(long groupId, long userId) {
        this.userId = userId;
        this.groupId = groupId;
    }

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("group", "user"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        // Ids are written as decimal strings, so groupId 9 gives group_id=9.
        params.put("group_id", "" + groupId);
        params.put("user_id", "" + userId);
    }
}
