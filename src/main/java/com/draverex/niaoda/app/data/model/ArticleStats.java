/*
 * Carries per-article social counters and the current user's like and favorite flags, which Gson
 * fills from snake_case JSON keys. Only the counts and flags have setters, so those can be changed
 * locally while the image URL and social token stay as deserialized.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

public class ArticleStats {
    @SerializedName("num_like")
    private int likeCount;

    @SerializedName("image")
    private String imageUrl;

    @SerializedName("social_token")
    private String socialToken;

    @SerializedName("num_favorite")
    private int favoriteCount;

    @SerializedName("is_liked")
    private boolean liked;

    @SerializedName("is_favorited")
    private boolean favorited;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSocialToken() {
        return socialToken;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * No bounds check is made: any int, negative included, is stored as given.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }
}
