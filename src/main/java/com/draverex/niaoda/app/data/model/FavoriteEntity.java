/*
 * Gson model of one favourite, with plain getters and setters for every field and a nested record
 * for the author. Field names follow the JSON keys, except favoriteId and UserBean.authorId, which
 * both come from a key named "id".
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A favourite of the current user: type 1 is an article, any other type a post, opened by its
 * social token. user is the author of the favourite item.
 */
public class FavoriteEntity {
    /**
     * Mapped from "id", which is separate from the "relative_id" value below.
     */
    @SerializedName("id")
    private long favoriteId;
    /**
     * Compared only against 1: any other value, including the default 0 when the key is missing,
     * counts as a post.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("relative_id")
    private long relative_id;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("img")
    private String img;
    @SerializedName("token")
    private String token;
    /**
     * Kept as the raw string the server sends; no date parsing happens here.
     */
    @SerializedName("create_date")
    private String create_date;
    @SerializedName("user_id")
    private long user_id;
    /**
     * Null when the reply has no "user" object, because Gson leaves missing fields unset.
     */
    @SerializedName("user")
    private UserBean user;

    public long getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(long favoriteId) {
        this.favoriteId = favoriteId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getRelative_id() {
        return relative_id;
    }

    public void setRelative_id(long relative_id) {
        this.relative_id = relative_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * The author of a favourite item.
     */
    public static class UserBean {
        /**
         * Filled from the author object's "id" key.
         */
        @SerializedName("id")
        private long authorId;
        @SerializedName("display_name")
        private String display_name;
        @SerializedName("avatar")
        private String avatar;

        public void setAuthorId(long authorId) {
            this.authorId = authorId;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
