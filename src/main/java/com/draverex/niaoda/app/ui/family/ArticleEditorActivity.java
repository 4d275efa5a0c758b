/*
 * Edits one article: its title, body, location, photos, a single video, one audio clip and a
 * visibility status, then offers a preview or a save as draft on leaving. The Article object is
 * the shared state, and each media action opens another screen with a request code from 1 to 7.
 * onActivityResult merges each result into the article and then refreshes the media views. Typed
 * text stays in the EditTexts until saveInputs copies it into the article, which happens before
 * state is saved, before a preview and before leaving. Actions that need permissions are requested
 * through ArticleEditorPermissions: the @NeedsPermission methods hold the actions and the
 * @OnPermissionDenied ones show a toast.
 */
package com.draverex.niaoda.app.ui.family;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.ui.PageKeys;
import com.draverex.niaoda.app.ui.view.ArticleAudioItemView;
import com.draverex.niaoda.app.ui.view.ArticleImageContainer;
import com.draverex.niaoda.app.ui.view.audiorecord.AudioRecordView;
import com.draverex.niaoda.common.MediaPickerActivity;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.location.LocationHelper;
import com.draverex.niaoda.common.tools.media.AudioRecorder;
import com.draverex.niaoda.common.tools.media.MediaUtils;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.ActionSheetDialog;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.mediapicker.entity.Video;
import com.draverex.thridparty.materialshowcaseview.MaterialShowcaseView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * 新增文章页面
 */
@RuntimePermissions
public class ArticleEditorActivity extends ToolbarActivity
        implements View.OnClickListener, ArticleImageContainer.ImageClickListener {

    private EditText titleView;
    private EditText contentView;
    private EditText locationView;

    private ViewGroup mediaContainer;
    private ArticleImageContainer imageContainer;
    private AudioRecordView audioRecordView;
    private ArticleAudioItemView audioItemView;

    private ImageButton cameraButton;
    private ImageButton albumButton;
    private ImageButton audioButton;
    private ImageButton videoButton;

    private TextView permissionView;

    /**
     * The article being edited. readIntent always sets it, so later code reads it without null
     * checks.
     */
    protected Article article;
    private ArticlePublisher articleManager;
    /**
     * Content URI of the MediaStore row created for the next camera photo. It is kept in saved
     * state so that request 1 can still find the file if the activity is recreated while the
     * camera app is in front.
     */
    private Uri pictureUri;
    private Uri videoUri;
    /**
     * Id passed to the preview. -1 means the intent gave none, and readIntent then fills it from
     * the article.
     */
    private long articleId;
    /**
     * Status read from the intent extra (default 3). It is applied only to a newly created draft.
     */
    private int permission;
    /**
     * True from startAudioRecord until stopAudioRecord. While it is set, onBackPressed only
     * dismisses the recorder instead of leaving the page.
     */
    private boolean recording;
    /**
     * Set once the image guide has been scheduled, so refreshMedia schedules it at most once per
     * activity instance.
     */
    private boolean guideShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_editor_activity);
        // setup must run before the location request, because locate writes into article and
        // locationView, and both are assigned in setup.
        setup(savedInstanceState);
        ArticleEditorPermissions.askLocation(this);
        // articleManager is only used later, when the user confirms saving a draft in the back
        // dialog.
        articleManager = ArticlePublisher.getInstance();
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "进入新建文章页面");
        showPermissionGuide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "退出新建文章页面");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the EditText contents into the article first, so the parcel written below
        // includes text typed since the last save.
        saveInputs();
        super.onSaveInstanceState(outState);
        outState.putParcelable("ArticleEditorActivity:Article", article);
        outState.putParcelable("ArticleEditorActivity:pictureUri", pictureUri);
        outState.putParcelable("ArticleEditorActivity:videoUri", videoUri);
    }

    private void setup(Bundle savedInstanceState) {
        // The order matters: the article must exist before bindViews and showArticle read it.
        readIntent(savedInstanceState);
        bindViews();
        showArticle();
    }

    private void bindViews() {
        titleView = (EditText) findViewCast(R.id.new_article_title);
        contentView = (EditText) findViewCast(R.id.new_article_content);
        locationView = (EditText) findViewCast(R.id.new_article_location_details);

        cameraButton = (ImageButton) findViewCast(R.id.new_article_camera);
        cameraButton.setOnClickListener(this);

        albumButton = (ImageButton) findViewCast(R.id.new_article_album);
        albumButton.setOnClickListener(this);

        audioButton = (ImageButton) findViewCast(R.id.new_article_audio);
        audioButton.setOnClickListener(this);

        videoButton = (ImageButton) findViewCast(R.id.new_article_video);
        videoButton.setOnClickListener(this);

        permissionView = (TextView) findViewCast(R.id.new_article_permission);
        // Opens the visibility chooser; its result comes back as request 6.
        permissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSelect();
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击进入文章公开选择界面按钮");
            }
        });

        // Shared parent for the audio item view and the image container, which are added to it and
        // removed from it at runtime.
        mediaContainer = (ViewGroup) findViewCast(R.id.new_article_media_container);
    }

    /**
     * Saved state is applied after the intent extras, so a restored article wins over the one
     * passed in. A new draft is made only when both are null. In that case articleId is taken from
     * the draft and the status from the permission extra (default 3). A restored or passed-in
     * article gives its own id when the intent carries none.
     */
    private void readIntent(Bundle savedInstanceState) {
        article = getIntent().getParcelableExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY");
        articleId = getIntent().getLongExtra("me.everlive.jiayu.ui.family.ARTICLE_ID_INTENT_KEY", -1L);
        permission = getIntent().getIntExtra("me.everlive.jiayu.ui.family.ARTICLE_PERMISSION_INTENT_KEY", 3);
        restoreState(savedInstanceState);
        if (article == null) {
            article = ArticlePublisher.newDraft();
            articleId = article.getId();
            article.setStatus(permission);
        } else if (articleId == -1L) {
            articleId = article.getId();
        }
    }

    private void showArticle() {
        // The image container is created only when there is media to show; otherwise refreshMedia
        // creates it on the first addition.
        if (article.hasImages() || article.hasVideo()) {
            showImageContainer();
        }
        // A stored clip is shown from its full URL, while a freshly recorded clip is shown from
        // its local path in onRecordFinished.
        if (article.hashAudio()) {
            showAudio(article.getAudioFullUrl());
        }
        if (!StringUtils.isEmpty(article.getTitle())) {
            titleView.setText(article.getTitle());
        }
        if (!StringUtils.isEmpty(article.getContent())) {
            contentView.setText(article.getContent());
        }
        // Draws the status label for the article's current status, which is either restored or
        // newly set on a draft.
        updatePermissionView(article.getStatus());
    }

    private void restoreState(Bundle savedInstanceState) {
        // With no saved bundle the fields keep the values just read from the intent. With a
        // bundle, all three fields are overwritten, including with null.
        if (savedInstanceState != null) {
            article = savedInstanceState.getParcelable("ArticleEditorActivity:Article");
            pictureUri = savedInstanceState.getParcelable("ArticleEditorActivity:pictureUri");
            videoUri = savedInstanceState.getParcelable("ArticleEditorActivity:videoUri");
        }
    }

    @Override
    protected View inflateCustomView() {
        // Builds the toolbar's save-draft label. Tapping it goes through navigateBack, so it gets
        // the same save-or-exit prompt as the back key.
        TextView customView = new TextView(this);
        customView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_16sp));
        customView.setText(R.string.new_article_publish_save_draft);
        customView.setTextColor(getResources().getColor(R.color.white));
        customView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customView.setGravity(Gravity.CENTER_VERTICAL);
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        return customView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_article_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        if (id == R.id.new_article_preview_menu) {
            // Syncs the typed text before the emptiness check, so a title typed but not yet saved
            // still counts.
            saveInputs();
            // 预览页面打点
            AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击预览按钮");
            // An empty article only gets a toast; the preview opens only when there is something
            // to show.
            if (article.isEmpty()) {
                showToastRes(R.string.new_article_empty_article_tips);
            } else {
                previewArticle();
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // While recording, back is ignored if the recorder reports it is actively recording, and
        // dismisses the recorder otherwise; the page never closes in this branch.
        if (recording) {
            if (audioRecordView != null && (!audioRecordView.isRecording())) {
                stopAudioRecord();
            }
        } else {
            saveInputs();
            // An empty article closes the page with no prompt; anything else asks whether to save
            // it as a draft.
            if (article.isEmpty()) {
                super.onBackPressed();
            } else {
                showNormalDialog(-1,
                        R.string.new_article_save_as_draft_tips,
                        R.string.btn_exit_text, R.string.btn_save_text,
                        new DialogCallback.ButtonListener() {
                            @Override
                            public void onNegativeClick(DialogInterface dialog, Object state) {
                                // Exit closes the page without saving, and no result is set.
                                finish();
                                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "取消保存草稿");
                            }

                            @Override
                            public void onPositiveClick(DialogInterface dialog, Object state) {
                                // The publish date is stored in whole seconds. For example,
                                // 1,234,567 ms becomes 1,234.
                                article.setPublishDate(System.currentTimeMillis() / 1000);
                                // The draft is saved asynchronously, and finish() below runs
                                // without waiting for it. Errors are dropped by
                                // IgnoreErrorSubscriber, and success only writes a debug log.
                                articleManager.saveDraft(article).subscribe(new IgnoreErrorSubscriber<Boolean>() {
                                    @Override
                                    public void onNext(Boolean value) {
                                        onSaved(value);
                                    }

                                    public void onSaved(Boolean b) {
                                        Logger.debug("article has saved as draft");
                                    }
                                });
                                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "确定保存草稿");
                                Intent intent = new Intent();
                                // Returns the edited article to the caller with RESULT_OK, so the
                                // opening screen can show the new draft.
                                intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY", (Parcelable) article);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onNeutralClick(DialogInterface dialog, Object state) {

                            }
                        });
            }
        }
    }

    @Override
    protected void navigateBack() {
        // The toolbar's back arrow uses the same path as the hardware back key, so both trigger
        // the recording check and the draft prompt.
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_article_camera:
                // The camera button does not ask for permissions itself; it opens a sheet where
                // the user picks photo or video first.
                showCaptureMenu();
                break;
            case R.id.new_article_album:
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击添加相册图片按钮");
                // Album and video buttons, and onAddClick, only start a permission request; the
                // gated pickers below do the actual work.
                ArticleEditorPermissions.askReadStorage(this);
                break;
            case R.id.new_article_video:
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击添加本地视频按钮");
                ArticleEditorPermissions.askReadStorageAlt(this);
                break;
            case R.id.new_article_audio:
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击录音按钮");
                ArticleEditorPermissions.askAudioAndStorage(this);
                break;
        }
    }

    /**
     * Passes the article's current status, partial flag and selected group and friend ids, so the
     * chooser opens with them already selected.
     */
    private void openPermissionSelect() {
        Intent intent = new Intent(this, ArticlePermissionSelectActivity.class);
        intent.putExtra("me.everlive.jiayu.ui.family.PERMISSION_INTENT_KEY", article.getStatus());
        intent.putExtra("me.everlive.jiayu.ui.family.PERMISSION_IS_PARTIAL_INTENT_KEY", article.isPartialPublic());
        intent.putExtra("me.everlive.jiayu.ui.family.SELECTED_GROUP_IDS", article.getGroupIds());
        intent.putExtra("me.everlive.jiayu.ui.family.SELECTED_FRIEND_IDS", article.getFriendIds());
        // The result is handled as request 6 in onActivityResult.
        startActivityForResult(intent, 6);
    }

    private void showCaptureMenu() {
        new ActionSheetDialog(this).create()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addItem(R.string.new_article_capture_photo, ActionSheetDialog.TextColor.Black,
                        new ActionSheetDialog.OnActionSheetItemClickListener() {
                            @Override
                            public void onItemSelected(int which) {
                                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击拍照按钮");
                                ArticleEditorPermissions.askCameraAndStorage(ArticleEditorActivity.this);
                            }
                        })
                .addItem(R.string.new_article_capture_video, ActionSheetDialog.TextColor.Black,
                        new ActionSheetDialog.OnActionSheetItemClickListener() {
                            @Override
                            public void onItemSelected(int which) {
                                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击拍视频按钮");
                                // Only one video is kept per article, so if one exists the user
                                // must confirm before recording a replacement.
                                if (!article.hasVideo()) {
                                    ArticleEditorPermissions.askCameraAndStorageAlt(ArticleEditorActivity.this);
                                } else {
                                    showConfirm(0,
                                            R.string.new_article_capture_video_exist_prompt,
                                            new DialogCallback.ButtonListener() {
                                                @Override
                                                public void onNegativeClick(DialogInterface dialog, Object state) {

                                                }

                                                @Override
                                                public void onPositiveClick(DialogInterface dialog, Object state) {
                                                    ArticleEditorPermissions.askCameraAndStorageAlt(ArticleEditorActivity.this);
                                                }

                                                @Override
                                                public void onNeutralClick(DialogInterface dialog, Object state) {

                                                }
                                            });
                                }
                            }
                        }).show();
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    protected void onStorageDenied() {
        showToastRes(R.string.permission_read_external_storage_denied_prompt);
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    protected void pickMedia() {
        Intent intent = new Intent(this, MediaPickerActivity.class);
        startActivityForResult(intent, 3);
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    protected void showMediaPicker() {
        // Picking a video replaces any existing one (request 4 calls cleanVideo), so the user must
        // confirm first.
        if (article.hasVideo()) {
            showConfirm(-1, R.string.new_article_capture_video_exist_prompt,
                    new DialogCallback.ButtonListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, Object state) {

                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, Object state) {
                            openMediaPicker();
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, Object state) {

                        }
                    });
        } else {
            openMediaPicker();
        }
    }

    protected void openMediaPicker() {
        Intent intent = new Intent(this, MediaPickerActivity.class);
        // These picker extras make it return a single Video parcelable, which request 4 reads.
        intent.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_TYPE", false);
        intent.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_CHOICE_MODE", 0);
        startActivityForResult(intent, 4);
    }

    private void openImageRemark(ArticleImageContainer view, View itemView, int position) {
        Intent intent = new Intent(this, ArticleImageRemarkActivity.class);
        // When a video exists it takes the first cell of the container, so positions shift by one.
        // For example, tapping cell 2 opens image index 1.
        intent.putExtra("me.everlive.common.DEFAULT_INDEX_INTENT_KEY", article.hasVideo() ? position - 1 : position);
        intent.putParcelableArrayListExtra("me.everlive.common.IMAGES_INTENT_KEY", article.getImages());
        // The shared-element transition is used only on Lollipop and above; older versions start
        // the same request without options.
        if (AppUtil.isAboveLollipop()) {
            startActivityForResult(intent, 5,
                    ActivityOptions.makeSceneTransitionAnimation(this, itemView, "citycover").toBundle());
        } else {
            startActivityForResult(intent, 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled photo capture deletes the MediaStore row that captureImage inserted up
        // front, so no empty entry is left behind. Other cancelled requests go to the superclass.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1) {
                getContentResolver().delete(pictureUri, null, null);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            String path;
            switch (requestCode) {
                case 1:
                    // The photo is at the pictureUri chosen before launch, so the result intent is
                    // not read here.
                    path = FileUtils.getPathFromUri(pictureUri);
                    article.addLocalImage(path);
                    refreshMedia();
                    break;
                case 2:
                    // The old video is cleared first, so the article keeps at most one video.
                    article.cleanVideo();
                    // captureVideo sets no output URI, so the recorded video's location comes from
                    // the result intent.
                    videoUri = data.getData();
                    path = FileUtils.getPathFromUri(videoUri);
                    article.addLocalVideo(path, 0);
                    refreshMedia();
                    break;
                case 3:
                    if (data != null) {
                        List medias = data.getParcelableArrayListExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
                        article.addLocalImages(medias);
                        // The view refreshes only when at least one item was picked; a null or
                        // empty list leaves the screen as it was.
                        if (!(medias == null || medias.isEmpty())) {
                            refreshMedia();
                        }
                    }
                    break;
                case 4:
                    if (data != null) {
                        Video video = data.getParcelableExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
                        if (video != null) {
                            int point = SessionManager.getInstance().getUser().getPoint();
                            // The cost is 5 points per whole second of video, with the seconds
                            // rounded down. For example, 12,500 ms gives 12 × 5 = 60 points. The
                            // video is rejected when this is more than the user's balance.
                            int costPoints = MediaUtils.getVideoDuration(video.getPath()) / 1000 * 5;
                            if (costPoints > point) {
                                showToastRes(R.string.points_is_not_enough);
                                // This break leaves the switch, so the existing video stays and
                                // nothing is charged.
                                break;
                            }
                            article.cleanVideo();
                            article.addLocalVideo(video, 1);
                            refreshMedia();
                            showToast(getString(R.string.video_list_expend_points, point, costPoints));
                        }
                    }
                    break;
                case 5:
                    if (data != null) {
                        ArrayList medias = data.getParcelableArrayListExtra("me.everlive.common.IMAGES_INTENT_KEY");
                        article.setImages(medias);
                        // If the remark screen returns no images, refreshVideoArea decides whether
                        // the container still has a video to show or should be removed.
                        if (medias == null || medias.isEmpty()) {
                            refreshVideoArea();
                        } else {
                            imageContainer.setImages(article.getImages(), article.getLocalVideoPath());
                        }
                    }
                    break;
                case 6:
                    if (data != null) {
                        // If the extra is missing, status 2 is used.
                        int permission = data.getIntExtra("me.everlive.jiayu.ui.family.PERMISSION_INTENT_KEY", 2);
                        article.setStatus(permission);
                        // Only status 1 carries a group and friend selection. The old selection is
                        // cleared first, so the returned lists replace it rather than being added
                        // to it.
                        if (permission == 1) {
                            article.removeFriends();
                            article.removeGroups();
                            ArrayList groups = data.getParcelableArrayListExtra("me.everlive.jiayu.ui.family.SELECTED_GROUP_RESULT");
                            ArrayList users = data.getParcelableArrayListExtra("me.everlive.jiayu.ui.family.SELECTED_USER_RESULT");
                            article.addGroups(groups);
                            article.addFriends(users);
                        }
                        updatePermissionView(permission);
                    }
                    break;
                case 7:
                    // Any non-cancelled result from the video player removes the article's video.
                    removeVideo();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void removeVideo() {
        // Both the video object and its local path are cleared, so hasVideo turns false before the
        // area is redrawn.
        article.setVideo(null);
        article.setLocalVideoPath(null);
        refreshVideoArea();
    }

    private void updatePermissionView(int permission) {
        // Statuses 1, 2 and 3 each get their own label and background. Status 1 also depends on
        // isPartialPublic. Any other value leaves the view unchanged.
        switch (permission) {
            case 1:
                permissionView.setText(article.isPartialPublic()
                        ? R.string.new_article_permission_partial_title : R.string.new_article_permission_private_title);
                permissionView.setBackgroundResource(R.drawable.background_corners_gray_fill);
                break;
            case 2:
                permissionView.setText(R.string.new_article_permission_partial_public_tile);
                permissionView.setBackgroundResource(R.drawable.background_corners_jiayu_fill);
                break;
            case 3:
                permissionView.setText(R.string.new_article_permission_public_tile);
                permissionView.setBackgroundResource(R.drawable.background_corners_jiayu_fill);
                break;
        }
    }

    private void refreshMedia() {
        // The container is created on first use. showImageContainer already loads the images, so
        // setImages is called again only when the container existed before.
        if (imageContainer == null) {
            showImageContainer();
            maybeShowImageGuide();
        } else {
            maybeShowImageGuide();
            imageContainer.setImages(article.getImages(), article.getLocalVideoPath());
        }
    }

    private void maybeShowImageGuide() {
        if (!guideShown) {
            if (article.hasImages()) {
                // The short delay lets the container lay out its grid before showMediaGuide looks
                // for a child. If no child is found the guide is skipped, but guideShown is
                // already true, so it is not tried again.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMediaGuide();
                    }
                }, 50);
                guideShown = true;
            }
        }
    }

    private void refreshVideoArea() {
        // When any video or image remains, the container is redrawn using the video's full URL;
        // when nothing remains it is removed, if it exists.
        if (article.hasVideo() || article.hasImages()) {
            imageContainer.setImages(article.getImages(), article.getVideoFullUrl());
        } else {
            if (imageContainer != null) {
                hideImageContainer();
            }
        }
    }

    private void showImageContainer() {
        // A new container is created and appended to the media area each time this is called.
        // Callers check for an existing one first, so only one is attached at a time.
        imageContainer = new ArticleImageContainer(this);
        mediaContainer.addView(imageContainer);
        imageContainer.setOnClickImageItemListener(this);
        imageContainer.setImages(article.getImages(), article.getLocalVideoPath());
    }

    private void hideImageContainer() {
        mediaContainer.removeView(imageContainer);
        // Setting it to null lets refreshMedia know it must create a new container next time.
        imageContainer = null;
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void locate() {
        LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double longitude, double latitude, float accuracy, String address) {
                // An empty address keeps any location already stored on the article, but the
                // coordinates are always overwritten and the location field is set even to an
                // empty address.
                if (!StringUtils.isEmpty(address)) {
                    article.setLocation(address);
                }
                article.setLongitude(longitude);
                article.setLatitude(latitude);
                locationView.setText(address);
            }
        });
    }

    @NeedsPermission({Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void recordAudio() {
        // An article holds a single audio clip. Any playback is paused, and recording over the old
        // clip needs confirmation.
        if (article.hashAudio()) {
            if (audioItemView != null) {
                audioItemView.pauseIfPlaying();
            }
            showConfirm(-1, R.string.new_article_capture_audio_exist_prompt,
                    new DialogCallback.ButtonListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, Object state) {

                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, Object state) {
                            startAudioRecord();
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, Object state) {

                        }
                    });
        } else {
            startAudioRecord();
        }
    }

    private void startAudioRecord() {
        // A new recorder view is built each time. The listener below connects its start, finish
        // and error events to onRecordFinished.
        audioRecordView = new AudioRecordView(this);
        audioRecordView.setRecordingListener(new AudioRecordView.RecordingListener() {

            @Override
            public void onRecordingStarted(AudioRecordView view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击开始录音按钮");
            }

            @Override
            public void onRecordingFinished(AudioRecordView view, boolean success, String savedPath) {
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "新建文章页面", "点击完成录音按钮");
                onRecordFinished(view, success, savedPath);
            }

            @Override
            public void onRecordingError(AudioRecordView view, Exception error) {
                // Errors go through the same cleanup as a failed recording, so no audio is added.
                // A RecordException also shows the permission toast.
                onRecordFinished(view, false, null);
                if (error instanceof AudioRecorder.RecordException) {
                    showToastRes(R.string.permission_audio_record_denied_prompt);
                }
            }
        });
        audioRecordView.attachTo(this);
        applyViewHelper(contentView);
        // Set last, once the recorder is attached, so onBackPressed now handles back presses as
        // recorder dismissal.
        recording = true;
    }

    private void onRecordFinished(AudioRecordView view, boolean success, String audio) {
        // After a successful recording the recorder stays visible for one second; after a failure
        // it closes on the next loop.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAudioRecord();
            }
        }, success ? 1000 : 0);
        if (success) {
            // Only a successful recording adds the clip; a failed one leaves the article's audio
            // unchanged.
            article.addLocalAudio(audio);
            showAudio(audio);
        }
    }

    private void stopAudioRecord() {
        // Safe to call more than once: the null check allows a second call from the back key or a
        // delayed runnable, and both fields are reset every time.
        if (audioRecordView != null) {
            audioRecordView.detachFrom(this);
        }
        audioRecordView = null;
        recording = false;
    }

    private void showAudio(String audio) {
        // A blank path adds no view, so an audio view is only created for a real clip.
        if (!StringUtils.isBlank(audio)) {
            if (audioItemView == null) {
                audioItemView = new ArticleAudioItemView(this);
                // Index 0 places the audio row above the image container in the media area.
                mediaContainer.addView(audioItemView, 0);
            }
            audioItemView.setAudio(audio);
            // The delete listener is set again on every call; deleting asks for confirmation
            // first.
            audioItemView.setOnClickDeleteAudioListener(new ArticleAudioItemView.OnDeleteAudioListener() {
                @Override
                public void onDeleteAudio(ArticleAudioItemView view, String audio) {
                    showConfirm(-1,
                            R.string.new_article_delete_audio_confirm,
                            new DialogCallback.ButtonListener() {
                                @Override
                                public void onNegativeClick(DialogInterface dialog, Object state) {

                                }

                                @Override
                                public void onPositiveClick(DialogInterface dialog, Object state) {
                                    deleteAudio();
                                }

                                @Override
                                public void onNeutralClick(DialogInterface dialog, Object state) {

                                }
                            });
                }
            });
        }
    }

    private void deleteAudio() {
        // The clip is removed from the article first, then its row is removed and the field
        // cleared, so the next showAudio call builds a new view.
        article.deleteAudioFile();
        mediaContainer.removeView(audioItemView);
        audioItemView = null;
    }

    @OnPermissionDenied({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void onAudioDenied() {
        showToastRes(R.string.permission_audio_record_denied_prompt);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void onCameraDenied() {
        showToastRes(R.string.permission_camera_denied_prompt);
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    protected void onLocationDenied() {
        showToastRes(R.string.permission_location_denied_prompt);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void captureImage() {
        try {
            // A MediaStore row is inserted before the camera starts, so the camera writes into
            // that URI. Request 1 then reads it back, or deletes it if capture is cancelled.
            pictureUri = createMediaUri(false);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("orientation", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // With no output URI set, the camera app chooses where to save the video, and request 2
        // reads it from the result intent. The limit is in seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to ArticleEditorPermissions, which decides whether a gated
        // action or a denied handler runs.
        ArticleEditorPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    private Uri createMediaUri(boolean isVideo) {
        // The name is "EL_", then the current time in milliseconds, then .mp4 for a video or .png
        // for a photo.
        String filename = "EL_" + System.currentTimeMillis() + (isVideo ? ".mp4" : ".png");
        ContentValues values = new ContentValues();
        // The Images TITLE column is used for both kinds of row. Only the photo path calls this
        // method here.
        values.put(MediaStore.Images.Media.TITLE, filename);
        return getContentResolver().insert(
                isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , values);
    }

    @Override
    public void onImageClick(ArticleImageContainer container, View view, int position, boolean isVideo, Object data) {
        // A tap on the video cell plays it; a tap on any other cell opens the image remark screen
        // for that image.
        if (isVideo) {
            playVideo();
        } else {
            openImageRemark(container, view, position);
        }
    }

    @Override
    public void onAddClick(ArticleImageContainer container) {
        // The add cell in the grid starts the same flow as the album button.
        ArticleEditorPermissions.askReadStorage(ArticleEditorActivity.this);
    }

    private void playVideo() {
        // Playback needs a local file; a video that is only remote does nothing when tapped.
        if (!StringUtils.isEmpty(article.getLocalVideoPath())) {
            Intent intent = new Intent(this, ArticleVideoPlayActivity.class);
            intent.setData(Uri.fromFile(new File(article.getLocalVideoPath())));
            // The player is started for a result, so a returned result (request 7) removes the
            // video.
            startActivityForResult(intent, 7);
        }
    }

    private void previewArticle() {
        openPreview();
    }

    /**
     * The preview receives the article as a parcel together with articleId.
     */
    protected void openPreview() {
        Intent intent = new Intent(ArticleEditorActivity.this, WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", ArticlePreviewFragment.class.getName());
        intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY", (Parcelable) article);
        intent.putExtra("me.everlive.common.TOOLBAR_OVERLAY", true);
        intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_ID_INTENT_KEY", articleId);
        startActivity(intent);
    }

    private void saveInputs() {
        // Overwrites all three fields every time, including with empty strings, so clearing a
        // field also clears it on the article.
        article.setTitle(titleView.getText().toString());
        article.setContent(contentView.getText().toString());
        article.setLocation(locationView.getText().toString());
    }

    private void showPermissionGuide() {
        // singleUse ties the guide to PageKeys.PERMISSION_GUIDE, so the showcase library shows it
        // only once for that key.
        new MaterialShowcaseView.Builder(this)
                .setTarget(permissionView)
                .setDismissOnTouch(false)
                .setGuideImage(R.mipmap.guide_change_article_permission, 3)
                .setMaskColour(getResources().getColor(R.color.transparent_background))
                .withRectangleShape()
                .setShapePadding(4)
                .setDismissOnTargetTouch(true)
                .setDelay(500)
                .singleUse(PageKeys.PERMISSION_GUIDE)
                .show();
    }

    private void showMediaGuide() {
        // The guide points at the first image cell, which is at index 1 when a video fills cell 0.
        View itemView = imageContainer.getDragGridView().getChildAt(article.hasVideo() ? 1 : 0);
        if (itemView != null) {
            com.draverex.thridparty.materialshowcaseview.ShowcaseConfig config = new com.draverex.thridparty.materialshowcaseview.ShowcaseConfig();
            config.setDelay(500L);
            // The two guide steps share PageKeys.MEDIA_GUIDE and run in order: first the
            // drag-to-reorder hint, then the add-remark hint, both on the same cell.
            com.draverex.thridparty.materialshowcaseview.MaterialShowcaseSequence sequence =
                    new com.draverex.thridparty.materialshowcaseview.MaterialShowcaseSequence(this, PageKeys.MEDIA_GUIDE);
            sequence.setConfig(config);
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(itemView)
                    .setGuideImage(R.mipmap.guide_move_image, 1)
                    .setShapePadding(2)
                    .setTargetTouchable(true)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.transparent_background))
                    .build());
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(itemView)
                    .setDismissOnTouch(false)
                    .setDismissOnTargetTouch(true)
                    .setTargetTouchable(true)
                    .setGuideImage(R.mipmap.guide_remark_image, 1)
                    .setShapePadding(7)
                    .setMaskColour(getResources().getColor(R.color.transparent_background))
                    .build());
            sequence.start();
        }
    }
}
