/*
 * Builds a CursorLoader query over external-storage images, newest first by DATE_ADDED, limited to
 * JPEG and PNG (plus GIF when asked) and optionally to equality filters passed as a Bundle of
 * column name to value.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

public class ImageCursorLoader extends CursorLoader {

    /**
     * Columns read back by MediaPickerLoaders.buildImageFolders, which fetches the id, bucket and
     * data columns with getColumnIndexOrThrow.
     */
    public static final String[] IMAGE_PROJECTION = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};

    public ImageCursorLoader(Context context, boolean isSupportGif, Bundle selectionArgs) {
        super(context);

        setProjection(IMAGE_PROJECTION);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setSortOrder(MediaStore.Images.Media.DATE_ADDED + " DESC");

        String[] selectionArgsArray;
        StringBuilder selectionSb = new StringBuilder();
        // With no filters the selection holds only the MIME clause and the array only the MIME
        // values.
        if (selectionArgs == null || selectionArgs.isEmpty()) {
            selectionArgsArray = isSupportGif ? new String[]{"image/jpeg", "image/png", "image/gif"} : new String[]{"image/jpeg", "image/png"};
        } else {
            // Sized for one value per Bundle key plus two or three MIME values; for example two
            // keys without GIF give "BUCKET_ID=? and BUCKET_DISPLAY_NAME=? and (MIME_TYPE=? or
            // MIME_TYPE=?)" with four arguments.
            selectionArgsArray = new String[selectionArgs.size() + (isSupportGif ? 3 : 2)];
            int i = 0;
            // Placeholders and values are appended in the same keySet pass, so their order matches
            // whatever order the Bundle iterates in.
            for (String key : selectionArgs.keySet()) {
                selectionSb.append(key);
                selectionSb.append("=? and ");
                selectionArgsArray[i] = selectionArgs.getString(key);
                i++;
            }
            selectionArgsArray[i++] = "image/jpeg";
            selectionArgsArray[i++] = "image/png";
            if (isSupportGif) {
                selectionArgsArray[i++] = "image/gif";
            }
        }
        // Adds two MIME placeholders, or three with GIF, matching the values added above. They are
        // bracketed so the folder filter applies to every MIME type.
        selectionSb.append("(" + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?");
        if (isSupportGif) {
            selectionSb.append(" or " + MediaStore.Images.Media.MIME_TYPE + "=?");
        }
        selectionSb.append(")");

        setSelection(selectionSb.toString());
        setSelectionArgs(selectionArgsArray);
    }
}
