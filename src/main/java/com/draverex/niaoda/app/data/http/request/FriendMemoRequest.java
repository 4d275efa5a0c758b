/*
 * Sets a memo label on a friend: the constructor fills a FriendMemoForm, and getBody returns it
 * for friend/memo with method code 1.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * 好友备注
 */
public class FriendMemoRequest extends AppBaseRequest<ApiObjectResponse> {

    /**
     * The form is created with the request and is its only state; each getBody call returns this
     * same instance.
     */
    private FriendMemoForm form = new FriendMemoForm();

    public FriendMemoRequest(String fid, String label) {
        form.fid = fid;
        form.label = label;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("friend", "memo"));
    }

    @Override
    protected Object getBody() {
        return form;
    }

    /**
     * The FormKey tags on the public fields give the body keys fid and label.
     */
    public static class FriendMemoForm {
        @FormKey("fid")
        public String fid;

        @FormKey("label")
        public String label;
    }
}
