/*
 * Uploads local files to one OSS bucket through a blocking OSS client built for the current API
 * host, and builds the matching public URLs. Each upload makes a random file name that keeps the
 * source extension, stores it under post/ or user/, and returns only that name; OssUrlBuilder
 * later adds the host, bucket and folder. getInstance rebuilds the client whenever HostConfig's
 * API host changes.
 */
package com.draverex.niaoda.app.oss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.draverex.niaoda.app.core.timeline.UploadException;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.ImageUtil;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.Collections;
import java.util.UUID;

/**
 * 上传文件到阿里云OSS。存储空间在接口域名下，按路径访问: 域名/存储空间/目录/文件名。
 * 上传返回目录下的文件名，保存在文章或用户资料里并发给服务器，由OssUrlBuilder拼成地址。
 */
public class OssService {

    /**
     * The bucket is the upload target and also the path segment in every URL that OssUrlBuilder
     * builds, so changing it affects both.
     */
    private static final String BUCKET = "niaoda";
    private static final String ACCESS_KEY_ID = "OSS_ACCESS_KEY_ID_PLACEHOLDER";
    private static final String ACCESS_KEY_SECRET = "OSS_ACCESS_KEY_SECRET_PLACEHOLDER";

    // 压缩上传的图片的最小边长
    private static final int COMPRESSED_IMAGE_SIZE = 1280;

    private static OssService instance;

    /**
     * Kept so getInstance can tell when HostConfig's host no longer matches and a new client is
     * needed.
     */
    private final String endpoint;
    private final OSS oss;

    private OssService(String endpoint) {
        this.endpoint = endpoint;
        ClientConfiguration conf = new ClientConfiguration();
        // 域名也按路径访问，和OssUrlBuilder拼出的地址一致
        conf.setCustomCnameExcludeList(Collections.singletonList(Uri.parse(endpoint).getHost()));
        // Path-style access puts the bucket in the path rather than in the host name, matching the
        // host/bucket/ form that getBaseUrl builds.
        conf.setPathStyleAccessEnable(true);
        oss = new OSSClient(ELApplication.getAppContext(), endpoint,
                new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET), conf);
    }

    public static synchronized OssService getInstance() {
        // 切换环境后接口域名会变
        if (instance == null || !instance.endpoint.equals(HostConfig.getApiHost())) {
            instance = new OssService(HostConfig.getApiHost());
        }
        return instance;
    }

    /**
     * 上传文章的文件到post目录
     *
     * @param type 2: 图片、语音，3: 视频
     * @return 文件名
     */
    public String uploadWithMetadata(String path, int type, ObjectMetadata metadata)
            throws ClientException, ServiceException {
        // The substring keeps what fileKey strips, which is the extension. Example: type 3 and
        // path /sdcard/v.mp4 give "3_", then 32 hex characters of a random UUID, then ".mp4"; a
        // path without an extension gets no suffix.
        String name = type + "_" + UUID.randomUUID().toString().replace("-", "")
                + path.substring(FileUtils.fileKey(path).length());
        // The object key includes the folder, but only the bare name is returned;
        // OssUrlBuilder.postUrl adds the folder back.
        putObject(OssUrlBuilder.POST_FOLDER + name, path, metadata);
        return name;
    }

    /**
     * 上传视频封面，放在视频旁边: 视频文件名去掉扩展名再加.jpg
     *
     * @param key 视频的文件名
     */
    public String uploadWithKey(String key, String path) throws ClientException, ServiceException {
        // Uploaded without metadata; for example, key 3_abc.mp4 gives the object post/3_abc.jpg.
        String name = FileUtils.fileKey(key) + ".jpg";
        putObject(OssUrlBuilder.POST_FOLDER + name, path, null);
        return name;
    }

    public String uploadArticleImage(BaseArticle.ArticleImage image)
            throws ClientException, ServiceException, UploadException {
        if (image == null || StringUtils.isEmpty(image.getSrc())) {
            throw new UploadException("No image to upload", null);
        }
        // Always uses type 2, so article image names start with "2_".
        return uploadWithMetadata(image.getSrc(), 2, null);
    }

    /**
     * 上传头像到user目录
     *
     * @return 文件名
     */
    public String uploadImage(String path) throws ClientException, ServiceException, UploadException {
        if (StringUtils.isEmpty(path)) {
            throw new UploadException("No image to upload", null);
        }
        String name = UUID.randomUUID().toString().replace("-", "")
                + path.substring(FileUtils.fileKey(path).length());
        putObject(OssUrlBuilder.USER_FOLDER + name, path, null);
        return name;
    }

    /**
     * 缩小后上传图片到post目录
     *
     * @param deleteCompressed 上传后是否删除缩小后的文件
     * @return 文件名
     */
    public String uploadCompressedImage(String path, boolean deleteCompressed)
            throws ClientException, ServiceException, UploadException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, so the sample
        // size is chosen before any pixels are loaded.
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = ImageUtil.calculateInSampleSize(opts, COMPRESSED_IMAGE_SIZE, COMPRESSED_IMAGE_SIZE);
        opts.inJustDecodeBounds = false;
        // Decodes at 1/inSampleSize of each dimension; null means the file is missing or is not an
        // image Android can decode.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            throw new UploadException("Can not decode image " + path, null);
        }
        // Saved into the app cache dir; the bitmap is recycled right after, whether or not the
        // save worked.
        String compressed = FileUtils.saveBitmap(bitmap, null,
                FileUtils.getCacheDir(ELApplication.getAppContext()).getAbsolutePath());
        bitmap.recycle();
        if (compressed == null) {
            throw new UploadException("Can not compress image " + path, null);
        }
        // The finally block removes the compressed copy even when the upload throws; with
        // deleteCompressed false, the caller owns the cached file.
        try {
            return uploadWithMetadata(compressed, 2, null);
        } finally {
            if (deleteCompressed) {
                FileUtils.deleteFile(compressed);
            }
        }
    }

    private void putObject(String objectKey, String path, ObjectMetadata metadata)
            throws ClientException, ServiceException {
        // A blocking call: it returns only after the upload finishes and throws ClientException or
        // ServiceException on failure, so it must run off the main thread.
        oss.putObject(new PutObjectRequest(BUCKET, objectKey, path, metadata));
    }

    /**
     * 文件地址。文件名已是完整地址(如微信头像)时原样返回，为空时返回空字符串。
     */
    public static class OssUrlBuilder {

        static final String POST_FOLDER = "post/";
        static final String USER_FOLDER = "user/";

        private static final int THUMBNAIL_SIZE = 100;

        /**
         * 存储空间的地址，以/结尾
         */
        public static String getBaseUrl() {
            // Read on each call, so URLs follow the current host; for host H, a post key k becomes
            // H/niaoda/post/k.
            return HostConfig.getApiHost() + "/" + BUCKET + "/";
        }

        public static String postUrl(String key) {
            return objectUrl(POST_FOLDER, key);
        }

        /**
         * 缩放裁剪为width x height的图片地址
         */
        public static String postImageUrl(String src, int width, int height) {
            // Example: src k with 200 x 100 gives postUrl(k) +
            // "?x-oss-process=image/resize,m_fill,w_200,h_100"; external or empty srcs get no
            // parameter.
            return processed(postUrl(src), "image/resize,m_fill,w_" + width + ",h_" + height);
        }

        public static String avatarPath(String avatar) {
            return objectUrl(USER_FOLDER, avatar);
        }

        public static String userAvatarUrl(String avatar, boolean thumbnail) {
            String url = avatarPath(avatar);
            return thumbnail
                    ? processed(url, "image/resize,m_fill,w_" + THUMBNAIL_SIZE + ",h_" + THUMBNAIL_SIZE)
                    : url;
        }

        public static String userBlurAvatarUrl(String avatar) {
            return processed(avatarPath(avatar), "image/blur,r_50,s_50");
        }

        /**
         * 头像目录的地址，以/结尾
         */
        public static String userFolderUrl() {
            return getBaseUrl() + USER_FOLDER;
        }

        private static String objectUrl(String folder, String key) {
            if (StringUtils.isEmpty(key)) {
                return StringUtils.EMPTY;
            }
            // The http/https test is by prefix only; any other key is taken as a file name inside
            // the folder.
            return key.startsWith("http://") || key.startsWith("https://") ? key : getBaseUrl() + folder + key;
        }

        // 图片处理参数只加在本存储空间的地址上
        private static String processed(String url, String process) {
            // The prefix check against the current base URL keeps processing parameters off
            // external URLs.
            return url.startsWith(getBaseUrl()) ? url + "?x-oss-process=" + process : url;
        }
    }
}
