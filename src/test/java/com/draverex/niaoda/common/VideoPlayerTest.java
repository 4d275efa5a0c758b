/*
 * Checks that the article video player plays a local file URI passed as intent data, and that its
 * delete menu item finishes the screen with RESULT_OK. The stub server is started first, and the
 * player is launched directly with an explicit intent rather than through another screen.
 */
package com.draverex.niaoda.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.family.ArticleVideoPlayActivity;
import com.draverex.thridparty.universalvideoview.UniversalVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playsTheEditorsVideoAndDeleteReturnsOk() {
        TestSupport.server();
        // The article editor plays its local video this way.
        Uri video = Uri.fromFile(new File("/sdcard/DCIM/Camera/clip.mp4"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleVideoPlayActivity.class);
        intent.setData(video);
        ArticleVideoPlayActivity player = TestSupport.start(ArticleVideoPlayActivity.class, intent);
        UniversalVideoView view = (UniversalVideoView) player.findViewById(R.id.video_player_view);
        // The shadow records the URI handed to the video view, so equality shows the intent's data
        // is played unchanged.
        assertEquals(video.toString(), shadowOf(view).getVideoURIString());

        // Triggers the delete item's handler through the toolbar menu, as a tap would.
        player.getToolbar().getMenu().performIdentifierAction(R.id.article_image_remark_delete_menu, 0);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }
}
