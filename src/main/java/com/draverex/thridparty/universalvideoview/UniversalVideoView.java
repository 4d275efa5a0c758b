/*
 * A VideoView subclass whose constructors all install its own prepared and info listeners through
 * super. It uses these to remember the MediaPlayer and to turn buffering start and end into the
 * controller's loading indicator plus callback events. A listener the caller sets is stored and
 * chained behind the internal one rather than replacing it. start, pause and size changes are also
 * forwarded to the VideoViewCallback. setMediaController links the two views both ways.
 */
package com.draverex.thridparty.universalvideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that works with a {@link UniversalMediaController} and reports its playback to a
 * {@link VideoViewCallback}.
 */
public class UniversalVideoView extends VideoView {
    private UniversalMediaController mediaController;
    private VideoViewCallback videoViewCallback;
    /**
     * The caller's listener, called after the internal one has stored the player.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    /**
     * Null until the video is prepared. start and pause pass it on as it is, so callbacks fired
     * before preparation receive null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last state reported to the callback. It starts false, so the first size that matches the
     * screen reports true.
     */
    private boolean fullscreen;

    public UniversalVideoView(Context context) {
        super(context);
        init();
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UniversalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Calls super because this class overrides setOnPreparedListener to only store the
        // listener; going through the override would register nothing.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only the two buffering codes count as handled and return true; any other info
                // code returns false.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (mediaController != null) {
                        mediaController.showLoading();
                    }
                    if (videoViewCallback != null) {
                        videoViewCallback.onBufferingStart(mp);
                    }
                    return true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (mediaController != null) {
                        mediaController.hideLoading();
                    }
                    if (videoViewCallback != null) {
                        videoViewCallback.onBufferingEnd(mp);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Stores the listener instead of registering it, so the internal listener set in init stays in
     * place and still records the player.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setMediaController(UniversalMediaController controller) {
        this.mediaController = controller;
        // The controller is dereferenced here, so it must not be null. The controller then reads
        // its state from this view.
        controller.setMediaPlayer(this);
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        this.videoViewCallback = callback;
    }

    @Override
    public void start() {
        super.start();
        if (videoViewCallback != null) {
            videoViewCallback.onStart(mediaPlayer);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (videoViewCallback != null) {
            videoViewCallback.onPause(mediaPlayer);
        }
    }

    /**
     * Tells the callback when the view comes to fill the whole screen or stops filling it, e.g.
     * when the screen turns.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Full screen means both sides equal the display metrics exactly, e.g. 1080x1920 on a
        // 1080x1920 display. The callback fires only when this flips.
        boolean nowFullscreen = w == getResources().getDisplayMetrics().widthPixels
                && h == getResources().getDisplayMetrics().heightPixels;
        if (nowFullscreen != fullscreen) {
            fullscreen = nowFullscreen;
            if (videoViewCallback != null) {
                videoViewCallback.onScaleChange(fullscreen);
            }
        }
    }

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);
    }
}
