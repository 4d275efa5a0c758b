/*
 * Fetches the order list from order/list and answers with a list of Order. It takes no parameters
 * and inherits getMethod, getBody and query handling from AppBaseRequest.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.Order;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;

/**
 * 订单列表
 */
public class OrderListRequest extends AppBaseRequest<ApiResponse<List<Order>>> {

    public OrderListRequest() {
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("order", "list"));
    }
}
