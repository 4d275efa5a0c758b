/*
 * Looks up products by sku and answers with a list of ProductSummary.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 根据货号搜索商品信息
 */
public class ProductSearchRequest extends AppBaseRequest<ApiResponse<List<CollocationMarker.ProductSummary>>> {

    private String sku;

    public ProductSearchRequest(String sku) {
        this.sku = sku;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        // The endpoint depends on the session and is chosen when the segments are collected:
        // product/search when SessionManager has a user, productpub/search otherwise.
        segments.enqueue(PathSegment.of(
                SessionManager.getInstance().hasUser() ? "product" : "productpub", "search"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        // The sku is URL-encoded before it is put in the map.
        params.put("sku", StringUtils.urlEncode(sku));
    }
}
