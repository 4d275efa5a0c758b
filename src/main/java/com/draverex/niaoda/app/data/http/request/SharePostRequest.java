/*
 * Shares a URL by sending it as the url form field with method code 1 to the post, share path
 * segment, and reads the JSON reply into CollocationSharePostData.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.CollocationSharePostData;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.RequestBodyType;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

public class SharePostRequest extends AppBaseRequest<ApiResponse<CollocationSharePostData>> {

    /**
     * Set once in the constructor and returned unchanged by getBody.
     */
    private SharePostRequestData data;

    public SharePostRequest(String url) {
        this.data = new SharePostRequestData(url);
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("post", "share"));
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected Object getBody() {
        return this.data;
    }

    /**
     * Switches the response body type to Json, as ConfigRequest does; the other requests here keep
     * the inherited type.
     */
    @Override
    protected RequestBodyType getResponseBodyType() {
        return RequestBodyType.Json;
    }

    private static class SharePostRequestData {
        @FormKey("url")
        String url;

        public SharePostRequestData(String url) {
            this.url = url;
        }
    }

}
