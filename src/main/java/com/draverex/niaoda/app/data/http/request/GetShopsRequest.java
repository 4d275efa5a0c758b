/*
 * Looks up shops for a point, sending its longitude and latitude as lng and lat query parameters
 * on the shop, list path segment.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.Shop;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;
import java.util.Map;

public class GetShopsRequest extends AppBaseRequest<ApiResponse<List<Shop>>> {

    private double latitude;
    private double longitude;

    /**
     * Arguments come longitude first, then latitude, the reverse of the field order. Swapping them
     * at a call site swaps lng and lat in the query.
     */
    public GetShopsRequest(double lng, double lat) {
        this.latitude = lat;
        this.longitude = lng;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("shop", "list"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        // The text comes from Double.toString, so 121.47 gives "121.47".
        params.put("lng", longitude + "");
        params.put("lat", latitude + "");
    }
}
