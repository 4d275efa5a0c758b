/*
 * Extends the gallery with a remark box bound to the current image. The remark is written into the
 * image object on page change, on delete and on back, and read from it whenever a page shows.
 * currentImage, currentIndex and images are the gallery's shared state, and this class keeps them
 * in step when it removes an image.
 */
package com.draverex.niaoda.app.ui.family;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.GalleryActivity;

import java.util.ArrayList;

/**
 * Pages through the article's images with a remark under each; delete drops the current image.
 * Going back returns the whole list, remarks included, under IMAGES_INTENT_KEY.
 */
public class ArticleImageRemarkActivity extends GalleryActivity {

    private EditText remarkView;

    @Override
    protected int getLayoutResId() {
        return R.layout.article_image_remark_activity;
    }

    @Override
    protected void initViews() {
        super.initViews();
        remarkView = (EditText) findViewById(R.id.article_image_remark_input);
        // Runs after super.initViews so that the box and the gallery state exist before the first
        // remark is shown.
        showRemark();
    }

    /**
     * The remark typed for the page being left is kept before the next page shows its own.
     */
    @Override
    protected void onPageChanged(int index) {
        // Runs first, while currentImage is still the page being left; saving after super would
        // write the old text onto the new image.
        saveRemark();
        super.onPageChanged(index);
        showRemark();
    }

    private void saveRemark() {
        // With no current image there is nothing to attach the text to, so it is dropped.
        if (currentImage != null) {
            ((BaseArticle.ArticleImage) currentImage).setDesc(remarkView.getText().toString());
        }
    }

    private void showRemark() {
        // A null image clears the box.
        remarkView.setText(currentImage == null ? null : ((BaseArticle.ArticleImage) currentImage).getDesc());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_image_remark_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.article_image_remark_delete_menu) {
            deleteImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The next image takes the deleted one's place, or the previous one when the last is deleted.
     * Deleting the only image goes back at once.
     */
    private void deleteImage() {
        if (currentImage == null) {
            return;
        }
        images.remove(currentIndex);
        // Cleared first so that the saveRemark inside onBackPressed below does not write the box
        // text onto an image already removed.
        currentImage = null;
        if (images.isEmpty()) {
            onBackPressed();
            return;
        }
        // Clamps to the new last index. Deleting index 2 of 3 images leaves 2, so the index
        // becomes 1; deleting index 0 keeps 0, which is now the former second image.
        currentIndex = Math.min(currentIndex, images.size() - 1);
        currentImage = images.get(currentIndex);
        showRemark();
        refreshGallery(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBackPressed() {
        // The visible remark is saved first so that an edit on the current page is not lost.
        saveRemark();
        Intent data = new Intent();
        // The cast assumes images is an ArrayList. The whole edited list is returned, deletions
        // included.
        data.putParcelableArrayListExtra("me.everlive.common.IMAGES_INTENT_KEY", (ArrayList<BaseArticle.ArticleImage>) images);
        setResult(RESULT_OK, data);
        // The result is set before super finishes the screen, so the caller receives it.
        super.onBackPressed();
    }
}
