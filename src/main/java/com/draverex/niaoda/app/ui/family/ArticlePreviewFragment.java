/*
 * Previews an article draft in a web view and can publish it. onCreate takes the article from the
 * arguments or, when none is given, loads it by id from ArticlePublisher. Either way
 * updateShareMenu computes a video thumbnail on a worker thread and then points the web view at a
 * bundled asset page. That page pulls its data through two JS callbacks registered in
 * restoreState: a user folder base URL and a JSON payload built from the current article and
 * thumbnail path. The publish menu item hands the draft to ArticlePublisher and opens
 * DashboardActivity.
 */
package com.draverex.niaoda.app.ui.family;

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
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.tools.CallbackWebViewClient;
import com.draverex.niaoda.common.tools.WorkerThread;
import com.draverex.niaoda.common.tools.media.MediaUtils;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticlePreviewFragment extends WebViewFragment
{
  private boolean isNewArticle;
  private long articleId;
  private Article article;
  private boolean jsBridgeReady = false;
  private String mediaPath;
  private ArticlePublisher articleRepository;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.articleRepository = ArticlePublisher.getInstance();
    Bundle arguments = getArguments();
    if (arguments != null)
    {
      this.article = ((Article)arguments.getParcelable("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY"));
      this.articleId = arguments.getLong("me.everlive.jiayu.ui.family.ARTICLE_ID_INTENT_KEY");
      // isNewArticle is true when the arguments carry no article; without any arguments it stays
      // false, article stays null and articleId stays 0.
      this.isNewArticle = (this.article == null);
    }
    // The menu exists only when an article was passed in; onCreateOptionsMenu also requires
    // isNewArticle to be false, which with arguments present means the same thing.
    setHasOptionsMenu(this.article != null);
    setTitleRes(R.string.new_article_preview_title);
    // Without a passed article the draft is fetched by id first, and loadContent calls
    // updateShareMenu once the article arrives.
    if (this.article == null)
      loadContent();
    else
      updateShareMenu();
  }

  private void updateShareMenu()
  {
    WorkerThread.getInstance().post(new Runnable()
    {
      @Override
      public void run()
      {
        // Runs on the worker thread; mediaPath is assigned before setUrl, so the thumbnail path is
        // already set when the page is requested and later asks for its preview data.
        ArticlePreviewFragment.this.mediaPath = MediaUtils.getVideoThumbnail(ArticlePreviewFragment.this.article.getLocalVideoPath());
        ArticlePreviewFragment.this.setUrl("file:///android_asset/post-preview.html");
      }
    });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    if (!this.isNewArticle)
      inflater.inflate(R.menu.article_preview_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    // Only the publish item is handled here; every other item goes to the superclass.
    if (itemId == R.id.new_article_publish_menu)
    {
      AppNavigator.showNotification(AppNavigator.TabTitles.FAMILY_PAGE, "文章预览页", "点击发布按钮");
      // initWebView publishes the draft and then opens the dashboard.
      initWebView();
      handled = true;
    }
    else
    {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  private void loadContent()
  {
    ArticlePublisher.getInstance().getArticle(this.articleId).subscribe(new IgnoreErrorSubscriber()
    {
      @Override
      public void onNext(Object result)
      {
        // The stream value is cast to Article, then stored and used to load the preview page.
        onArticleLoaded((Article)result);
      }

      public void onArticleLoaded(Article loadedArticle)
      {
        ArticlePreviewFragment.this.article = loadedArticle;
        ArticlePreviewFragment.this.updateShareMenu();
      }
    });
  }

  @Override
  protected void restoreState(Bundle savedInstanceState)
  {
    super.restoreState(savedInstanceState);
    // The flag makes sure the two callbacks are added only once, even if restoreState runs again
    // on the same fragment instance.
    if (!this.jsBridgeReady)
    {
      this.jsBridgeReady = true;
      addJsCallback("getAvatarBaseUrl", new CallbackWebViewClient.JsCallback()
      {
        @Override
        public void onCallback(Object data, CallbackWebViewClient.JsResponder responder)
        {
          // Answers the page's request with the user folder URL built by OssService.
          responder.respond(OssService.OssUrlBuilder.userFolderUrl());
        }
      });
      addJsCallback("getArticlePreviewJsonData", new CallbackWebViewClient.JsCallback()
      {
        @Override
        public void onCallback(Object data, CallbackWebViewClient.JsResponder responder)
        {
          // The payload is rebuilt on each call, so it reflects whatever article and mediaPath
          // hold at that moment; with a null article only the user fields and fixed values are
          // filled.
          responder.respond(new Gson().toJson(new ArticlePreviewFragment.ArticlePreviewPayload(ArticlePreviewFragment.this.article, ArticlePreviewFragment.this.mediaPath)));
        }
      });
    }
  }

  private void initWebView()
  {
    // The article and its id go to ArticlePublisher before the dashboard opens.
    this.articleRepository.publishDraft(this.article, this.articleId);
    openDashboard();
  }

  private void openDashboard()
  {
    Intent intent = new Intent(getContext(), DashboardActivity.class);
    // The action string is the only data passed to DashboardActivity.
    intent.setAction("FINISH_PUBLISH_ARTICLE");
    startActivity(intent);
  }

  /**
   * Gson serializes this with the SerializedName keys and by default drops null fields, so a
   * missing thumbnail leaves out "file_media_thumb" entirely. All three id fields take the session
   * user id, and active and status are fixed to 1.
   */
  private static class ArticlePreviewPayload
  {

    @SerializedName("user_id")
    private long userId = SessionManager.getInstance().getUserId();

    @SerializedName("author_id")
    private long authorId = SessionManager.getInstance().getUserId();

    @SerializedName("writer_id")
    private long writerId = SessionManager.getInstance().getUserId();

    @SerializedName("active")
    private int active = 1;

    @SerializedName("status")
    private int status = 1;

    @SerializedName("user")
    private UserSummary user = new UserSummary();

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("file_image")
    private List<BaseArticle.ArticleImage> images;

    @SerializedName("file_audio")
    private String audioFile;

    @SerializedName("file_media")
    private String mediaFile;

    @SerializedName("location")
    private String location;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lng")
    private double longitude;

    @SerializedName("publish_date")
    private String publishDate;

    @SerializedName("file_media_thumb")
    private String mediaThumbFile;

    public ArticlePreviewPayload(Article article, String thumbnailPath)
    {
      // The user block always comes from the current session, not from the article.
      this.user.setId(SessionManager.getInstance().getUserId());
      this.user.setAvatar(SessionManager.getInstance().getUser().getAvatar());
      this.user.setDisplayName(SessionManager.getInstance().getDisplayName());
      if (article != null)
      {
        this.title = article.getTitle();
        this.content = StringUtils.nullToEmpty(article.getContent());
        copyImages(article.getImages());
        this.audioFile = StringUtils.isEmpty(article.getLocalAudioPath()) ? StringUtils.EMPTY
            : Uri.fromFile(new File(article.getLocalAudioPath())).toString();
        this.mediaFile = StringUtils.isEmpty(article.getLocalVideoPath()) ? StringUtils.EMPTY
            : Uri.fromFile(new File(article.getLocalVideoPath())).toString();
        this.location = article.getLocation();
        this.latitude = article.getLatitude();
        this.longitude = article.getLongitude();
        // The stored publish date is multiplied by 1000 to give milliseconds, so 1500 becomes
        // 1,500,000; the 1000L keeps the product in long arithmetic.
        this.publishDate = DateUtils.format("yyyyMMddHHmmss", article.getPublishDate() * 1000L);
        if (!StringUtils.isEmpty(thumbnailPath))
          this.mediaThumbFile = Uri.fromFile(new File(thumbnailPath)).toString();
      }
    }

    private void copyImages(List<BaseArticle.ArticleImage> sourceImages)
    {
      // The list is always created, so a null source still serializes as an empty "file_image"
      // array.
      this.images = new ArrayList<>();
      if (sourceImages != null)
        for (BaseArticle.ArticleImage sourceImage : sourceImages)
        {
          BaseArticle.ArticleImage previewImage = new BaseArticle.ArticleImage();
          // Each image is copied into a new object, so converting its src to a file URI and
          // replacing a null desc or gps with "" leaves the article's own images unchanged.
          previewImage.setSrc(StringUtils.isEmpty(sourceImage.getSrc()) ? StringUtils.EMPTY
              : Uri.fromFile(new File(sourceImage.getSrc())).toString());
          previewImage.setDesc(StringUtils.nullToEmpty(sourceImage.getDesc()));
          previewImage.setDate(sourceImage.getDate());
          previewImage.setGps(StringUtils.nullToEmpty(sourceImage.getGps()));
          previewImage.setResId(sourceImage.getResId());
          this.images.add(previewImage);
        }
    }
  }
}
