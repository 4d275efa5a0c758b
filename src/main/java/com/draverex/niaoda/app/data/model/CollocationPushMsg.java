/*
 * Carries a post id, tree id, user id, display name, the wx title, content and image strings, and
 * a social token, all read from JSON by Gson. It is passed between components as a Parcel. Only
 * some of these fields have setters or getters.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CollocationPushMsg implements Parcelable {

    @SerializedName("post_id")
    private long postId;
    @SerializedName("tree_id")
    private long treeId;
    @SerializedName("user_id")
    private long userId;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("wx_title")
    private String wxTitle;
    @SerializedName("wx_content")
    private String wxContent;
    @SerializedName("wx_img")
    private String wxImg;
    @SerializedName("social_token")
    private String socialToken;

    public static final Creator<CollocationPushMsg> CREATOR = new Creator<CollocationPushMsg>() {
        @Override
        public CollocationPushMsg createFromParcel(Parcel source) {
            return new CollocationPushMsg(source);
        }

        @Override
        public CollocationPushMsg[] newArray(int size) {
            return new CollocationPushMsg[size];
        }
    };

    /**
     * Lets an instance be created empty and then filled through the setters; the Parcel
     * constructor below is used for restoring one.
     */
    public CollocationPushMsg() {}

    /**
     * The Parcel order is post id, user id, tree id, then the strings, which differs from the
     * field declaration order. writeToParcel uses the same order, and the two must change
     * together.
     */
    protected CollocationPushMsg(Parcel in) {
        this.postId = in.readLong();
        this.userId = in.readLong();
        this.treeId = in.readLong();
        this.wxTitle = in.readString();
        this.wxContent = in.readString();
        this.socialToken = in.readString();
        this.displayName = in.readString();
        this.wxImg = in.readString();
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public void setUserId(long userId){
        this.userId = userId;
    }

    public void setWxTitle(String wxTitle){
        this.wxTitle = wxTitle;
    }

    public void setWxContent(String wxContent){
        this.wxContent = wxContent;
    }

    public String getSocialToken() {
        return socialToken;
    }

    public void setSocialToken(String socialToken) {
        this.socialToken = socialToken;
    }

    public void setWxImage(String wxImg){
        this.wxImg = wxImg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.postId);
        dest.writeLong(this.userId);
        dest.writeLong(this.treeId);
        dest.writeString(this.wxTitle);
        dest.writeString(this.wxContent);
        dest.writeString(this.socialToken);
        dest.writeString(this.displayName);
        dest.writeString(this.wxImg);
    }
}
