/*
 * Singleton for article work beyond a single publish: draft rows in the article table, retrying
 * failed publishes, a cached favorites list, remote deletion, annotations, and opening or sharing
 * posts. onShown resets stored states and starts a worker-thread check that republishes state 2
 * articles every 60 seconds while active; onHidden cancels it. Each retry's outcome goes to
 * PublishCallback. Missing files and upload errors move the article to state 5, where
 * loadRecentDrafts finds it, and other failures leave state 2 for the next check. The publish path
 * sets state 3 while in flight and state 4 once published.
 */
package com.draverex.niaoda.app.core.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.event.ArticleHolder;
import com.draverex.niaoda.app.event.IdHolder;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.ViewLifecycle;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.dao.ArticleTable;
import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.database.dao.FavoriteTable;
import com.draverex.niaoda.app.data.database.dao.TimelineTable;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.response.PointResponseData;
import com.draverex.niaoda.app.data.http.response.PublishArticleResponseData;
import com.draverex.niaoda.app.data.model.AnnotationEntity;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseTimeLine;
import com.draverex.niaoda.app.data.model.FavoriteEntity;
import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;
import com.draverex.niaoda.app.ui.family.FamilyPostFragment;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiResponseException;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.ShareBuilder;
import com.draverex.niaoda.common.tools.WorkerThread;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ArticlePublisher implements ViewLifecycle {
    private static ArticlePublisher instance = null;
    /**
     * Holds the favorites table despite its name. fetchFavorites, getCachedFavorites and
     * removeFavorite read and write through it.
     */
    private FavoriteTable articleStore;
    /**
     * Set by onShown and cleared by onHidden. The exit check stops rescheduling itself once this
     * is false.
     */
    private boolean active;
    /**
     * Each run checks active first, so a run already queued when onHidden is called returns
     * without loading drafts or rescheduling.
     */
    private Runnable exitCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                Logger.debug("Exit failed publish article check");
                return;
            }

            List<Article> failedArticles = loadFailedDrafts();
            retryFailedPublishes(failedArticles);
            scheduleExitCheck();
        }
    };

    private ArticlePublisher() {
        this.articleStore = FavoriteTable.getInstance();
    }

    public static ArticlePublisher getInstance() {
        if (instance == null) {
            synchronized (ArticlePublisher.class) {
                if (instance == null) {
                    instance = new ArticlePublisher();
                }
            }
        }
        return instance;
    }

    /**
     * The id is the negated current time in milliseconds, so local drafts have negative ids.
     * ArticlePublishTask uses a negative draft id to insert the draft rather than update it.
     */
    public static Article newDraft() {
        Article draft = new Article();
        draft.setId(-System.currentTimeMillis());
        return draft;
    }

    @Override
    public void onShown() {
        active = true;
        // States are reset before the first check is scheduled, and that check runs 60 seconds
        // later.
        clearLocalCache();
        scheduleExitCheck();
    }

    @Override
    public void onHidden() {
        WorkerThread.getInstance().cancel(exitCheckTask);
        SessionManager.getInstance().removeListener(this);
        active = false;
    }

    private void clearLocalCache() {
        ArticleTable.getInstance().resetStates();
    }

    public Observable<Boolean> saveDraft(final Article draft) {
        return Observable.just(draft).map(new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Emits true only when save returns a value greater than zero.
                return ArticleTable.getInstance().save(article) > 0L;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public List<Article> loadRecentDrafts() {
        return ArticleTable.getInstance().findByState(5);
    }

    public boolean removeDraft(long localId) {
        return ArticleTable.getInstance().deleteById(localId);
    }

    public void removeDrafts(List<Article> originDrafts) {
        ArticleTable.getInstance().removeIn(originDrafts);
    }

    /**
     * Assigns newId before publishing, so the task sends it as the draft id. A null article is
     * ignored.
     */
    public void publishDraft(Article article, long newId) {
        if (article != null) {
            article.setId(newId);
            publishDraft(article);
        }
    }

    public Observable<ApiResponse<List<FavoriteEntity>>> fetchFavorites() {
        // The filter always returns true, so every response passes through. On error code 0 the
        // cache is replaced in full by deleteAll followed by insertList.
        return ApiClient.getFavorites().filter(new Func1<ApiResponse<List<FavoriteEntity>>, Boolean>() {
            @Override
            public Boolean call(ApiResponse<List<FavoriteEntity>> response) {
                if (response.getErrorCode() == 0) {
                    articleStore.deleteAll();
                    articleStore.insertList(response.getData());
                }
                return true;
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public List<FavoriteEntity> getCachedFavorites() {
        return articleStore.findAll();
    }

    public Observable<ApiObjectResponse> removeFavorite(final long favoriteId) {
        return ApiClient.deleteFavorite(favoriteId)
                .map(new Func1<ApiObjectResponse, ApiObjectResponse>() {
                    @Override
                    public ApiObjectResponse call(ApiObjectResponse response) {
                        // The local row is removed only after the server confirms the delete with
                        // code 0.
                        if (response.getErrorCode() == 0) {
                            articleStore.deleteById(favoriteId);
                        }
                        return response;
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * State 4 is set, and changeId runs while the article still has its old id. ArticlePublishTask
     * assigns the new id afterwards.
     */
    public void markPublished(Article article, long newId) {
        if (article != null) {
            article.setState(4);
            ArticleTable.getInstance().changeId(article, newId);
        }
    }

    /**
     * Only a RuntimeException wrapping FileNotFoundException or UploadException sends the article
     * back to drafts and tells the user. Anything else, including a null e, sets state 2 so the
     * exit check retries it. PublishCallback.onOffline calls this with null.
     */
    public static void onPublishError(Article article, Throwable e) {
        if (article == null) {
            return;
        }
        if (e instanceof RuntimeException &&
                (e.getCause() instanceof FileNotFoundException || e.getCause() instanceof UploadException)) {
            notifyPublishFailure(article);
        } else {
            article.setState(2);
            ArticleTable.getInstance().updateFields(article);
        }
    }

    /**
     * Sets state 5 and saves the article in the background, ignoring errors. It then shows a toast
     * on the current activity if there is one, sets the draft_notification flag and posts an
     * ArticleHolder event.
     */
    private static void notifyPublishFailure(Article article) {
        article.setState(5);
        // The save is fire-and-forget, so the toast, flag and event below do not wait for it to
        // finish.
        getInstance().saveDraft(article).subscribe(new IgnoreErrorSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                // ignored
            }
        });
        BaseActivity activity = ActivityStack.getInstance().getCurrent();
        if (activity != null) {
            activity.showToast(activity.getString(R.string.article_publish_failed_msg, article.getShortDisplayContent()));
        }
        ConfigTable.getInstance().saveValue("draft_notification", "true");
        RxBus.getInstance().post(new ArticleHolder(article));
    }


    public Observable<String> resolveImageUrl(final String originalUrl) {
        return Observable.just(originalUrl).map(new Func1<String, String>() {
            @Override
            public String call(String src) {
                try {
                    // Uploads the file at the given path with the same arguments as
                    // ArticlePublishTask.uploadFile. Any failure is rethrown as a RuntimeException
                    // and reaches the subscriber's onError.
                    return OssService.getInstance().uploadWithMetadata(src, 2, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public String getAnnotationColor() {
        return ConfigTable.getInstance().getUserValue("anno_color");
    }

    public Observable<ApiObjectResponse> saveAnnotation(long id, AnnotationEntity entity) {
        return ApiClient.saveAnnotation(id, entity).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ApiObjectResponse> deleteRemoteArticle(long postId) {
        final long articleId = postId;
        // Only on error code 0 are the article row and the timeline post deleted and an IdHolder
        // event posted. The response is returned either way.
        return ApiClient.deletePost(postId).map(new Func1<ApiObjectResponse, ApiObjectResponse>() {
            @Override
            public ApiObjectResponse call(ApiObjectResponse response) {
                if (response.getErrorCode() == 0) {
                    ArticleTable.getInstance().deleteById(articleId);
                    TimelineTable.getInstance().deletePost(articleId);
                    postArticleDeleted(articleId);
                }
                return response;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void postArticleDeleted(long deletedArticleId) {
        RxBus.getInstance().post(new IdHolder(deletedArticleId));
    }

    public void openTimelinePost(Activity activity, BaseTimeLine timeLine, int mode) {
        if (activity == null || timeLine == null) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", FamilyPostFragment.class.getName());
        // The cast requires the timeline object to be Parcelable, or this line throws
        // ClassCastException.
        intent.putExtra("me.everlive.jiayu.ui.family.POST", (Parcelable) timeLine);
        intent.putExtra("me.everlive.jiayu.ui.family.MODE", mode);
        intent.putExtra("me.everlive.common.TOOLBAR_OVERLAY", true);
        activity.startActivity(intent);
    }

    public void shareTimeline(Activity activity, BaseTimeLine timeLine, SocializeListeners.SnsPostListener listener) {
        if (activity == null || timeLine == null) {
            return;
        }
        // Uses the share image when it is non-empty, otherwise the first image URL, which must
        // then be non-null.
        String imagePath = timeLine.getShareImg() != null && !timeLine.getShareImg().isEmpty() ?
                timeLine.getShareImg() : timeLine.getFirstImageUrl().toString();
        // The link is the HTML host plus post-social.php, keyed by the timeline's social token.
        String shareUrl = HostConfig.getHtmlUrl() + "post-social.php?k=" + timeLine.getSocialToken();
        String content = activity.getString(R.string.article_share_message, timeLine.getUser().getName());
        UMImage image = new UMImage(activity, imagePath);
        ShareBuilder.create().setTitle(timeLine.getTitle()).setContent(content)
                .setTargetUrl(shareUrl).setImage(image).share(activity, listener);
    }

    public Observable<ApiResponse<PointResponseData>> submitPoints(String comment, long postId) {
        return ApiClient.share(comment, postId).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Article> getArticle(long draftId) {
        return Observable.just(draftId).map(new Func1<Long, Article>() {
            @Override
            public Article call(Long aLong) {
                return ArticleTable.getInstance().findById(aLong);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void scheduleExitCheck() {
        // Runs exitCheckTask once after 60 seconds. The task reschedules itself for as long as
        // active stays true.
        WorkerThread.getInstance().postDelayed(exitCheckTask, 60000L);
    }

    private List<Article> loadFailedDrafts() {
        return ArticleTable.getInstance().findByState(2);
    }

    private void retryFailedPublishes(List<Article> articles) {
        // A null or empty list means nothing to retry.
        if (articles == null || articles.isEmpty()) {
            return;
        }
        Logger.debug("Check failed publish article. failed count:" + articles.size());
        for (Article article : articles) {
            publishDraft(article);
        }
    }

    private void publishDraft(Article article) {
        // State 3 is stored before the task starts, so a later check, which loads only state 2,
        // does not pick the article up again while it is in flight.
        ArticleTable.getInstance().updateState(3,
                article.getId());
        // The article's own id is passed as the draft id.
        ArticlePublishTask.create(article, article.getId()).publish().subscribe(new PublishCallback(article));
    }

    public void openWebPage(Fragment fragment, String url) {
        openWebPage(fragment.getActivity(), url);
    }

    public void openWebPage(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", ArticleDetailFragment.class.getName());
        intent.putExtra("me.everlive.common.URL", url);
        intent.putExtra("me.everlive.common.TOOLBAR_OVERLAY", false);
        intent.putExtra("me.everlive.common.IS_CLOSEABLE", true);
        intent.putExtra("me.everlive.jiayu.ui.family.IS_SHARE_CONTROL_BY_WEBVIEW", true);
        activity.startActivity(intent);
    }

    public static void subscribeFavorite(String socialToken, Subscriber<ApiObjectResponse> callback) {
        ApiClient.addFavorite(socialToken).subscribe(callback);
    }


    public static void subscribeLike(String socialToken, Subscriber<ApiObjectResponse> callback) {
        ApiClient.likePost(socialToken).subscribe(callback);
    }

    /**
     * Turns the outcome of one publish into user feedback and the next stored state. Success shows
     * a toast, server rejections go back to drafts, and other errors go through onPublishError.
     */
    private static class PublishCallback extends ApiSubscriber<PublishArticleResponseData> {
        private Article article;

        public PublishCallback(Article article) {
            this.article = article;
        }

        @Override
        protected void onSuccess(ApiResponse<PublishArticleResponseData> response) {
            // Assumes a successful response always carries data and keeps its social token on the
            // article.
            article.setSocialToken(response.getData().getSocialToken());
            BaseActivity activity = ActivityStack.getInstance().getCurrent();
            if (activity != null) {
                activity.showToastRes(R.string.article_publish_success_msg);
            }
        }

        @Override
        protected void onFailure(ApiResponse<PublishArticleResponseData> response) {
            notifyPublishFailure(article);
        }

        @Override
        protected void onOffline() {
            onPublishError(article, null);
        }

        /**
         * Two shapes count as a server rejection and go to onFailure: a direct
         * ApiResponseException, or a RuntimeException whose cause is an ExecutionException
         * wrapping a VolleyError whose cause is an ApiResponseException. The cast assumes the
         * ExecutionException's cause is a VolleyError. Everything else goes to onPublishError. For
         * example, a RuntimeException wrapping the FileNotFoundException from uploadFile reaches
         * onPublishError and the article becomes state 5.
         */
        @Override
        public void onError(Throwable e) {
            if (e instanceof ApiResponseException) {
                onFailure((ApiResponse) ((ApiResponseException) e).getResponse());
            } else if (e instanceof RuntimeException) {
                Throwable cause = e.getCause();
                if (cause instanceof ExecutionException) {
                    VolleyError volleyError = (VolleyError) cause.getCause();
                    if (volleyError.getCause() instanceof ApiResponseException) {
                        onFailure((ApiResponse) ((ApiResponseException) volleyError.getCause()).getResponse());
                    } else {
                        onPublishError(article, e);
                    }
                } else {
                    onPublishError(article, e);
                }
            } else {
                onPublishError(article, e);
            }
        }
    }

}
