/*
 * Timeline entry variant that stores group membership as raw ids under the "gid" JSON key, not as
 * Group objects. It can be built from an Article, with the author and user taken from the current
 * session. It is parcelled after the base fields, and its ids can be encoded to bytes by IdCodec.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.util.IdCodec;

import java.util.List;

public class TimelineRaw extends BaseTimeLine implements Parcelable {
    @SerializedName("gid")
    private List<Long> groups;

    public TimelineRaw() {
    }

    /**
     * A null article leaves every field at its default. Author id and user come from
     * SessionManager rather than the article, so they reflect whoever is signed in when the object
     * is built.
     */
    public TimelineRaw(Article article) {
        if (article != null) {
            this.setTitle(article.getTitle());
            this.setContent(article.getContent());
            this.setId(article.getId());
            this.setAuthorId(SessionManager.getInstance().getUserId());
            this.setAudio(article.getAudio());
            this.setVideo(article.getVideo());
            this.setGroups(article.getGroupIds());
            this.setImage(article.getImages());
            this.setUser(SessionManager.getInstance().getUser());
            this.setDate(article.getPublishDate());
            this.setSocialToken(article.getSocialToken());
        }
    }

    /**
     * Reads the base fields first, then the id list, mirroring writeToParcel. Long's class loader
     * is used to read the list elements.
     */
    protected TimelineRaw(Parcel in) {
        super(in);
        groups = in.readArrayList(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(groups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<Long> getGroupIds() {
        return groups;
    }

    public void setGroups(List<Long> groups) {
        this.groups = groups;
    }

    /**
     * Null when no ids are set; otherwise the byte form produced by IdCodec.encode.
     */
    public byte[] getGroupIdsAsBytes() {
        return groups == null ? null : IdCodec.encode(groups);
    }

    public static final Creator<TimelineRaw> CREATOR = new Creator<TimelineRaw>() {
        @Override
        public TimelineRaw createFromParcel(Parcel in) {
            return new TimelineRaw(in);
        }

        @Override
        public TimelineRaw[] newArray(int size) {
            return new TimelineRaw[size];
        }
    };
}
