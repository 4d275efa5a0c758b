/*
 * Acts on one friend with method code 3. The friend id is placed in the second part of the friend
 * path segment, and no body or query parameters are sent.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

public class FriendActionRequest2 extends AppBaseRequest<ApiObjectResponse> {

    private long friendId;

    public FriendActionRequest2(long friendId) {
        this.friendId = friendId;
    }

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        // The long id becomes decimal text, so 1024 gives "1024".
        pathSegments.enqueue(PathSegment.of("friend", friendId + ""));
    }
}
