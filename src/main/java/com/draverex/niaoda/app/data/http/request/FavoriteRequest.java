/*
 * Adds a favorite with method code 2 on the favorite path segment, sending a fixed type=2 pair
 * followed by the key.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

public class FavoriteRequest extends AppBaseRequest<ApiObjectResponse> {

    private String key;

    public FavoriteRequest(String key) {
        this.key = key;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("favorite", null));
    }

    @Override
    protected Object getBody() {
        // The key is appended without URL encoding, so the key abc gives type=2&k=abc, and a null
        // key gives k=null.
        return "type=2" + "&k=" + key;
    }
}
