/*
 * Lists system messages at Message/list, sending lastId and an optional type as query parameters.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.SystemMessage;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 *  系统消息列表
 */
public class SystemMessageListRequest extends AppBaseRequest<ApiResponse<List<SystemMessage>>> {

    private long lastId;
    private String type;

    public SystemMessageListRequest(String type, long lastId) {
        this.type = type;
        this.lastId = lastId;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("Message", "list"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        // last_id is always sent, so lastId 0 gives last_id=0.
        params.put("last_id", Long.toString(lastId));
        // type is added only when StringUtils.isEmpty reports it non-empty, and it is put in as
        // given.
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
    }
}
