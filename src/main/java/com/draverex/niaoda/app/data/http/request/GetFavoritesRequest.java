/*
 * Lists favorites from the favorite, list path segment, with no parameters or body, and reads the
 * reply as an ApiResponse holding a list of FavoriteEntity.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.FavoriteEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;

public class GetFavoritesRequest extends AppBaseRequest<ApiResponse<List<FavoriteEntity>>> {

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("favorite", "list"));
    }

}
