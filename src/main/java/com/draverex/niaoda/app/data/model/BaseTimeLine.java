/*
 * Holds a timeline post's author, media and like state on top of BaseArticle. Gson fills it from
 * the JSON keys in its annotations, and it is copied through a Parcel after the parent's own
 * fields. The author setters create the nested UserSummary when needed, and the getters fall back
 * to -1 or an empty string when there is none. A negative id marks a post kept only on the device,
 * and the image getters then return File objects instead of URLs built through OssService.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.IdCodec;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.util.List;

public abstract class BaseTimeLine extends BaseArticle {
    @SerializedName("author_id")
    private long authorId;
    @SerializedName("file_audio")
    private String audio;
    @SerializedName("file_media")
    private String video;
    @SerializedName("file_image")
    private List<ArticleImage> image;
    @SerializedName("user")
    private UserSummary user;
    @SerializedName("like")
    private int isLike;
    private long date;
    /**
     * Unlike the fields above, it has no JSON key and is not part of the Parcel form.
     */
    private String shareImg;

    public BaseTimeLine() {
    }

    /**
     * Must read the same fields in the same order that writeToParcel writes them, after super(in)
     * has read BaseArticle's fields; a change to one side needs the same change on the other.
     */
    protected BaseTimeLine(Parcel in) {
        super(in);
        authorId = in.readLong();
        audio = in.readString();
        video = in.readString();
        image = in.createTypedArrayList(ArticleImage.CREATOR);
        user = in.readParcelable(UserSummary.class.getClassLoader());
        isLike = in.readInt();
        date = in.readLong();
    }

    @Override
    protected void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(authorId);
        dest.writeString(audio);
        dest.writeString(video);
        dest.writeTypedList(image);
        dest.writeParcelable(user, flags);
        dest.writeInt(isLike);
        dest.writeLong(date);
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public List<ArticleImage> getImage() {
        return image;
    }

    public void setImage(List<ArticleImage> image) {
        this.image = image;
    }

    public void setShareImage( String image){
        shareImg = image;
    }

    public String getShareImg() {
        return shareImg;
    }

    public UserSummary getUser() {
        return user;
    }

    /**
     * Returns -1 when no user is attached, so a missing author can be told apart from a real id.
     */
    public long getUserId() {
        return user == null ? -1 : user.getId();
    }

    /**
     * Creates an empty UserSummary if none exists, so the id has somewhere to go; the author
     * setters below follow the same pattern.
     */
    public void setUserId(long userId) {
        if (user == null) {
            user = new UserSummary();
        }
        user.setId(userId);
    }

    public void setUser(UserSummary user) {
        this.user = user;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAuthorAvatar() {
        return user == null ? StringUtils.EMPTY : user.getAvatar();
    }

    public void setAuthorAvatar(String authorAvatar) {
        if (user == null) {
            user = new UserSummary();
        }
        user.setAvatar(authorAvatar);
    }

    public String getAuthorName() {
        return user == null ? StringUtils.EMPTY : user.getName();
    }

    public void setAuthorName(String authorName) {
        if (user == null) {
            user = new UserSummary();
        }
        user.setDisplayName(authorName);
    }

    public void setAuthorLabel(String label) {
        if (user == null) {
            user = new UserSummary();
        }
        user.setLabel(label);
    }

    /**
     * Only the value 1 counts as liked; 0 or any other number reads as false.
     */
    public boolean isLike() {
        return isLike == 1;
    }

    public void setLike(int isLike) {
        this.isLike = isLike;
    }

    /**
     * Ids below zero mark a local-only post. For example, id -3 makes the image getters return
     * File objects.
     */
    public boolean isLocalTimeline() {
        return getId() < 0;
    }

    public boolean hasContent() {
        return !StringUtils.isEmpty(getTitle())
                || !StringUtils.isEmpty(getContent())
                || !StringUtils.isEmpty(audio)
                || !StringUtils.isEmpty(video)
                || (image != null && image.size() > 0);
    }

    //return first image (local File or remote url)
    public Object getFirstImageUrl() {
        // A video takes priority over images. For a remote post, ".jpg" is appended to the key
        // FileUtils.fileKey derives from the video value. For a local post, the video path itself
        // is returned as a File. With neither video nor images the result is an empty string, so
        // callers must handle each result type.
        if ((image != null && !image.isEmpty()) || !StringUtils.isEmpty(video)) {
            if(!StringUtils.isEmpty(video)){
                return isLocalTimeline() ? new File(video) : OssService.OssUrlBuilder.postUrl(FileUtils.fileKey(video) + ".jpg");
            }
            return isLocalTimeline() ? new File(image.get(0).getSrc()) : OssService.OssUrlBuilder.postUrl(image.get(0).getSrc());
        } else {
            return StringUtils.EMPTY;
        }
    }

    public Object getSecondImageUrl() {
        // When a video exists, its thumbnail is the first image, so image 0 becomes the second
        // image. Otherwise image 1 is used, and a single image has no second one.
        if (image != null && image.size() > (StringUtils.isEmpty(video) ? 1 : 0)) {
            // Example: a video plus one image picks index 0, while no video and two images picks
            // index 1.
            return isLocalTimeline() ? new File(image.get((!StringUtils.isEmpty(video)) ? 0 : 1).getSrc()) : OssService.OssUrlBuilder.postUrl(image.get((!StringUtils.isEmpty(video)) ? 0 : 1).getSrc());
        } else {
            return StringUtils.EMPTY;
        }
    }

    /**
     * Joins title and content with a newline when both are set, so "Trip" and "Day one" give
     * "Trip\nDay one". If content is empty, the title is returned as it is.
     */
    public String getDisplayContent() {
        if (StringUtils.isEmpty(getContent())) {
            return getTitle();
        } else if (StringUtils.isEmpty(getTitle())) {
            return getContent();
        } else {
            return getTitle() + '\n' + getContent();
        }
    }

    /**
     * Returns null instead of calling IdCodec.encode when there is no user; getImagesAsByte does
     * the same for a missing image list.
     */
    public byte[] getUsersAsBytes() {
        return user == null ? null : IdCodec.encode(user);
    }

    public byte[] getImagesAsByte() {
        return image == null ? null : IdCodec.encode(image);
    }
}
