/*
 * Likes a post by sending the key to post/like with method code 2.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * 点赞
 */
public class LikeRequest extends AppBaseRequest<ApiObjectResponse> {

    private String key;

    public LikeRequest(String key) {
        this.key = key;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("post", "like"));
    }

    @Override
    protected Object getBody() {
        // The body is "k=" followed by the key as given, so key "abc" gives "k=abc", and a null
        // key gives "k=null".
        return "k=" + key;
    }
}
