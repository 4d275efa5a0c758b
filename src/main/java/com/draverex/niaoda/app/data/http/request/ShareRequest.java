/*
 * Records a share of a post at post/share with method code 1 and answers with PointResponseData.
 * The body is a hand-built form string of the key and the id.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.PointResponseData;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 分享
 */
public class ShareRequest extends AppBaseRequest<ApiResponse<PointResponseData>> {

    private String key;
    private long id;

    public ShareRequest(String key, long id) {
        this.key = key;
        this.id = id;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("post", "share"));
    }

    /**
     * The key goes through StringUtils.nullToEmpty before it is URL-encoded. The id is appended as a
     * plain number, e.g. id 7 adds "&id=7".
     */
    @Override
    protected Object getBody() {
        String body = null;
        try {
            // For key "a b" and id 7 the body is "k=a+b&id=7".
            body = "k=" + URLEncoder.encode(StringUtils.nullToEmpty(key), "UTF-8") + "&id=" + id;
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset the trace is printed and null is returned.
            e.printStackTrace();
        }
        return body;
    }
}
