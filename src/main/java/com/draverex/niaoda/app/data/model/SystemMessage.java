/*
 * Holds one system message as parsed by Gson: its text, image, type, related id, token, link and
 * an optional user summary. It is copied through a Parcel. Besides plain accessors, it adds
 * getUserName, which falls back to an empty string when there is no user, and a toString that
 * prints every field.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.common.util.StringUtils;

public class SystemMessage implements Parcelable {

    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("img")
    private String img;
    @SerializedName("create_date")
    private String createDate;
    @SerializedName("type")
    private String type;
    @SerializedName("relative_id")
    private long relativeId;
    @SerializedName("user_id")
    private long userId;
    @SerializedName("token")
    private String token;
    @SerializedName("url")
    private String url;
    @SerializedName("user")
    private UserSummary user;

    /**
     * Lets Android rebuild messages and arrays of them from a Parcel through the protected
     * constructor.
     */
    public static final Creator<SystemMessage> CREATOR = new Creator<SystemMessage>() {
        @Override
        public SystemMessage createFromParcel(Parcel source) {
            return new SystemMessage(source);
        }

        @Override
        public SystemMessage[] newArray(int size) {
            return new SystemMessage[size];
        }
    };

    /**
     * Creates an empty message to be filled through the setters; the Parcel constructor below is
     * used for restoring one.
     */
    public SystemMessage() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, which here follows the
     * declaration order. The nested user comes back null if it was null when written.
     */
    protected SystemMessage(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.content = in.readString();
        this.img = in.readString();
        this.createDate = in.readString();
        this.type = in.readString();
        this.relativeId = in.readLong();
        this.userId = in.readLong();
        this.token = in.readString();
        this.url = in.readString();
        this.user = in.readParcelable(UserSummary.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.img);
        dest.writeString(this.createDate);
        dest.writeString(this.type);
        dest.writeLong(this.relativeId);
        dest.writeLong(this.userId);
        dest.writeString(this.token);
        dest.writeString(this.url);
        dest.writeParcelable(this.user, flags);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    /**
     * The parameter name differs from the field, but this sets img, the value stored under the
     * JSON key "img".
     */
    public void setImg(String image) {
        this.img = image;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getRelativeId() {
        return relativeId;
    }

    public void setRelativeId(long relativeId) {
        this.relativeId = relativeId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UserSummary getUser() {
        return user;
    }

    public void setUser(UserSummary user) {
        this.user = user;
    }

    /**
     * Returns an empty string instead of null when no user is attached, so callers need no null
     * check for a missing user.
     */
    public String getUserName(){
        return user == null?StringUtils.EMPTY:user.getName();
    }

    /**
     * Lists every field, including token and url, and renders the nested user with its own
     * toString. String fields appear in quotes and print as null when unset.
     */
    @Override
    public String toString() {
        return "SystemMessage{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", image='" + img + '\'' +
                ", createDate='" + createDate + '\'' +
                ", type='" + type + '\'' +
                ", relativeId=" + relativeId +
                ", userId=" + userId +
                ", token='" + token + '\'' +
                ", url='" + url + '\'' +
                ", user=" + user +
                '}';
    }


}
