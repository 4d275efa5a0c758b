/*
 * Changes a tree's label with method code 1: the tree id becomes the second path segment and the
 * label goes into a URL-encoded body.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 修改树的标签
 */
public class TreeLabelRequest extends AppBaseRequest<ApiObjectResponse> {

    private long treeId;
    private String label;

    public TreeLabelRequest(long treeId, String label) {
        this.treeId = treeId;
        this.label = label;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        // For treeId 5 the segments are tree and "5".
        segments.enqueue(PathSegment.of("tree", "" + treeId));
    }

    @Override
    protected Object getBody() {
        String body = null;
        try {
            // For label "my tree" the body is "label=my+tree"; a null label makes
            // URLEncoder.encode throw NullPointerException.
            body = "label=" + URLEncoder.encode(label, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
