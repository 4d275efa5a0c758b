/*
 * Holds the id, title, content and social token shared by article types, with Gson names for JSON
 * and a copy constructor. The class is not Parcelable itself, so its Parcel helpers exist for
 * subclasses to call. The nested ArticleImage is a full Parcelable and Serializable image record
 * that can be copied field by field, and getShortDisplayContent derives a short preview text.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.common.http.parser.form.FormExclude;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.Serializable;

/**
 * Fields shared by an article being written (Article) and a post of the timeline (BaseTimeLine).
 */
public abstract class BaseArticle implements Serializable {
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("social_token")
    @FormKey("social_token")
    private String socialToken;

    public BaseArticle() {
    }

    /**
     * Copies the four fields one by one. The strings are shared between the two objects, which is
     * harmless because strings are immutable.
     */
    public BaseArticle(BaseArticle another) {
        id = another.getId();
        title = another.getTitle();
        content = another.getContent();
        socialToken = another.getSocialToken();
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BaseArticle(Parcel in) {
        id = in.readLong();
        title = in.readString();
        content = in.readString();
        socialToken = in.readString();
    }

    /**
     * Not an override, since the class is not Parcelable. Subclasses call this from their own
     * writeToParcel, and their Parcel constructor must read these four fields first, in this
     * order.
     */
    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(socialToken);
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

    public String getSocialToken() {
        return socialToken;
    }

    public void setSocialToken(String socialToken) {
        this.socialToken = socialToken;
    }

    /**
     * The title, or the content when there is no title, cut to 20 characters plus "...".
     */
    public String getShortDisplayContent() {
        // Content is used only when the title is null or empty, and it goes through nullToEmpty
        // before length() is read.
        String text = StringUtils.isEmpty(title) ? StringUtils.nullToEmpty(content) : title;
        // Example: a 25-character title gives its first 20 characters plus "...", 23 characters in
        // all; a title of exactly 20 characters is returned unchanged.
        return text.length() > 20 ? text.substring(0, 20) + "..." : text;
    }

    /**
     * One image of a post. src is a local file path while localImage is set, else the storage key
     * the upload returned. gps is "latitude,longitude".
     */
    public static class ArticleImage implements Parcelable, Serializable {
        @SerializedName("src")
        private String src;
        @SerializedName("desc")
        private String desc;
        @SerializedName("date")
        private long date;
        @SerializedName("gps")
        private String gps;
        @SerializedName("res_id")
        @FormKey("res_id")
        private long resId;
        /**
         * Kept out of the form fields, but still written to the parcel as 1 or 0 and copied by the
         * copy constructor.
         */
        @FormExclude
        private boolean localImage;

        public ArticleImage() {
        }

        /**
         * Copies all six fields, including localImage, so a copy of an image that is still local
         * keeps pointing at the same file path.
         */
        public ArticleImage(ArticleImage another) {
            src = another.getSrc();
            desc = another.getDesc();
            date = another.getDate();
            gps = another.getGps();
            resId = another.getResId();
            localImage = another.isLocalImage();
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other corrupts every field after the change.
         */
        protected ArticleImage(Parcel in) {
            src = in.readString();
            desc = in.readString();
            date = in.readLong();
            gps = in.readString();
            resId = in.readLong();
            localImage = in.readInt() == 1;
        }

        /**
         * Android requires this for Parcelable classes; it rebuilds images through the Parcel
         * constructor.
         */
        public static final Creator<ArticleImage> CREATOR = new Creator<ArticleImage>() {
            @Override
            public ArticleImage createFromParcel(Parcel in) {
                return new ArticleImage(in);
            }

            @Override
            public ArticleImage[] newArray(int size) {
                return new ArticleImage[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no content flags to report.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(src);
            dest.writeString(desc);
            dest.writeLong(date);
            dest.writeString(gps);
            dest.writeLong(resId);
            dest.writeInt(localImage ? 1 : 0);
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public String getGps() {
            return gps;
        }

        public void setGps(String gps) {
            this.gps = gps;
        }

        public long getResId() {
            return resId;
        }

        public void setResId(long resId) {
            this.resId = resId;
        }

        public boolean isLocalImage() {
            return localImage;
        }

        public void setLocalImage(boolean localImage) {
            this.localImage = localImage;
        }
    }
}
