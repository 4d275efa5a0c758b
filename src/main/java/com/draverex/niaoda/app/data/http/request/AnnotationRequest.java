/*
 * Builds the request that attaches an annotation to a post. The path is post/anno, getMethod
 * returns 1, and the body is an AnnotationForm whose fields carry the FormKey names tree_id,
 * post_id and anno.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.AnnotationEntity;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * 帖子批注
 */
public class AnnotationRequest extends AppBaseRequest<ApiObjectResponse> {

    private static class AnnotationForm {

        /**
         * The constructor never sets tree_id, so every request sends the value from this
         * initializer.
         */
        @FormKey("tree_id")
        long treeId = 13310L;

        @FormKey("post_id")
        long postId;

        @FormKey("anno")
        AnnotationEntity anno;

        AnnotationForm(long postId, AnnotationEntity anno) {
            this.postId = postId;
            this.anno = anno;
        }
    }

    private AnnotationForm form;

    public AnnotationRequest(long postId, AnnotationEntity anno) {
        // The form is built once here, and getBody returns that same object on each call.
        this.form = new AnnotationForm(postId, anno);
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("post", "anno"));
    }

    @Override
    protected Object getBody() {
        return form;
    }
}
