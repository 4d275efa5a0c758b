/*
 * Fetches stats for several posts at once at post/social_info. The social tokens of the given
 * ArticleStats are joined with commas into one social_tokens query parameter.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.ArticleStats;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;
import java.util.Map;

/**
 * 根据帖子的社交token批量获取帖子的社交信息
 */
public class SocialInfoRequest extends AppBaseRequest<ApiResponse<Map<String, ArticleStats>>> {

    List<ArticleStats> tokens;

    public SocialInfoRequest(List<ArticleStats> tokens) {
        this.tokens = tokens;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("post", "social_info"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        params.put("social_tokens", createPathSegments());
    }

    private String createPathSegments() {
        StringBuilder sb = new StringBuilder();
        // A null list yields the empty string, and so does an empty one.
        if (tokens == null) {
            return sb.toString();
        }
        for (ArticleStats token : tokens) {
            // StringBuilder would append a null token as the text "null".
            sb.append(token.getSocialToken()).append(",");
        }
        if (sb.length() > 0) {
            // Drops the trailing comma, so tokens "a" and "b" give "a,b," and then "a,b".
            sb.replace(sb.length() -1, sb.length(), "");
        }
        return sb.toString();
    }
}
