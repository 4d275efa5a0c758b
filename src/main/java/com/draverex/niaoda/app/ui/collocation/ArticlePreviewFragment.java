/*
 * Previews a draft article in a web view and publishes it from the options menu. The article
 * arrives as a parcelable argument in onCreate. restoreState then registers two JavaScript
 * callbacks and loads a bundled HTML page, which asks Java for the avatar base URL and for the
 * article as JSON. ArticlePreviewPayload builds that JSON from the signed-in session user plus the
 * article's text, media, location, products and markers, turning local paths into file URIs.
 * Choosing publish hands the draft to ArticlePublisher and opens the dashboard with a
 * finish-publish action.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.app.oss.OssService.OssUrlBuilder;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.tools.CallbackWebViewClient;
import com.draverex.niaoda.common.tools.media.MediaUtils;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticlePreviewFragment extends WebViewFragment {

    /**
     * Shared publisher instance, fetched in onCreate and used only when the publish menu item is
     * chosen.
     */
    private ArticlePublisher articleService;
    /**
     * Stays null when the fragment has no arguments; the JSON payload then carries only the
     * session user fields.
     */
    private Article article;

    /**
     * Limits callback registration and the page load to once per fragment instance, since
     * restoreState can run again.
     */
    private boolean bridgeRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleService = ArticlePublisher.getInstance();

        Bundle bundle = getArguments();
        if(bundle != null) {
            // Uses the same key that CollocationMarkerFragment writes when it starts the editor
            // with the article.
            article = (Article) bundle.getParcelable("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY");
        }
        setTitleRes(R.string.new_article_preview_title);

        AppNavigator.showNotification("搭配", "搭配预览界面", "进入搭配预览界面");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.article_preview_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.new_article_publish_menu) {
            AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "搭配预览界面", "点击发布按钮");
            publishArticle();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Without this guard each restoreState would add both callbacks again and reload the page.
        if(!bridgeRegistered){
            bridgeRegistered = true;
            // 注册 "getAvatarBaseUrl" 方法，从Java中获取Avatar的URL
            addJsCallback("getAvatarBaseUrl", new CallbackWebViewClient.JsCallback() {
                @Override
                public void onCallback(Object params, CallbackWebViewClient.JsResponder responder) {
                    // Answers with the user folder URL from OssUrlBuilder; the request parameters
                    // are ignored.
                    responder.respond(OssUrlBuilder.userFolderUrl());
                }
            });

            // 注册"getArticlePreviewJsonData"方法  从Java中获取 预览界面中要用的json数据
            addJsCallback("getArticlePreviewJsonData", new CallbackWebViewClient.JsCallback() {
                @Override
                public void onCallback(Object params, CallbackWebViewClient.JsResponder responder) {
                    Gson gson = new Gson();
                    // The payload is built on each request, so the page gets the article's fields
                    // as they are at that moment, not as they were at registration.
                    String json = gson.toJson(new ArticlePreviewPayload(article));
                    responder.respond(json);
                }
            });

            // The page is loaded only after both callbacks are registered, so its calls find them
            // in place.
            setUrl("file:///android_asset/post-preview.html");
        }
    }


    private void publishArticle() {
        // The draft is passed along with its own id, and the dashboard opens as soon as
        // publishDraft returns.
        articleService.publishDraft(article, article.getId());
        openDashboardAfterPublish();
    }

    private void openDashboardAfterPublish() {
        Intent intent = new Intent(getContext(), DashboardActivity.class);
        // Marks the intent with the FINISH_PUBLISH_ARTICLE action so DashboardActivity can tell
        // this start apart from others.
        intent.setAction("FINISH_PUBLISH_ARTICLE");
        startActivity(intent);
    }

    /**
     * JSON shape the preview page reads: Gson writes each field under its SerializedName and by
     * default leaves out fields that are null.
     */
    private static class ArticlePreviewPayload {
        @SerializedName("user_id")
        private long userId;

        @SerializedName("user")
        private UserSummary user;

        @SerializedName("author_id")
        private long authorId;

        @SerializedName("title")
        private String title;

        @SerializedName("writer_id")
        private long writerId;

        @SerializedName("content")
        private String content;

        @SerializedName("file_image")
        private List<BaseArticle.ArticleImage> images;

        @SerializedName("file_audio")
        private String audioFile;

        @SerializedName("file_media")
        private String mediaFile;

        @SerializedName("file_media_thumb")
        private String mediaThumbFile;

        @SerializedName("location")
        private String location;

        @SerializedName("lat")
        private double latitude;

        @SerializedName("lng")
        private double longitude;

        @SerializedName("active")
        private int active;

        @SerializedName("publish_date")
        private String publishDate;

        @SerializedName("status")
        private int status;

        @SerializedName("products")
        private List<CollocationMarker.ProductSummary> products;

        @SerializedName("annotations")
        private List<CollocationMarker> annotations;

        /**
         * User, author and writer ids all come from the session user rather than the article, and
         * active and status are fixed at 1. When article is null the constructor stops after the
         * user fields, so title, content, media and the lists stay null and Gson omits them, while
         * lat and lng stay 0.
         */
        public ArticlePreviewPayload(Article article) {
            userId = SessionManager.getInstance().getUserId();
            authorId = SessionManager.getInstance().getUserId();
            writerId = SessionManager.getInstance().getUserId();
            active = 1;
            status = 1;
            user = new UserSummary();
            user.setId(SessionManager.getInstance().getUserId());
            user.setAvatar(SessionManager.getInstance().getUser().getAvatar());
            user.setDisplayName(SessionManager.getInstance().getDisplayName());
            if(article == null) {
                return;
            }
            title = article.getTitle();
            // Content turns null into an empty string so the page always gets one; title is copied
            // as is and is omitted when null.
            content = StringUtils.nullToEmpty(article.getContent());

            copyImages(article.getImages());

            audioFile = StringUtils.isEmpty(article.getLocalAudioPath()) ? StringUtils.EMPTY : Uri.fromFile(new File(article.getLocalAudioPath())).toString();
            mediaFile = StringUtils.isEmpty(article.getLocalVideoPath()) ? StringUtils.EMPTY : Uri.fromFile(new File(article.getLocalVideoPath())).toString();

            location = article.getLocation();
            latitude = article.getLatitude();
            longitude = article.getLongitude();
            // The publish date is held in seconds; multiplying by 1000 gives the milliseconds
            // DateUtils takes, e.g. 90 becomes 90000, and the result is a 14-digit yyyyMMddHHmmss
            // string.
            publishDate = DateUtils.format("yyyyMMddHHmmss", article.getPublishDate() * 1000L);

            // The thumbnail is looked up from the local video path even when that path is empty.
            // Only a non-empty result is turned into a file URI; otherwise the value from
            // MediaUtils is kept as returned.
            mediaThumbFile = MediaUtils.getVideoThumbnail(article.getLocalVideoPath());
            if(!StringUtils.isEmpty(mediaThumbFile)) {
                mediaThumbFile = Uri.fromFile(new File(mediaThumbFile)).toString();
            }

            // Products and markers are assigned by reference, unlike images, which are copied one
            // by one.
            products = article.getBoundProducts();
            annotations = article.getMarkers();
        }

        /**
         * Always sets images to a new list, empty when srcImages is null, so the field is null
         * only when the article was null. Each entry is a new ArticleImage, so the article's own
         * images keep their original src.
         */
        private void copyImages(List<BaseArticle.ArticleImage> srcImages) {
            images = new ArrayList<>();
            if(srcImages != null) {
                for (BaseArticle.ArticleImage image:srcImages) {
                    BaseArticle.ArticleImage articleImage = new BaseArticle.ArticleImage();
                    // An empty src becomes an empty string, a local image becomes the file URI of
                    // its path, and any other value is passed to OssUrlBuilder.postUrl to form its
                    // remote URL.
                    articleImage.setSrc(StringUtils.isEmpty(image.getSrc()) ? StringUtils.EMPTY: (image.isLocalImage() ? Uri.fromFile(new File(image.getSrc())).toString() : OssUrlBuilder.postUrl(image.getSrc())));
                    articleImage.setDesc(StringUtils.nullToEmpty(image.getDesc()));
                    // Date and resource id are copied unchanged, while desc and gps turn null into
                    // an empty string.
                    articleImage.setDate(image.getDate());
                    articleImage.setGps(StringUtils.nullToEmpty(image.getGps()));
                    articleImage.setResId(image.getResId());
                    images.add(articleImage);
                }
            }
        }
    }
}
