/*
 * Supplies CollocationImagePickerFragment as the picker of the shared media picker screen; each
 * call makes a new fragment.
 */
package com.draverex.niaoda.app.ui.collocation;

import com.draverex.niaoda.common.MediaPickerActivity;
import com.draverex.niaoda.common.widget.mediapicker.MediaPickerSource;

/**
 * Picks the images of a new outfit post, which then go on to the image editor and the markers.
 */
public class CollocationImagePickerActivity extends MediaPickerActivity {

    @Override
    protected MediaPickerSource createPickerFragment() {
        return new CollocationImagePickerFragment();
    }
}
