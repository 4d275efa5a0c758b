/*
 * Fragment of a picker activity that lists photos or videos by folder in a three-column grid and
 * returns the choice to the caller as a RESULT_OK intent. restoreState builds the adapters and
 * views and then starts MediaPickerLoaders, whose onMediaListed refills the folders list that
 * feeds both the grid and the folder list. Checks and taps act on MediaGridAdapter, which holds
 * the selection. Request 1 is the camera, whose MediaStore row lives in captureUri, even across
 * recreation. Request 2 is the gallery, whose returned selection replaces the grid's.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.widget.mediapicker.adapter.DirectoryAdapter;
import com.draverex.niaoda.common.widget.mediapicker.adapter.MediaGridAdapter;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;
import com.draverex.niaoda.common.widget.mediapicker.entity.MediaFolder;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;
import com.draverex.niaoda.common.widget.mediapicker.listener.MediaCheckListener;
import com.draverex.niaoda.common.widget.mediapicker.listener.MediaClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks photos (PICKER_MEDIA_TYPE true, the default) or videos from the media folders, with a
 * camera cell when IS_SHOW_CAMERA is set. Choice mode 0 returns the one item tapped; any other
 * mode returns the selection as a list when continue is pressed. Both go back under
 * PICKER_MEDIA_RESULT_KEY.
 */
public class MediaPickerSource extends BaseFragment implements MediaPickerLoaders.MediaListCallback,
        MediaCheckListener, MediaClickListener {

    protected MenuItem continueItem;
    protected MediaGridAdapter mediaPicker;

    /**
     * Refilled in place by onMediaListed rather than replaced, because this one list object is
     * handed to both adapters.
     */
    private ArrayList<MediaFolder> folders = new ArrayList<>();
    private DirectoryAdapter directoryAdapter;
    private ListView directoryList;
    private TextView directoryButton;

    /**
     * True for photos and false for videos; it never changes after onCreate.
     */
    private boolean loadingImages;
    private boolean singleChoice;
    /**
     * The MediaStore row the camera writes into, held from capturePhoto until the result arrives.
     * It is saved with the instance state, so a recreated fragment still finds the row.
     */
    private Uri captureUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // No arguments means photos.
        loadingImages = args == null || args.getBoolean("me.everlive.common.widget.mediapicker.PICKER_MEDIA_TYPE", true);
        // Missing arguments or a missing mode mean multiple choice; only an explicit 0 gives
        // single choice.
        singleChoice = args != null && args.getInt("me.everlive.common.widget.mediapicker.PICKER_MEDIA_CHOICE_MODE", 1) == 0;
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("MediaPickerSource:captureUri");
        }
        // A single pick returns on the tap, so only the multiple choice has a continue button.
        setHasOptionsMenu(!singleChoice);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("MediaPickerSource:captureUri", captureUri);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.media_picker_fragment;
    }

    protected int getMenuRes() {
        return R.menu.collocation_image_picker_menu;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mediaPicker = new MediaGridAdapter(getActivity(), folders, loadingImages);
        // The camera cell stays off unless the arguments ask for it.
        mediaPicker.setShowCamera(args != null && args.getBoolean("me.everlive.common.widget.mediapicker.IS_SHOW_CAMERA", false));
        mediaPicker.setCheckListener(this);
        mediaPicker.setItemClickListener(this);
        mediaPicker.setCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });
        RecyclerView grid = findViewById(R.id.media_picker_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        grid.setAdapter(mediaPicker);

        directoryAdapter = new DirectoryAdapter(getActivity(), folders);
        directoryList = findViewById(R.id.media_picker_directory_list);
        directoryList.setAdapter(directoryAdapter);
        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(position);
            }
        });
        directoryButton = findViewById(R.id.media_picker_directory_btn);
        directoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the folder list; choosing a folder in showFolder hides it again.
                directoryList.setVisibility(directoryList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // Loading starts last, because onMediaListed uses the adapters and views created above.
        MediaPickerLoaders.startLoading((BaseActivity) getActivity(), null, loadingImages, this);
    }

    /**
     * Called again whenever the media store changes. The current folder and the selection are
     * kept, as the selection matches media by id.
     */
    @Override
    public void onMediaListed(List<MediaFolder> mediaFolderList) {
        folders.clear();
        folders.addAll(mediaFolderList);
        // Keeps the folder shown before the reload unless the new list is too short. If folder 4
        // was shown and only 3 remain, it falls back to folder 0.
        showFolder(mediaPicker.position < folders.size() ? mediaPicker.position : 0);
    }

    private void showFolder(int index) {
        mediaPicker.setPosition(index);
        // Takes the folder from the adapter's new position, so the button label and the folder
        // list's highlight match the grid.
        MediaFolder folder = mediaPicker.getCurrentFolder();
        directoryAdapter.setSelectedFolder(folder);
        directoryButton.setText(folder.getName());
        directoryList.setVisibility(View.GONE);
        mediaPicker.notifyDataSetChanged();
        directoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuRes(), menu);
        continueItem = menu.findItem(R.id.photo_picker_action_done);
        // mediaPicker is null if the menu is built before restoreState, and the button then starts
        // disabled.
        int count = mediaPicker == null ? 0 : mediaPicker.getSelectedCount();
        updateContinueButton(count > 0, count);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == continueItem) {
            onContinue();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void updateContinueButton(boolean enable, int imageCount) {
        // continueItem stays null when no menu was made, as in single choice, so the call then
        // does nothing. imageCount is not read here.
        if (continueItem != null) {
            continueItem.setEnabled(enable);
        }
    }

    protected void onContinue() {
        Intent data = new Intent();
        // The whole selection goes under the same key that finishWithMedia uses for one item, so a
        // caller tells the two modes apart by the extra's type.
        data.putParcelableArrayListExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY", mediaPicker.getSelectedMedia());
        finishWithResult(data);
    }

    private void finishWithMedia(BaseMedia media) {
        Intent data = new Intent();
        // The media must be Parcelable, or this cast throws.
        data.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY", (Parcelable) media);
        finishWithResult(data);
    }

    private void finishWithResult(Intent data) {
        // The result is set before the activity finishes, so the caller receives it.
        setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * The check box is only a pick in single choice; in multiple choice the adapter toggles the
     * media after this returns, so the count shown is the one after the toggle.
     */
    @Override
    public boolean onItemCheck(int position, BaseMedia media, boolean isCheck, int selectedItemCount) {
        if (singleChoice) {
            finishWithMedia(media);
            // Returns false because the screen is closing with this media.
            return false;
        }
        // The count is shown as it will be after the toggle: 2 selected plus a new check gives 3.
        // Unchecking the only item gives 0 and disables continue.
        int count = selectedItemCount + (isCheck ? 1 : -1);
        updateContinueButton(count > 0, count);
        return true;
    }

    /**
     * A tap picks the media in single choice. In multiple choice a photo opens the selectable
     * gallery of its folder, whose selection comes back as request 2.
     */
    @Override
    public void onItemClick(View view, int position, boolean showCamera) {
        // When the camera cell comes first, grid position 4 is media 3.
        int index = showCamera ? position - 1 : position;
        if (singleChoice) {
            finishWithMedia(mediaPicker.getMedia(index));
        } else if (loadingImages) {
            MediaFolder folder = mediaPicker.getCurrentFolder();
            Intent intent = new Intent(getActivity(), GalleryImageDetailsActivity.class);
            // The all-images folder is no bucket; without an id the gallery loads every image.
            if (!"MediaStoreHelper_ALL_DIR".equals(folder.getBucketId())) {
                intent.putExtra("me.everlive.common.widget.mediapicker.DIRECTORY_ID_INTENT_KEY", folder.getBucketId());
                intent.putExtra("me.everlive.common.widget.mediapicker.DIRECTORY_NAME_INTENT_KEY", folder.getName());
            }
            // The start index in the gallery is counted within the current folder.
            intent.putExtra("me.everlive.common.DEFAULT_INDEX_INTENT_KEY", index);
            // The gallery receives the current selection so it can show and change it.
            intent.putExtra("com.perkinelmer.pivot.ui.common.SELECTED_IMAGES_INTENT_KEY", mediaPicker.getSelectedMedia());
            startActivityForResult(intent, 2);
        }
    }

    /**
     * The photo is written to a new MediaStore row (request 1); a cancelled shot deletes the row.
     */
    private void capturePhoto() {
        ContentValues values = new ContentValues();
        // The time in the title keeps names distinct between shots.
        values.put(MediaStore.Images.Media.TITLE, "EL_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // If the insert returns null, captureUri stays null and this fragment does not handle the
        // request 1 result.
        captureUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full image into that row instead of
        // returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, 1);
    }

    /**
     * The shot is picked at once: returned in single choice, else selected, and the folders are
     * loaded again so that it shows in the grid.
     */
    private void onPhotoCaptured() {
        // Builds the media from the row id, cast to int, and the file path; the date is in
        // seconds.
        Photo photo = new Photo((int) ContentUris.parseId(captureUri), FileUtils.getPathFromUri(captureUri),
                0d, 0d, System.currentTimeMillis() / 1000);
        // Cleared before returning, so a later result can neither reuse nor delete this row.
        captureUri = null;
        if (singleChoice) {
            finishWithMedia(photo);
            return;
        }
        // Selected before the reload, so the new photo shows as checked once onMediaListed
        // refreshes the grid.
        mediaPicker.toggleSelection(photo);
        updateContinueButton(true, mediaPicker.getSelectedCount());
        // Restarting the loader lists the new file. The reload always asks for images, whatever
        // loadingImages holds.
        MediaPickerLoaders.stopLoading((BaseActivity) getActivity(), true);
        MediaPickerLoaders.startLoading((BaseActivity) getActivity(), null, true, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A request 1 result without captureUri, such as after a failed insert, goes to super.
        if (requestCode == 1 && captureUri != null) {
            if (resultCode == Activity.RESULT_OK) {
                onPhotoCaptured();
            } else {
                // For a cancelled shot, the empty row inserted in capturePhoto is removed so it
                // does not show up as an image.
                getActivity().getContentResolver().delete(captureUri, null, null);
                captureUri = null;
            }
        } else if (requestCode == 2) {
            // Going back or cancelling in the gallery leaves the selection as it was.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The selection is replaced as a whole, so media unchecked in the gallery are
                // dropped here too.
                mediaPicker.setSelectedMedia((List<BaseMedia>) data.getSerializableExtra("com.perkinelmer.pivot.ui.common.SELECTED_IMAGES_INTENT_KEY"));
                // The grid also reads each media's own flag, so the flags follow the new selection.
                for (MediaFolder folder : folders) {
                    for (BaseMedia media : folder.getMedias()) {
                        media.setSelected(mediaPicker.isSelected(media));
                    }
                }
                mediaPicker.notifyDataSetChanged();
                // Both the enabled state and the count come from the new selection.
                updateContinueButton(mediaPicker.getSelectedCount() > 0, mediaPicker.getSelectedCount());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
