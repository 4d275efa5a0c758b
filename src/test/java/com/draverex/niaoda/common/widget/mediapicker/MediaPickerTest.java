/*
 * Exercises the media picker against TestMediaStore, which addImages fills before each test with
 * five images: four in Camera and one screenshot, dated 100 to 400. open starts a picker and waits
 * for the grid's cell count, since the grid fills after start. The tests then pick by checking
 * cells, paging the gallery, tapping a video or shooting with the camera, and read the picked
 * paths back from the picker's result intent. The GIF never gets a cell, so five rows give four
 * cells in the all-images folder and three in Camera.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.collocation.CollocationImagePickerActivity;
import com.draverex.niaoda.common.MediaPickerActivity;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    private static final String CAMERA = "/sdcard/DCIM/Camera/";

    /**
     * Both are set by open, which every test calls before touching them.
     */
    private MediaPickerActivity picker;
    private RecyclerView grid;

    @Before
    public void addImages() {
        TestSupport.server();
        TestMediaStore.install();
        // The last argument is date_added; the picker lists newest first, so Camera shows c, b, a.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        TestMediaStore.add(images, CAMERA + "a.jpg", "Camera", "image/jpeg", 100);
        TestMediaStore.add(images, CAMERA + "b.jpg", "Camera", "image/jpeg", 200);
        TestMediaStore.add(images, CAMERA + "c.png", "Camera", "image/png", 300);
        TestMediaStore.add(images, CAMERA + "d.gif", "Camera", "image/gif", 350);
        TestMediaStore.add(images, "/sdcard/Pictures/Screenshots/s.png", "Screenshots", "image/png", 400);
    }

    /** Opens the picker and shows its Camera folder. */
    private void openCameraFolder() {
        // The album pick of the article editor.
        open(MediaPickerActivity.class, new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class), 4);
        // Folders follow their newest image, after the all-images folder.
        picker.findViewById(R.id.media_picker_directory_btn).performClick();
        ListView folders = (ListView) picker.findViewById(R.id.media_picker_directory_list);
        // Position 2 is Camera: all images come first at 0, then Screenshots at 1 (newest at 400),
        // then Camera (newest at 350).
        folders.performItemClick(null, 2, 2);
        TestSupport.settle();
    }

    private void open(Class<? extends MediaPickerActivity> type, Intent intent, int cells) {
        picker = TestSupport.start(type, intent);
        grid = (RecyclerView) picker.findViewById(R.id.media_picker_grid);
        // The grid fills after the activity starts, so the cell count is polled.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == cells);
    }

    @Test
    public void listsOneFolderAndReturnsTwoPickedImages() {
        openCameraFolder();
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.media_picker_directory_btn)).getText());
        assertEquals(3, grid.getAdapter().getItemCount());
        // Cells run c.png, b.jpg, a.jpg, so this checks c.png and then a.jpg.
        check(0);
        check(2);
        menu(picker, R.id.photo_picker_action_done);

        ShadowActivity result = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        List<BaseMedia> picked = result.getResultIntent()
                .getParcelableArrayListExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
        // The result lists c.png before a.jpg, in the order they were checked.
        assertEquals(List.of(CAMERA + "c.png", CAMERA + "a.jpg"), paths(picked));
    }

    @Test
    public void galleryPagesThroughTheFolderAndSelectsForThePicker() {
        openCameraFolder();
        // Tapping the image of b.jpg, not its check box, opens the gallery at that image, hence
        // 2/3.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.media_picker_item_image).performClick();
        GalleryImageDetailsActivity gallery = TestSupport.next(GalleryImageDetailsActivity.class);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_image_view_main);
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals("2/3", counter(gallery));
        // Pages to the third image, a.jpg, before selecting it.
        pager.setCurrentItem(2);
        assertEquals("3/3", counter(gallery));
        menu(gallery, R.id.galley_image_select);
        // Back hands the gallery's selection to the picker as its result.
        gallery.onBackPressed();

        ShadowActivity galleryResult = shadowOf(gallery);
        // The result is passed through a parcel, as between activities, so the picker gets its own
        // copies of the media.
        shadowOf(picker).receiveResult(gallery.getIntent(),
                galleryResult.getResultCode(), parcelled(galleryResult.getResultIntent()));
        TestSupport.settle();
        // Only a.jpg was selected, in the gallery; b.jpg was only viewed.
        menu(picker, R.id.photo_picker_action_done);
        List<BaseMedia> picked = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
        assertEquals(List.of(CAMERA + "a.jpg"), paths(picked));
    }

    @Test
    public void videoPickReturnsTheTappedVideo() {
        TestMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CAMERA + "v.mp4", "Camera", "video/mp4", 500);
        // The article editor's video pick.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class);
        // false asks for videos instead of images, and choice mode 0 returns the tapped item at
        // once, with no done action.
        intent.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_TYPE", false);
        intent.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_CHOICE_MODE", 0);
        // One cell: the only video row.
        open(MediaPickerActivity.class, intent, 1);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_picker_item_image).performClick();
        // A single choice comes back as one Parcelable, not a list.
        BaseMedia video = shadowOf(picker).getResultIntent()
                .getParcelableExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
        assertEquals(CAMERA + "v.mp4", video.getPath());
    }

    @Test
    public void cameraShotIsPickedAndACancelledShotLeavesNoRow() {
        // The new outfit's image pick from the dashboard, with the camera cell in front.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollocationImagePickerActivity.class);
        intent.putExtra("me.everlive.common.widget.mediapicker.IS_SHOW_CAMERA", true);
        // Five cells: the camera cell at position 0 and the four images that are not GIFs.
        open(CollocationImagePickerActivity.class, intent, 5);
        View camera = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_picker_item_image);

        camera.performClick();
        Intent shot = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Five rows are exactly those from addImages, so a cancelled shot leaves no row in the
        // store.
        shadowOf(picker).receiveResult(shot, Activity.RESULT_CANCELED, null);
        assertEquals(5, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        camera.performClick();
        shot = shadowOf(picker).getNextStartedActivity();
        // OK with null data still adds a cell, so the picture is found through the store, where a
        // row without _data gets a Pictures path.
        shadowOf(picker).receiveResult(shot, Activity.RESULT_OK, null);
        // Six cells: the camera cell, the new shot and the four images.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 6);
        MenuItem next = picker.getToolbar().getMenu().findItem(R.id.photo_picker_action_done);
        assertTrue(next.isVisible());
        // The new shot is already picked, so the done item reads as continue with 1.
        assertEquals(picker.getString(R.string.action_continue_with_num, 1), next.getTitle().toString());
    }

    private static int count(Uri table) {
        // Counts every row of the table; try-with-resources closes the cursor.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return rows.getCount();
        }
    }

    private void check(int position) {
        // Clicks the check box, not the image, so the cell is picked without opening the gallery.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.media_picker_item_check).performClick();
        TestSupport.settle();
    }

    private static void menu(ToolbarActivity activity, int id) {
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
        // Settles so the action's effects land before the caller asserts.
        TestSupport.settle();
    }

    private static String counter(ToolbarActivity activity) {
        ViewGroup custom = (ViewGroup) activity.getToolbar().findViewById(R.id.toolbar_custom_view_container);
        // The page counter is the first view in the toolbar's custom container.
        return ((TextView) custom.getChildAt(0)).getText().toString();
    }

    /** The result as the system hands it over: a copy, not the gallery's own list. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading has to start at the beginning of what was written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without the test's class loader the BaseMedia extras could not be unparcelled when they
        // are read.
        copy.setExtrasClassLoader(BaseMedia.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    private static List<String> paths(List<BaseMedia> media) {
        List<String> paths = new ArrayList<>();
        for (BaseMedia m : media) {
            paths.add(m.getPath());
        }
        return paths;
    }
}
