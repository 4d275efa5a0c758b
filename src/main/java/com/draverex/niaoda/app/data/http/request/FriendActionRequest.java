/*
 * Sends a friend action named by the caller as the second path segment under friend, so action "x"
 * gives friend/x; getMethod and getBody are not overridden, so AppBaseRequest's versions apply.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * friend request => action given as path segment
 */
public class FriendActionRequest extends AppBaseRequest<ApiResponse<ContactsEntity>> {

    private String action;

    public FriendActionRequest(String action) {
        this.action = action;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("friend", action));
    }
}
