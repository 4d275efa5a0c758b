/*
 * Publishes one article. It saves the article as state 3, uploads its local images, audio and
 * video to object storage, writes the uploaded locations back onto the article, then submits it to
 * the API. The steps are separate observables that are concatenated and buffered into one batch,
 * so submitArticle runs only after every upload has finished. Any upload error ends the chain
 * before the API call. On error code 0 the article is marked published under its server id and a
 * TimeRange event is posted. The work runs on the io scheduler and results arrive on the main
 * thread.
 */
package com.draverex.niaoda.app.core.timeline;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.event.TimeRange;
import com.draverex.niaoda.app.data.database.DatabaseHelper;
import com.draverex.niaoda.app.data.database.dao.ArticleTable;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.response.PublishArticleResponseData;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.tools.media.MediaUtils;
import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscodeOptions;
import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscoderFactory;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ArticlePublishTask {
    /**
     * Sent with the publish request. saveDraftState inserts a new row only when this is negative
     * and the article is in state 1.
     */
    private long draftId;
    private Article article;
    private ArticleTable articleStore;

    private ArticlePublishTask(Article article, long draftId) {
        this.article = article;
        this.draftId = draftId;
        this.articleStore = (ArticleTable) DatabaseHelper.Table.Article.getTable();
    }

    public static ArticlePublishTask create(Article article, long draftId) {
        return new ArticlePublishTask(article, draftId);
    }

    public Observable<ApiResponse<PublishArticleResponseData>> publish() {
        int slotCount = 1;

        int imageCount = article.getImagesCount();
        Observable<String> images = uploadImages();

        Observable<String> audios = uploadAudio();

        Observable<String> videos = uploadVideo();

        Observable<Article> articles = prepareDraft();
        // concat subscribes to each source only after the previous one completes, so the draft row
        // is written before any upload starts and the uploads run one after another.
        Observable<Serializable> observable = Observable.<Serializable>concat(articles, images, audios, videos);

        // one buffer holds the draft, every image, the audio and the video results
        if (imageCount > 1) {
            slotCount = imageCount;
        }
        // With 4 images the size is 4 + 3 = 7: the draft, four image paths, one audio item and one
        // video item. With 0 or 1 image it is 1 + 3 = 4. If fewer items arrive, buffer emits the
        // shorter list on completion, so the map below still runs once.
        slotCount += 3;
        return observable.buffer(slotCount).map(
                new Func1<List<Serializable>, Article>() {
                    @Override
                    public Article call(List<Serializable> objects) {
                        // The buffered values are dropped, because each upload step has already
                        // written its result into the article that is submitted.
                        return article;
                    }
                }).flatMap(new Func1<Article, Observable<ApiResponse<PublishArticleResponseData>>>() {
            @Override
            public Observable<ApiResponse<PublishArticleResponseData>> call(Article article) {
                return submitArticle();
            }
        }).map(new Func1<ApiResponse<PublishArticleResponseData>, ApiResponse<PublishArticleResponseData>>() {
            @Override
            public ApiResponse<PublishArticleResponseData> call(ApiResponse<PublishArticleResponseData> response) {
                // Only error code 0 marks the article published. Other responses reach the
                // subscriber unchanged.
                if (response.getErrorCode() == 0) {
                    onPublished(response.getData().getPostId(), response.getData().getSocialToken());
                }
                return response;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<Article> prepareDraft() {
        return Observable.just(1).map(new Func1<Integer, Article>() {
            @Override
            public Article call(Integer integer) {
                saveDraftState();
                return article;
            }
        });
    }

    private Observable<String> uploadImages() {
        // Emits one item per image: the local path that was uploaded, or an empty string. Any
        // failure is wrapped in a RuntimeException, which ends the whole publish before
        // submission.
        return Observable.from(article.getImages()).map(new Func1<BaseArticle.ArticleImage, String>() {
            @Override
            public String call(BaseArticle.ArticleImage articleImage) {
                try {
                    return uploadImage(articleImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("Image not uploaded.", e);
                }
            }
        });
    }

    /**
     * The order matters. markPublished and postPublishEvent still see the temporary id returned by
     * article.getId(), and only after that is the server id assigned.
     */
    private void onPublished(long newArticleId, String socialToken) {
        article.setSocialToken(socialToken);
        ArticlePublisher.getInstance().markPublished(article, newArticleId);
        postPublishEvent(article.getId(), newArticleId);
        article.setId(newArticleId);
    }

    private void postPublishEvent(long tempArticleId, long newArticleId) {
        TimeRange range = new TimeRange(tempArticleId, newArticleId);
        RxBus.getInstance().post(range);
    }

    private Observable<String> uploadVideo() {
        return Observable.just(article).map(new Func1<Article, String>() {
            @Override
            public String call(Article article) {

                String valid;
                // A local video is transcoded first. If compression throws, the original file is
                // uploaded instead.
                if (article.isVideoFromLocal()) {
                    try {
                        valid = compressVideo(ArticlePublishTask.this.article.getLocalVideoPath());
                    } catch (Exception e) {
                        Logger.info("Error occurred when compress video, Use original video to upload.", e);
                        valid = ArticlePublishTask.this.article.getLocalVideoPath();
                    }
                } else {
                    // An empty string passes through the upload and cover steps unchanged, so no
                    // video work is done.
                    valid = StringUtils.EMPTY;
                }
                return valid;
            }
        }).map(new Func1<String, String>() {
            @Override
            public String call(String videoPath) {
                String result;
                if (StringUtils.isEmpty(videoPath)) {
                    result = StringUtils.EMPTY;
                } else {
                    try {
                        if (!FileUtils.exists(videoPath)) {
                            throw new FileNotFoundException(videoPath);
                        }
                        ObjectMetadata metadata = new ObjectMetadata();
                        // The duration from getVideoDuration is divided by 1000 and stored as text
                        // in the user metadata, next to where the video came from.
                        metadata.addUserMetadata("x-oss-meta-time", MediaUtils.getVideoDuration(videoPath) / 1000 + "");
                        metadata.addUserMetadata("x-oss-meta-local", article.getVideoWhereFrom() + "");
                        result = OssService.getInstance().uploadWithMetadata(videoPath, 3, metadata);
                        // The upload result is stored on the article so that the API submission
                        // carries it in place of the local path.
                        article.setVideo(result);
                        if (!videoPath.equals(article.getLocalVideoPath())) {
                            // 删除压缩后的视频
                            FileUtils.deleteFile(videoPath);
                        }
                    } catch (Exception e) {
                        Logger.info("Error occurred while upload video to server", e);
                        throw new RuntimeException(e);
                    }
                }
                return result;
            }
        }).map(new Func1<String, String>() {
            @Override
            public String call(String url) {
                // The thumbnail is made from the original local path, not from the compressed
                // copy, and is uploaded together with the video's upload result.
                if (StringUtils.isEmpty(url)) {
                    url = StringUtils.EMPTY;
                } else {
                    try {
                        String videoCover = MediaUtils.getVideoThumbnail(article.getLocalVideoPath());
                        OssService.getInstance().uploadWithKey(url, videoCover);
                    } catch (Exception e) {
                        Logger.info("Error occurred while upload video cover to server", e);
                        throw new RuntimeException(e);
                    }
                }
                return url;
            }
        });
    }

    private Observable<String> uploadAudio() {
        return Observable.just(article).map(new Func1<Article, String>() {
            @Override
            public String call(Article article) {
                try {
                    String result;
                    // Only a local audio file is uploaded, and its result replaces the audio on
                    // the shared article. Otherwise this step emits an empty string.
                    if (article.isAudioFromLocal()) {
                        result = uploadFile(article.getLocalAudioPath());
                        ArticlePublishTask.this.article.setAudio(result);
                    } else {
                        result = StringUtils.EMPTY;
                    }
                    return result;
                } catch (Exception e) {
                    Logger.info("upload audio error", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Both branches set state 3. A new draft (state 1 with a negative draftId) has no row yet and
     * is inserted, so a failed publish can be retried, and every other article gets updateAll. The
     * method always returns true.
     */
    private boolean saveDraftState() {
        if (article.getState() == 1 && draftId < 0L) {
            article.setState(3);
            articleStore.insert(article);
        } else {
            article.setState(3);
            articleStore.updateAll(article);
        }
        return true;
    }

    /**
     * A missing file throws FileNotFoundException. Once wrapped in a RuntimeException,
     * onPublishError sends the article back to drafts instead of retrying it.
     */
    private String uploadFile(String path) throws ClientException, ServiceException, FileNotFoundException {
        if (!FileUtils.exists(path)) {
            throw new FileNotFoundException();
        }
        return OssService.getInstance().uploadWithMetadata(path, 2, null);
    }

    /**
     * Returns the local path that was uploaded, not the URL. A null or non-local image gives an
     * empty string. After upload the image's src becomes the URL and it is no longer marked local,
     * so a later retry skips it.
     */
    private String uploadImage(BaseArticle.ArticleImage image)
            throws ClientException, ServiceException, UploadException, FileNotFoundException {
        String imagePath;
        if (image == null || !image.isLocalImage()) {
            imagePath = StringUtils.EMPTY;
        } else {
            Logger.debug("Start upload image:" + image.getSrc());
            imagePath = image.getSrc();
            if (!FileUtils.exists(imagePath)) {
                throw new FileNotFoundException(imagePath);
            }
            String imageUrl = OssService.getInstance().uploadArticleImage(image);
            applyImageUrl(image, imageUrl);
        }
        return imagePath;
    }

    private void applyImageUrl(BaseArticle.ArticleImage image, String imageUrl) {
        image.setSrc(imageUrl);
        image.setLocalImage(false);
    }

    /**
     * An output file already at the target path is reused, so a retried publish does not transcode
     * again. If buildOutputPath gives an empty path, that empty path is returned and the video
     * step treats it as no video.
     */
    private String compressVideo(String videoPath) throws InterruptedException, ExecutionException {
        String targetPath = TranscoderFactory.buildOutputPath(videoPath);
        if (!StringUtils.isEmpty(targetPath) && !new File(targetPath).exists()) {
            TranscoderFactory.transcodeSync(videoPath, targetPath, TranscodeOptions.createDefault());
        }
        return targetPath;
    }

    private Observable<ApiResponse<PublishArticleResponseData>> submitArticle() {
        // Uses the article after all uploads have rewritten its media fields, and sends draftId
        // with it.
        return ApiClient.publishArticle(article, draftId).observeOn(AndroidSchedulers.mainThread());
    }

}
