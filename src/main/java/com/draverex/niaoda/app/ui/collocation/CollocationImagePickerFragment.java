/*
 * Picks images for a new collocation draft, runs them through the TuSdk image editor, then opens
 * the marker screen on the result. onCreate creates an empty draft, and onContinue adds the picked
 * media to it as local images before handing all of its images to ImageEditHelper. When editing
 * finishes, the edited file paths replace the draft's image sources by index. If the draft then
 * has images, a CollocationMarkerFragment is started with the draft and this host activity is
 * finished.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.content.Intent;
import android.os.Bundle;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.ImageEditHelper;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.widget.mediapicker.MediaPickerSource;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class CollocationImagePickerFragment extends MediaPickerSource{

    /**
     * Created once in onCreate; each onContinue adds the current selection to this same draft.
     */
    private Article article;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        article = ArticlePublisher.newDraft();
    }

    @Override
    protected int getMenuRes() {
        return R.menu.collocation_image_picker_menu;
    }

    @Override
    protected void updateContinueButton(boolean enable, int imageCount) {
        // continueItem can still be null before the menu exists; calls made then change nothing.
        if(continueItem != null) {
            continueItem.setEnabled(enable);
            continueItem.setVisible(enable);
            if(enable) {
                // With three images, for example, the title is action_continue_with_num formatted
                // with 3. A disabled item is hidden and loses its title.
                continueItem.setTitle(getContext().getString(R.string.action_continue_with_num, imageCount));
            }
            else {
                continueItem.setTitle(null);
            }
        }
    }

    @Override
    protected void onContinue() {
        ArrayList<BaseMedia> images = mediaPicker.getSelectedMedia();

        article.addLocalImages(images);

        // Every draft image goes to the editor, not only the ones just added.
        ImageEditHelper.editImages((BaseActivity)getActivity(), article.getImages(), new TuSdkComponent.TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                // An error is logged and reported through showAlert. A null result with no
                // error does nothing.
                if(error != null) {
                    Logger.info("Error occurred while editing the image.", error);
                    showAlert(-1, R.string.new_article_edit_image_error);
                }
                else if(result != null) {
                    onImagesEdited(result.images);
                }
            }
        });

    }

    protected void onImagesEdited(List<ImageSqlInfo> images) {
        // A callback that arrives after the fragment is detached is dropped, so the draft is not
        // changed and no navigation happens.
        if(isDetached()) {
            Logger.info("How to happened, Can you tell me");
            return;
        }
        applyEditedImagePaths(images);
        // If the draft ends up with no images, the user stays on the picker.
        if (article.hasImages()) {
            openCollocationPage();
        }
    }

    private void applyEditedImagePaths(List<ImageSqlInfo> images) {
        if(images == null) {
            return;
        }
        List<BaseArticle.ArticleImage> articleImages = article.getImages();
        if(articleImages == null) {
            return ;
        }
        // Paths are paired by index up to the shorter list. For example, 3 draft images and 2
        // edited results update the first two and leave the third source as it was.
        int count = Math.min(articleImages.size(), images.size());
        for(int i = 0; i < count; i++) {
            BaseArticle.ArticleImage articleImage = articleImages.get(i);
            articleImage.setSrc(images.get(i).path);
        }
    }

    private void openCollocationPage() {
        Intent intent = new Intent(getContext(), ELFragmentActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", CollocationMarkerFragment.class.getName());
        intent.putExtra("me.everlive.niaoda.ui.collocation.ARTICLE_INTENT_KEY", (Serializable) article);
        // With no current activity in ActivityStack, the start goes through the fragment context
        // with NEW_TASK, which Android requires when an activity is started from a non-activity
        // context.
        if(ActivityStack.getInstance().getCurrent() == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        else {
            ActivityStack.getInstance().getCurrent().startActivity(intent);
        }
        // The picker's host closes after the start, so going back from the marker screen does not
        // return here.
        closeHostActivity();
    }

    private void closeHostActivity() {
        if(getActivity() != null) {
            getActivity().finish();
        }
    }
}
