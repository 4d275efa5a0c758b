package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.Map;

public class FriendSearchRequest extends AppBaseRequest<ApiResponse<ContactsEntity>> {

    private String mobile;

    public FriendSearchRequest(String mobile) {
        this.mobile = mobile;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("friend", "search"));
    }

    /**
     * The value is a nickname or a mobile number, so it is URL-encoded here, as ApiRequest appends
     * values as given.
     */
    @Override
    protected void addQueryParams(Map<String, String> params) {
        params.put("mobile", StringUtils.urlEncode(mobile));
    }

}
