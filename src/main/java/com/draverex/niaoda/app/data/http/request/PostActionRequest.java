/*
 * Acts on one post by id with method code 3, with the id as the second part of the post path
 * segment; the reply is a plain ApiObjectResponse.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * query fields: N/A
 * body fields: N/A
 * path fields: post_id
 */
public class PostActionRequest extends AppBaseRequest<ApiObjectResponse> {

    /**
     * Turned into decimal text when the path is collected, so 77 gives "77".
     */
    private long postId;

    public PostActionRequest(long postId) {
        this.postId = postId;
    }

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("post", postId + ""));
    }
}
