/*
 * Publishes a new post or updates an existing one, and postId decides both the method code and the
 * path.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.PublishArticleResponseData;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * Article
 * 发布或更新帖子
 */
public class ArticlePublishRequest extends AppBaseRequest<ApiResponse<PublishArticleResponseData>> {

    private Article article;
    private long postId;

    public ArticlePublishRequest(Article article, long postId) {
        this.article = article;
        this.postId = postId;
    }

    @Override
    protected int getMethod() {
        // A positive postId counts as an update and returns 1; zero or a negative id returns 2.
        return postId > 0 ? 1 : 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        // For example, postId 42 gives the segment post/42, while postId 0 passes null as the
        // second part.
        segments.enqueue(PathSegment.of("post", postId > 0 ? Long.toString(postId) : null));
    }

    @Override
    protected Object getBody() {
        return article;
    }
}
