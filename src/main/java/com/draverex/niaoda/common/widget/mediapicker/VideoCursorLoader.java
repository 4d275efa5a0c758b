/*
 * Queries every video on external storage, newest first by DATE_ADDED, with no selection filter,
 * returning the columns buildVideoFolders reads.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.content.Context;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

public class VideoCursorLoader extends CursorLoader {

    /**
     * DATE_ADDED, DURATION and TITLE are included so buildVideoFolders finds them; DATE_ADDED must
     * be present since it is read with getColumnIndexOrThrow.
     */
    final static String[] VIDEO_PROJECTION = new String[]{BaseColumns._ID, MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.TITLE};

    public VideoCursorLoader(Context context) {
        super(context);

        setProjection(VIDEO_PROJECTION);
        setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setSortOrder(MediaStore.Video.Media.DATE_ADDED + " DESC");
    }
}
