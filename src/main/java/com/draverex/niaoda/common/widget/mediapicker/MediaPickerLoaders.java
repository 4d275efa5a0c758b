/*
 * Runs media-store queries through the activity's LoaderManager and turns the resulting cursor
 * into a list of folders for a MediaListCallback. startLoading picks loader id 1 for images or 2
 * for videos and hands in a callbacks object; the LoaderManager calls onCreateLoader to build an
 * ImageCursorLoader or VideoCursorLoader, then onLoadFinished, which groups each row into its
 * bucket's folder and also into a leading all-media folder. stopLoading destroys the loader under
 * the same id, so both calls must use the same isLoadingThumbnails value.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.mediapicker.entity.MediaFolder;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;
import com.draverex.niaoda.common.widget.mediapicker.entity.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体文件控制
 *
 */
public class MediaPickerLoaders {

    /**
     * 拉取媒体文件数据
     *
     * @param args                不用过滤则传 null
     * @param isLoadingThumbnails true 加载图片，false 加载视频
     */
    public static void startLoading(BaseActivity activity, Bundle args, boolean isLoadingThumbnails, MediaListCallback callback) {
        // 1：图片加载器，2：视频加载器
        activity.getSupportLoaderManager().initLoader(isLoadingThumbnails ? 1 : 2, args, createCallbacks(activity, callback, isLoadingThumbnails));
    }

    public static void stopLoading(BaseActivity activity, boolean isLoadingThumbnails) {
        activity.getSupportLoaderManager().destroyLoader(isLoadingThumbnails ? 1 : 2);
    }

    /**
     * 获取数据完成后的回调
     *
     */
    public interface MediaListCallback {
        /**
         * Called on each finished load that has a non-null cursor; the list always holds the
         * all-media folder at index 0.
         */
        public void onMediaListed(List<MediaFolder> mediaFolderList);
    }

    /**
     * isLoadingThumbnails selects the callbacks type here and the loader id in startLoading,
     * keeping the id and the cursor kind paired.
     */
    private static LoaderManager.LoaderCallbacks<Cursor> createCallbacks(BaseActivity activity, MediaListCallback callback, boolean isLoadingThumbnails) {
        return isLoadingThumbnails ? new ImageLoaderCallbacks(activity, callback) : new VideoLoaderCallbacks(activity, callback);
    }

    //获取图片
    static class ImageLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        /**
         * Activity passed to startLoading; used to build the cursor loader and to read the
         * all-images folder name.
         */
        private Context context;

        private MediaListCallback callback;

        public ImageLoaderCallbacks(Context context, MediaListCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The Bundle given to startLoading becomes ImageCursorLoader's column filter, and GIF
            // support is passed as false.
            return new ImageCursorLoader(context, false, args);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // The raw LoaderCallbacks type hands the data over as Object, so it is cast to the
            // Cursor a CursorLoader delivers.
            buildImageFolders(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {


        }

        /**
         * Walks the cursor once, newest first, grouping rows by folder; a null cursor produces no
         * callback. A row missing a required column makes getColumnIndexOrThrow throw, while
         * missing location or date columns default to zero.
         */
        public void buildImageFolders(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                List<MediaFolder> folderList = new ArrayList<MediaFolder>();
                // Collects every photo regardless of folder; its fixed bucket id marks it as the
                // all-images entry.
                MediaFolder allImagesFolder = new MediaFolder();
                allImagesFolder.setName(context.getString(R.string.media_picker_all_image_btn));
                allImagesFolder.setBucketId("MediaStoreHelper_ALL_DIR");

                while (cursor.moveToNext()) {
                    int imageId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                    String buckedId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID));
                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    int columnIndex;
                    double longitude = 0d;
                    if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)) != -1) {
                        longitude = cursor.getDouble(columnIndex);
                    }
                    double latitude = 0d;
                    if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE)) != -1) {
                        latitude = cursor.getDouble(columnIndex);
                    }
                    long datetaken = 0L;
                    if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)) != -1) {
                        datetaken = cursor.getLong(columnIndex);
                    }

                    // A throwaway folder holding only bucket id and name is the lookup key for
                    // contains and indexOf, so grouping depends on MediaFolder's equality; each
                    // lookup scans the list, so cost grows with rows times folders.
                    MediaFolder tmpFolder = new MediaFolder();
                    tmpFolder.setBucketId(buckedId);
                    tmpFolder.setName(bucketName);

                    Photo photo = new Photo(imageId, imageUrl, longitude, latitude, datetaken);

                    // The first row seen for a bucket creates its folder, so with the descending
                    // sort its cover and date come from the newest image; later rows only add
                    // media.
                    if (!folderList.contains(tmpFolder)) {
                        tmpFolder.setCoverPath(imageUrl);
                        tmpFolder.addMedia(photo);
                        tmpFolder.setDateModified(datetaken);
                        folderList.add(tmpFolder);
                    } else {
                        MediaFolder folder = folderList.get(folderList.indexOf(tmpFolder));
                        folder.addMedia(photo);
                    }
                    allImagesFolder.addMedia(photo);
                }

                // Guarded because an empty cursor leaves the folder with no paths, and get(0)
                // would throw.
                if (allImagesFolder.getMediaPaths().size() > 0) {
                    allImagesFolder.setCoverPath((String) allImagesFolder.getMediaPaths().get(0));
                }
                // Inserted at the front after the loop so index 0 is always the all-images folder,
                // even when no image rows exist.
                folderList.add(0, allImagesFolder);

                if (callback != null) callback.onMediaListed(folderList);
            }
        }
    }

    //获取视频
    static class VideoLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private Context context;

        private MediaListCallback callback;

        public VideoLoaderCallbacks(Context context, MediaListCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Ignores id and args, so video loads always cover every video with no folder filter.
            return new VideoCursorLoader(context);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            buildVideoFolders(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {


        }

        /**
         * Mirrors buildImageFolders for video rows: duration defaults to zero when its column is
         * absent, and the all-videos folder leads the list.
         */
        public void buildVideoFolders(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                List<MediaFolder> folderList = new ArrayList<MediaFolder>();
                MediaFolder allVideosFolder = new MediaFolder();
                allVideosFolder.setName(context.getString(R.string.media_picker_all_video_btn));
                allVideosFolder.setBucketId("MediaStoreHelper_ALL_DIR");

                while (cursor.moveToNext()) {
                    int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
                    String buckedId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_ID));
                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                    String videoUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));

                    int columnIndex;
                    int duration = 0;
                    if ((columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)) != -1) {
                        duration = cursor.getInt(columnIndex);
                    }

                    String title = StringUtils.EMPTY;
                    if ((columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE)) != -1) {
                        title = cursor.getString(columnIndex);
                    }

                    MediaFolder tmpFolder = new MediaFolder();
                    tmpFolder.setBucketId(buckedId);
                    tmpFolder.setName(bucketName);

                    Video video = new Video(videoId, videoUrl, duration, videoUrl);

                    if (!folderList.contains(tmpFolder)) {
                        tmpFolder.setCoverPath(videoUrl);
                        tmpFolder.addMedia(video);
                        // DATE_ADDED is read with getColumnIndexOrThrow only when a bucket's
                        // first, newest row creates its folder.
                        tmpFolder.setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_ADDED)));
                        folderList.add(tmpFolder);
                    } else {
                        MediaFolder folder = folderList.get(folderList.indexOf(tmpFolder));
                        folder.addMedia(video);
                    }
                    allVideosFolder.addMedia(video);
                }

                if (allVideosFolder.getMediaPaths().size() > 0) {
                    allVideosFolder.setCoverPath((String) allVideosFolder.getMediaPaths().get(0));
                }
                // As with images, the all-videos folder goes first whether or not any rows were
                // read.
                folderList.add(0, allVideosFolder);

                if (callback != null) callback.onMediaListed(folderList);
            }
        }
    }
}
