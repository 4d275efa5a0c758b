/*
 * Gallery that lets the user pick images, with the starting selection and mode read from intent
 * extras. A menu item shows whether the current image is selected, and pressing back returns the
 * selection as the result with RESULT_OK. Mode 0 picks one image and closes, mode 2 caps the count
 * at maxSelectCount, and any other mode toggles freely.
 */
package com.draverex.niaoda.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.draverex.niaoda.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectableGalleryActivity extends GalleryActivity {

    /**
     * Membership is checked with equals on the image objects.
     */
    protected ArrayList<Serializable> selectedImages;

    private MenuItem selectMenuItem;
    /**
     * Defaults to 1 when absent, which falls into the free toggle branch.
     */
    private int      selectMode;
    private int      maxSelectCount;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read your selected images from intent
        selectedImages =
                (ArrayList<Serializable>) getIntent().getSerializableExtra("com.perkinelmer.pivot.ui.common.SELECTED_IMAGES_INTENT_KEY");
        // Read your select mode from intent
        selectMode = getIntent().getIntExtra("com.perkinelmer.pivot.ui.common.SELECT_MODE_INTENT_KEY", 1);
        // Defaults to 0. In mode 2 that cap lets images be deselected but none added.
        maxSelectCount = getIntent().getIntExtra("com.perkinelmer.pivot.ui.common.MAX_SELECT_COUNT_INTENT_KEY", 0);

        // The menu and toggle code need a non-null list, so a missing extra becomes an empty one.
        if (selectedImages == null) {
            selectedImages = new ArrayList<Serializable>();
        }
    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed, which finishes the screen.
        Intent data = new Intent();
        data.putExtra("com.perkinelmer.pivot.ui.common.SELECTED_IMAGES_INTENT_KEY", selectedImages);
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onImageSelectionChanged(int index) {
        // The menu may not be created yet when an early page change arrives.
        if (selectMenuItem != null) {
            selectMenuItem.setIcon(selectedImages.contains(currentImage) ? R.mipmap.picture_selected
                    : R.mipmap.picture_unselected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        selectMenuItem = menu.findItem(R.id.galley_image_select);
        selectMenuItem.setIcon(selectedImages.contains(currentImage) ? R.mipmap.picture_selected
                : R.mipmap.picture_unselected);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.galley_image_select:
            onSelectOptionClicked();
            handled = true;
            break;
        default:
            break;
        }

        return handled;
    }

    private void onSelectOptionClicked() {
        switch (selectMode) {
        // Single pick: the list is cleared so the toggle always adds the current image, and the
        // screen closes with it as the result.
        case 0:
            if (selectedImages.size() > 0) {
                selectedImages.clear();
            }

            toggleSelection();
            onBackPressed();
            break;

        case 2:
            // At the cap only a selected image toggles, so it can still be deselected.
            if (selectedImages.size() >= maxSelectCount && !selectedImages.contains(currentImage)) {
                showToast(getString(R.string.media_picker_selected_image_count_exceed, maxSelectCount));
            } else {
                toggleSelection();
            }
            break;

        default:
            toggleSelection();
            break;
        }
    }

    /**
     * Adds the current image to the selection or removes it.
     */
    void toggleSelection() {
        // Needs the menu to exist, since the icon is updated along with the list.
        if (selectedImages.contains(currentImage)) {
            selectedImages.remove(currentImage);
            selectMenuItem.setIcon(R.mipmap.picture_unselected);
        } else {
            selectedImages.add(currentImage);
            selectMenuItem.setIcon(R.mipmap.picture_selected);
        }
    }
}
