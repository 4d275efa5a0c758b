/*
 * Shows a selectable image gallery for one media-store folder, or for all images when the intent
 * carries no folder id. onCreate turns the folder id and name into a loader filter Bundle and
 * starts the image loader through MediaPickerLoaders. When the folder list comes back, it picks
 * that folder's media, sets the current image from currentIndex and redraws the gallery.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.os.Bundle;
import android.provider.MediaStore;

import com.draverex.niaoda.common.SelectableGalleryActivity;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.mediapicker.entity.MediaFolder;

import java.io.Serializable;
import java.util.List;

/**
 * 可选择的图片浏览页面，可按目录加载图片
 */
public class GalleryImageDetailsActivity extends SelectableGalleryActivity {

    private String directoryId;
    private String directoryName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        directoryId = getIntent().getStringExtra("me.everlive.common.widget.mediapicker.DIRECTORY_ID_INTENT_KEY");
        directoryName = getIntent().getStringExtra("me.everlive.common.widget.mediapicker.DIRECTORY_NAME_INTENT_KEY");

        // Stays null when there is no folder id, so ImageCursorLoader applies only the MIME
        // filter; each key is a column name that becomes a "column=?" term.
        Bundle args = null;
        if (!StringUtils.isEmpty(directoryId)) {
            args = new Bundle();
            args.putString(MediaStore.Images.ImageColumns.BUCKET_ID, directoryId);
            args.putString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, directoryName);
        }

        MediaPickerLoaders.startLoading(this, args, true, new MediaPickerLoaders.MediaListCallback() {
            @Override
            public void onMediaListed(List<MediaFolder> mediaFolderList) {
                if (mediaFolderList != null && !mediaFolderList.isEmpty()) {
                    if (!StringUtils.isEmpty(directoryId)) {
                        for (MediaFolder mediaFolder : mediaFolderList) {
                            // Index 0 is the all-images folder with a fixed marker id, so a real
                            // bucket id matches the per-folder entry; if none matches, images is
                            // left as it was.
                            if (mediaFolder.getBucketId().equals(directoryId)) {
                                images = mediaFolder.getMedias();
                                break;
                            }
                        }
                    } else {
                        // Without a folder id the first entry is used, which buildImageFolders
                        // fills with every image.
                        images = mediaFolderList.get(0).getMedias();
                    }
                    currentImage = (Serializable) images.get(currentIndex);
                    refreshGallery(false);
                    setFullscreenFlags(false);
                }
            }
        });
    }
}
