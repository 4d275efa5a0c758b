/*
 * Read-only share payload that Gson deserializes. It holds the title, image, body text and target
 * URL for a WeChat share, plus the sharing user's id, the post id and a social token. It has only
 * getters, so values stay as received. postId is an int while userId is a long.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

public class WechatShare {
    @SerializedName("wx_title")
    private String wxTitle;

    @SerializedName("wx_img")
    private String wxImage;

    @SerializedName("user_id")
    private long userId;

    @SerializedName("post_id")
    private int postId;

    @SerializedName("social_token")
    private String socialToken;

    @SerializedName("wx_content")
    private String wxContent;

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    public String getWxContent() {
        return wxContent;
    }

    public String getSocialToken() {
        return socialToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getWxImage() {
        return wxImage;
    }

    public int getPostId() {
        return postId;
    }

    public String getWxTitle() {
        return wxTitle;
    }
}
