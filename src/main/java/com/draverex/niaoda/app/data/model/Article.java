/*
 * Holds one post being written, cached or shown: title and content from the base class, server
 * keys for audio and video beside their local file paths, images, location, a publish time in
 * seconds, an audience and attached markers and products. Gson maps it through the SerializedName
 * keys, the form annotations choose what goes into form bodies, and Parcelable carries it between
 * Android components. Transient local fields are skipped by Java serialization and, by Gson's
 * default, by JSON as well. The add and clean methods keep each local path and server key pair in
 * step, and the full-URL getters prefer the local path over the server key.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.IdCodec;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.http.parser.form.FormExclude;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;
import com.draverex.niaoda.common.widget.mediapicker.entity.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Article extends BaseArticle implements Parcelable, Serializable {
    /**
     * Audience values kept in status; 1 (private) together with friend or group ids is what
     * isPartialPublic treats as a partial audience.
     */
    public static final int ARTICLE_PERMISSION_PRIVATE = 1;
    public static final int ARTICLE_PERMISSION_ALL_FRIENDS_PUBLIC = 2;
    public static final int ARTICLE_PERMISSION_PUBLIC = 3;

    //是否为新建消息
    public static final int STATE_NEW = 1;
    //发送失败
    public static final int STATE_SEND_FAILED = 2;
    //发送中
    public static final int STATE_SENDING = 3;
    //发送成功
    public static final int STATE_SENT = 4;
    //是否为草稿
    public static final int STATE_DRAFT = 5;
    /**
     * Origins passed as whereFrom to addLocalVideo and kept in videoWhereFrom.
     */
    public static final int VIDEO_FROM_CAPTURE = 0;
    public static final int VIDEO_FROM_SDCARD = 1;
    //可见范围，见 ARTICLE_PERMISSION_*
    private int status = 3;
    /**
     * Server key of the uploaded audio; getAudioFullUrl turns it into a URL only when no local
     * audio path is set.
     */
    private String audio;
    /**
     * Server key of the video, sent and received under "media"; addLocalVideo(String, int) clears
     * it when a local path replaces it.
     */
    @SerializedName("media")
    @FormKey("media")
    private String video;
    private String location;
    @SerializedName("lan")
    @FormKey("lan")
    private double latitude;
    @SerializedName("lng")
    @FormKey("lng")
    private double longitude;
    /**
     * Seconds since the epoch, not milliseconds; getArticleTime multiplies by 1000 before
     * formatting.
     */
    @SerializedName("publish_date")
    @FormKey("publish_date")
    private long publishDate;
    /**
     * May hold both local images (marked with setLocalImage(true)) and server images; it can be
     * null after the Parcel constructor or setImages, so readers check for null.
     */
    private ArrayList<ArticleImage> images;
    /**
     * The local paths, state and videoWhereFrom are transient, so they are kept only across a
     * Parcel or the copy constructor.
     */
    @FormExclude
    private transient String localAudioPath;
    @FormExclude
    private transient String localVideoPath;
    /**
     * One of the STATE_* values; new articles start at STATE_NEW, and isDraft tests for
     * STATE_DRAFT.
     */
    @FormExclude
    private transient int state;
    //来自文件选择器与拍摄
    @FormExclude
    private transient int videoWhereFrom;
    //将post发送指定人群
    @FormKey("groups")
    private ArrayList<Long> groupIds;
    /**
     * Friend ids gathered by addFriends from getFid(); like groupIds it may be null, empty or
     * filled.
     */
    @FormKey("fids")
    private ArrayList<Long> friendIds;
    /**
     * Markers sent under "anno"; addMarker also binds each marker's product into mProducts.
     */
    @SerializedName("anno")
    @FormKey("anno")
    private List<CollocationMarker> mMarkers;
    /**
     * Products sent under "product"; when filled through addProduct or addMarker they hold no
     * repeated ids.
     */
    @SerializedName("product")
    @FormKey("product")
    private List<CollocationMarker.ProductSummary> mProducts;

    /**
     * Starts a fresh article with an empty image list, STATE_NEW and the current time in whole
     * seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
     */
    public Article() {
        super();
        this.images = new ArrayList<>();
        this.state = STATE_NEW;

        publishDate = System.currentTimeMillis() / 1000;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later read.
     */
    protected Article(Parcel in) {
        setId(in.readLong());
        setTitle(in.readString());
        setContent(in.readString());
        audio = in.readString();
        video = in.readString();
        location = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        publishDate = in.readLong();
        status = in.readInt();
        images = in.createTypedArrayList(ArticleImage.CREATOR);
        localAudioPath = in.readString();
        localVideoPath = in.readString();
        state = in.readInt();
        videoWhereFrom = in.readInt();
        groupIds = in.readArrayList(Long.class.getClassLoader());
        friendIds = in.readArrayList(Long.class.getClassLoader());
        mMarkers = in.createTypedArrayList(CollocationMarker.CREATOR);
        mProducts = in.createTypedArrayList(CollocationMarker.ProductSummary.CREATOR);
    }

    /**
     * Images get fresh ArticleImage copies through cloneImages, but the group, friend, marker and
     * product lists are the same list objects as in the source, so changing one in either article
     * changes the other.
     */
    public Article(Article another) {
        super(another);
        audio = another.getAudio();
        video = another.getVideo();
        images = another.cloneImages();
        location = another.getLocation();
        latitude = another.getLatitude();
        longitude = another.getLongitude();
        publishDate = another.getPublishDate();
        localAudioPath = another.getLocalAudioPath();
        localVideoPath = another.getLocalVideoPath();
        videoWhereFrom = another.getVideoWhereFrom();
        state = another.getState();
        groupIds = another.getGroupIds();
        friendIds = another.getFriendIds();
        mProducts = another.getBoundProducts();
        mMarkers = another.getMarkers();
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(getTitle());
        dest.writeString(getContent());
        dest.writeString(audio);
        dest.writeString(video);
        dest.writeString(location);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(publishDate);
        dest.writeInt(status);
        dest.writeTypedList(images);
        dest.writeString(localAudioPath);
        dest.writeString(localVideoPath);
        dest.writeInt(state);
        dest.writeInt(videoWhereFrom);
        dest.writeList(groupIds);
        dest.writeList(friendIds);
        dest.writeTypedList(mMarkers);
        dest.writeTypedList(mProducts);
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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(long publishDate) {
        this.publishDate = publishDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<ArticleImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ArticleImage> images) {
        this.images = images;
    }

    public String getLocalAudioPath() {
        return localAudioPath;
    }

    public void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath;
    }

    public String getLocalVideoPath() {
        return localVideoPath;
    }

    public void setLocalVideoPath(String localVideoPath) {
        this.localVideoPath = localVideoPath;
    }

    public boolean isDraft() {
        return state == STATE_DRAFT;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public int getVideoWhereFrom() {
        return videoWhereFrom;
    }

    public void setVideoWhereFrom(int videoWhereFrom) {
        this.videoWhereFrom = videoWhereFrom;
    }

    public ArrayList<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(ArrayList<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public ArrayList<Long> getFriendIds() {
        return friendIds;
    }

    public void setFriendIds(ArrayList<Long> friendIds) {
        this.friendIds = friendIds;
    }

    public List<CollocationMarker> getMarkers() {
        return mMarkers;
    }

    public void setMarkers(List<CollocationMarker> markers) {
        this.mMarkers = markers;
    }

    public void setProducts(List<CollocationMarker.ProductSummary> products) {
        this.mProducts = products;
    }

    /**
     * Returns a new list with each image passed through the ArticleImage copy constructor, or null
     * when images is null, so adding to or removing from the result leaves this article's list
     * unchanged.
     */
    public ArrayList<ArticleImage> cloneImages() {
        ArrayList<ArticleImage> images = null;
        if (this.images == null) {
            images = null;
        } else {
            images = new ArrayList<>();
            for (ArticleImage image : this.images) {
                images.add(new ArticleImage(image));
            }
        }
        return images;
    }

    /**
     * #deleteAudioFile()
     * 删除本地音频文件
     */
    public void deleteAudioFile() {
        // The file is deleted only when a path is set, but the local path and the server key are
        // both cleared in every case, so hashAudio is false afterwards.
        if (!StringUtils.isEmpty(localAudioPath)) {
            FileUtils.deleteFile(localAudioPath);
        }
        localAudioPath = null;
        audio = null;
    }

    /**
     * #getArticleTime()
     * 当天发布只显示时间，否则显示日期与时间
     */
    public String getArticleTime() {
        // publishDate is in seconds, so it is multiplied by 1000L in long arithmetic; posts from
        // today use the shorter pattern, which leaves out month and day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getPublishDate() * 1000L);
        return DateUtils.isToday(calendar)
                ? DateUtils.format("kkmm", calendar.getTimeInMillis())
                : DateUtils.format("MMddkkmm", calendar.getTimeInMillis());
    }

    /**
     * #isAudioFromLocal()
     * 上传音频来自本地
     */
    public boolean isAudioFromLocal() {
        // True only when there is no server key but a local path is set, i.e. the audio exists
        // only as a local file.
        return StringUtils.isEmpty(audio) && !StringUtils.isEmpty(localAudioPath);
    }

    /**
     * #isVideoFromLocal()
     * 上传视频来自本地
     */
    public boolean isVideoFromLocal() {
        return StringUtils.isEmpty(video) && !StringUtils.isEmpty(localVideoPath);
    }

    /**
     * #getImagesCount()
     * 获取图片数量
     */
    public int getImagesCount() {
        return images == null ? 0 : images.size();
    }

    /**
     * #getAudioFullUrl()
     * 获取音频文件路径
     * 若本地路径存在路径返回本地路径
     * 若本地路径不存在且服务端ID存在则返回服务端路径
     */
    public String getAudioFullUrl() {
        String audioUrl = null;
        // The local path wins over the server key, and with neither set the result is null; e.g.
        // local path "/a.amr" with key "k" returns "/a.amr".
        if (!StringUtils.isEmpty(localAudioPath)) {
            audioUrl = localAudioPath;
        } else if (!StringUtils.isEmpty(audio)) {
            audioUrl = OssService.OssUrlBuilder.postUrl(audio);
        }
        return audioUrl;
    }

    /**
     * #getVideoFullUrl()
     * 获取视频文件路径
     * 若本地路径存在路径返回本地路径
     * 若本地路径不存在且服务端ID存在则返回服务端路径
     */
    public String getVideoFullUrl() {
        String videoUrl = null;
        if (!StringUtils.isEmpty(localVideoPath)) {
            videoUrl = localVideoPath;
        } else if (!StringUtils.isEmpty(video)) {
            videoUrl = OssService.OssUrlBuilder.postUrl(video);
        }
        return videoUrl;
    }

    public void addLocalAudio(String path) {
        // An empty path is ignored; otherwise the server key is cleared, so the local file takes
        // precedence and isAudioFromLocal becomes true.
        if (!StringUtils.isEmpty(path)) {
            audio = null;
            setLocalAudioPath(path);
        }
    }

    /**
     * #addLocalVideo
     * 设置视频本地路径
     */
    public void addLocalVideo(String path, int whereFrom) {
        // Has no emptiness check: the server key is cleared even when path is null or empty, which
        // leaves no video at all.
        localVideoPath = path;
        videoWhereFrom = whereFrom;
        video = null;
    }

    /**
     * #addLocalVideo
     * 设置视频本地路径
     */
    public void addLocalVideo(Video path, int whereFrom) {
        // A null Video is ignored. The video server key is left as it is, so getVideoFullUrl
        // returns the new local path, but isVideoFromLocal stays false while a server key remains.
        if (path != null) {
            localVideoPath = path.getPath();
            videoWhereFrom = whereFrom;
        }
    }

    /**
     * #addLocalImage()
     * 添加本地图片
     *
     * @param absoluteFile - 图片文件
     */
    public void addLocalImage(String absoluteFile) {
        // Blank strings, including whitespace only, are skipped; images is created here when
        // missing because setImages or the Parcel may have left it null.
        if (!StringUtils.isBlank(absoluteFile)) {
            ArticleImage articleImage = createLocalArticleImage(absoluteFile);
            if (images == null) {
                images = new ArrayList<>();
            }
            images.add(articleImage);
        }
    }

    /**
     * #addLocalImages()
     * 添加本地图片
     */
    public void addLocalImages(List<? extends BaseMedia> medias) {
        // Replaces the current images; a null or empty list returns early and leaves the existing
        // images in place rather than clearing them.
        if (medias == null || medias.size() == 0) {
            return;
        }
        if (images != null) {
            images.clear();
        }
        appendLocalImages(medias);
    }

    /**
     * #appendLocalImages()
     * 追加本地图片
     */
    public void appendLocalImages(List<? extends BaseMedia> medias) {
        if (medias == null || medias.size() == 0) {
            return;
        }
        if (images == null) {
            images = new ArrayList<>();
        }
        // Appends without removing repeats; every non-null media must be a Photo, see
        // createLocalArticleImage.
        images.addAll(createLocalArticleImages(medias));
    }

    /**
     * #hasVideo()
     * 是否添加视频
     * 其中包含本地视频与云端视频
     */
    public boolean hasVideo() {
        return !StringUtils.isEmpty(video) || !StringUtils.isEmpty(localVideoPath);
    }

    /**
     * #cleanVideo()
     * 清空视频资源
     * 其中包括本地资源与云端资源
     */
    public void cleanVideo() {
        // Only clears the two references: no file is deleted and videoWhereFrom keeps its value.
        video = null;
        localVideoPath = null;
    }

    /**
     * #hashAudio()
     * 是否添加音频
     * 其中包含本地音频与云端音频
     */
    public boolean hashAudio() {
        return !StringUtils.isEmpty(audio) || !StringUtils.isEmpty(localAudioPath);
    }

    /**
     * #hasImages()
     * 是否添加图片
     * 其中包括本地图片与云端图片
     */
    public boolean hasImages() {
        return images != null && images.size() > 0;
    }

    /**
     * #isEmpty()
     * 是否Post不包含内容
     * 其中包括文本，图片，音频，视频
     */
    public boolean isEmpty() {
        // Title and content are made null-safe and trimmed, so whitespace-only text counts as
        // empty; the article is empty only when text, audio, video and images are all absent.
        return (StringUtils.isEmpty(StringUtils.nullToEmpty(getTitle()).trim()) &&
                StringUtils.isEmpty(StringUtils.nullToEmpty(getContent()).trim()) &&
                !hashAudio() &&
                !hasVideo() &&
                !hasImages()
        );
    }

    public byte[] getImagesAsBytes() {
        // Null images give null rather than an encoding, while products and markers below are
        // passed to IdCodec.encode as they are.
        return images == null ? null : IdCodec.encode(images);
    }

    public byte[] getBindProductsAsBytes() {
        return IdCodec.encode(mProducts);
    }

    public byte[] getMarkersAsBytes() {
        return IdCodec.encode(mMarkers);
    }

    public void addGroups(List<Group> groups) {
        // Appends each group's id to any ids already present, so calling twice can repeat ids; a
        // null or empty list instead sets groupIds to null.
        if (groups != null && groups.size() > 0) {
            if (groupIds == null) {
                groupIds = new ArrayList<>();
            }

            for (Group group : groups) {
                groupIds.add(group.getId());
            }
        } else {
            groupIds = null;
        }
    }

    public void removeGroups() {
        // Clears the list but keeps it, so getGroupIdsAsBytes then encodes an empty list rather
        // than returning null.
        if (groupIds != null) {
            groupIds.clear();
        }
    }

    public void addFriends(List<ContactsEntity> friends) {
        // Same rule as addGroups: ids are appended, and a null or empty list sets friendIds to
        // null.
        if (friends != null && friends.size() > 0) {
            if (friendIds == null) {
                friendIds = new ArrayList<>();
            }

            for (ContactsEntity friend : friends) {
                friendIds.add(friend.getFid());
            }
        } else {
            friendIds = null;
        }
    }

    public void removeFriends() {
        if (friendIds != null) {
            friendIds.clear();
        }
    }

    public boolean isPartialPublic() {
        // Status 1 is ARTICLE_PERMISSION_PRIVATE; e.g. status 1 with friendIds [7] gives true,
        // status 1 with both lists null or empty gives false, and status 3 gives false.
        boolean ret = status == 1 && ((friendIds != null && friendIds.size() > 0) || (groupIds != null && groupIds.size() > 0));
        return ret;
    }

    public ArticleImage getFirstImage() {
        // Returns null when AppUtil.isEmpty reports the list empty, otherwise the first image.
        return AppUtil.isEmpty(images) ? null : images.get(0);
    }

    public byte[] getGroupIdsAsBytes() {
        return groupIds == null ? null : IdCodec.encode(groupIds);
    }

    public byte[] getFriendIdsAsBytes() {
        return friendIds == null ? null : IdCodec.encode(friendIds);
    }

    public void addMarker(CollocationMarker marker) {
        // Null markers are ignored; the marker list is not checked for repeats, but the marker's
        // product goes through addProduct, which is.
        if (marker != null) {
            if (mMarkers == null) {
                mMarkers = new ArrayList<>();
            }
            mMarkers.add(marker);
            addProduct(marker.getProduct());
        }
    }

    public void addProduct(CollocationMarker.ProductSummary product) {
        // The product list is created even when product is null.
        if (mProducts == null) {
            mProducts = new ArrayList<>();
        }

        if (product != null) {
            // Linear scan by getId(): a product whose id is already bound is dropped, e.g. bound
            // ids [4, 9] plus a product with id 9 stay [4, 9].
            for (CollocationMarker.ProductSummary existingProduct : mProducts) {
                if (existingProduct.getId() == product.getId()) {
                    return;
                }
            }
            mProducts.add(product);
        }
    }

    public List<CollocationMarker.ProductSummary> getBoundProducts() {
        return mProducts;
    }

    public boolean hasProduct() {
        return !AppUtil.isEmpty(mProducts);
    }

    //===============================================================================================
    //===               ======================================= 辅助方法
    //===============================================================================================
    private List<ArticleImage> createLocalArticleImages(List<? extends BaseMedia> medias) {
        List<ArticleImage> articleImages = new ArrayList<>();
        for (BaseMedia media : medias) {
            // Null entries are skipped, so the result can be shorter than medias.
            if (media != null) {
                ArticleImage image = createLocalArticleImage(media);
                articleImages.add(image);
            }
        }
        return articleImages;
    }

    private ArticleImage createLocalArticleImage(BaseMedia baseMedia) {
        // Each media must be a Photo, since any other BaseMedia subtype makes this cast throw
        // ClassCastException. The GPS string joins latitude and longitude with a comma, e.g. 31.2
        // and 121.5 give "31.2,121.5".
        Photo media = (Photo) baseMedia;
        ArticleImage articleImage = new ArticleImage();
        articleImage.setSrc(media.getPath());
        articleImage.setDate(media.getDateTaken());
        articleImage.setGps(media.getLatitude() + "," + media.getLongitude());
        articleImage.setLocalImage(true);
        return articleImage;
    }

    private ArticleImage createLocalArticleImage(String absolutePath) {
        // Path-only variant: no date or GPS is set on the image.
        ArticleImage articleImage = new ArticleImage();
        articleImage.setSrc(absolutePath);
        articleImage.setLocalImage(true);
        return articleImage;
    }
}
