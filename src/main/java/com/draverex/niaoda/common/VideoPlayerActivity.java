/*
 * Plays the video whose URI comes in the intent data, using a UniversalVideoView with an attached
 * media controller. A Glide thumbnail of the same URI covers the player until playback starts and
 * reappears when it completes. The app bar acts as the on-screen controls and toggles together
 * with fullscreen mode, with controlsVisible tracking which state is showing. Automatic hiding
 * runs hideControlsTask through ActivityStack's delayed posting, and the task is cancelled before
 * it is reposted so that at most one is pending.
 */
package com.draverex.niaoda.common;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.thridparty.universalvideoview.UniversalMediaController;
import com.draverex.thridparty.universalvideoview.UniversalVideoView;

/**
 * Tapping the controller toggles the toolbar while videoView.isPlaying() holds. Once shown, it hides
 * itself again after 3 seconds.
 */
public class VideoPlayerActivity extends SwipeBackActivity implements UniversalVideoView.VideoViewCallback {

    UniversalVideoView videoView;
    UniversalMediaController mediaController;
    private ImageView thumbView;

    private Uri videoUri;

    /**
     * Starts true because the app bar is visible when the layout is first shown.
     */
    private boolean controlsVisible = true;
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideToolbar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupPlayer, which needs the toolbar and app bar that ToolbarActivity
        // creates in setContentView.
        setContentView(R.layout.video_player_activity);
        videoUri = getIntent().getData();
        setupPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!videoView.isPlaying()) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        videoView.destroyDrawingCache();
    }

    private void setupPlayer() {
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        videoView = (UniversalVideoView) findViewById(R.id.video_player_view);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                thumbView.setVisibility(View.VISIBLE);
                // Cancels any pending hide and shows the controls without scheduling a new hide,
                // so they stay visible after playback ends.
                ActivityStack.getInstance().cancel(hideControlsTask);
                showControls();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Posts the controller changes through ActivityStack instead of running them
                // directly inside the prepared callback.
                ActivityStack.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        mediaController.hideLoading();
                        mediaController.show();
                    }
                });
            }
        });
        videoView.setVideoViewCallback(this);
        videoView.setVideoURI(videoUri);

        thumbView = findViewCast(R.id.video_player_video_thumb);
        thumbView.setClickable(false);
        Glide.with(this)
                .load(videoUri)
                .dontAnimate()
                .centerCrop()
                .into(thumbView);

        mediaController = findViewCast(R.id.video_player_controller);
        videoView.setMediaController(mediaController);

        mediaController.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down during playback toggles the bar; returning false leaves the
                // event to the controller's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && videoView.isPlaying()) {
                    if (!controlsVisible) {
                        showToolbar();
                    } else {
                        hideToolbar();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void showToolbar() {
        showControls();
        scheduleHideControls();
    }

    private void showControls() {
        disableFullscreen();
        appBarLayout.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    @Override
    public void hideToolbar() {
        enableFullscreen();
        appBarLayout.setVisibility(View.GONE);
        // Offsets the hidden bar by the status bar height, so it sits that far down when it is
        // made visible again.
        appBarLayout.setTranslationY(getStatusBarHeight());
        controlsVisible = false;
    }

    private void scheduleHideControls() {
        hideControlsDelayed(3000);
    }

    private void hideControlsDelayed(int delayMillis) {
        // Reschedules only while the controls are visible; cancelling first keeps a single pending
        // hide, e.g. two taps 1 s apart hide 3 s after the second tap.
        if (controlsVisible) {
            ActivityStack.getInstance().cancel(hideControlsTask);
            ActivityStack.getInstance().postDelayed(hideControlsTask, delayMillis);
        }
    }

    @Override
    public void onScaleChange(boolean isFullscreen) {

    }

    @Override
    public void onPause(MediaPlayer mediaPlayer) {
        ActivityStack.getInstance().cancel(hideControlsTask);
        // Pausing calls showToolbar, which schedules the 3000 ms hide, so the bar also disappears
        // while the video is paused.
        showToolbar();
    }

    @Override
    public void onStart(MediaPlayer mediaPlayer) {
        thumbView.setVisibility(View.GONE);
        mediaController.hide();
        // When playback starts, the thumbnail and controller are hidden and the bar hides after
        // 500 ms.
        hideControlsDelayed(500);
    }

    @Override
    public void onBufferingStart(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onBufferingEnd(MediaPlayer mediaPlayer) {
    }
}
