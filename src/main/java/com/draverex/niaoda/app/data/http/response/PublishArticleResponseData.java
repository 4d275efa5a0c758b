/*
 * Holds the reply to publishing a post: the new post id, read from "id" and exposed through
 * getPostId, plus a social token; toString prints both values.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;

public class PublishArticleResponseData {
    @SerializedName("id")
    private long id;

    @SerializedName("social_token")
    private String socialToken;

    public  PublishArticleResponseData() {};

    public long getPostId() {
        return this.id;
    }
    public String getSocialToken() {
        return socialToken;
    }

    @Override
    public String toString() {
        return "PublishArticleResponseData{"
                + "postId=" + id
                + ",sociaToken=" + socialToken
                + "}";
    }
}
