/*
 * Acts on one favorite by id with method code 3, the same code the friend, group, post and jpush
 * requests here use. No body or query is added, and the long id becomes decimal text in the path.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

public class FavoriteActionRequest extends AppBaseRequest<ApiObjectResponse> {

    private long favoriteId;

    public FavoriteActionRequest(long favoriteId) {
        this.favoriteId = favoriteId;
    }

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("favorite", favoriteId + ""));
    }
}
