/*
 * Reads video metadata: one method saves a frame of the video as an image file and returns its
 * path, the other returns the duration field as an int. Both give an empty result, the empty
 * string or 0, for an empty path.
 */
package com.draverex.niaoda.common.tools.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.StringUtils;

/**
 * <p>音视频相关的辅助方法</p>
 */

public class MediaUtils {

    /**
     * 获取视频截图
     *
     * @param videoPath videoPath
     * @return videoImage
     */
    public static String getVideoThumbnail(String videoPath) {
        if (StringUtils.isEmpty(videoPath)) {
            return StringUtils.EMPTY;
        }
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(videoPath);
        Bitmap bitmap = media.getFrameAtTime();
        if (bitmap == null) {
            return StringUtils.EMPTY;
        }

        // FileUtils chooses the image file; the bitmap is recycled right after saving and cannot
        // be drawn afterwards.
        String thumbnail = FileUtils.saveBitmap(bitmap, videoPath, null);
        bitmap.recycle();
        return thumbnail;
    }

    /**
     * 获取视频播放时长
     *
     * @param videoPath videoPath
     * @return duration
     */
    public static int getVideoDuration(String videoPath) {
        if (StringUtils.isEmpty(videoPath)) {
            return 0;
        }
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(videoPath);
            // Duration metadata is a string in milliseconds; a missing value or a parse failure
            // falls through to 0.
            return Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

}
