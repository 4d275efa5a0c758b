/*
 * Builds a video control overlay entirely in code: a centred spinner and a bottom bar holding a
 * play/pause button, the current time, a seek bar and the total time. The bar reads all its state
 * from the UniversalVideoView handed to setMediaPlayer. updateProgress copies the playing state,
 * duration and position into the icon, seek bar and labels. show() starts a task that calls
 * updateProgress and reposts itself every 500 ms while the bar is shown; hide() and detaching
 * cancel it. A touch down toggles the bar, and dragging the seek bar maps its 0..1000 range onto
 * the duration.
 */
package com.draverex.thridparty.universalvideoview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The controls of a {@link UniversalVideoView}: a loading indicator in the middle and a bar at the
 * bottom with play/pause, the times and a seek bar. A tap shows or hides the bar. Shows the
 * loading indicator until {@link #hideLoading()}.
 */
public class UniversalMediaController extends FrameLayout {
    /**
     * Refresh period of the progress task while the bar is shown.
     */
    private static final long PROGRESS_INTERVAL_MS = 500L;
    /**
     * Seek bar resolution. Progress runs 0..1000 and maps linearly onto the duration, so 500 is
     * the midpoint of any video.
     */
    private static final int SEEK_MAX = 1000;

    /**
     * Stays null until setMediaPlayer, so every listener and updateProgress returns early without
     * it.
     */
    private UniversalVideoView player;
    private ProgressBar loadingView;
    private LinearLayout controlBar;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * True between show() and hide(). The progress task reposts only while it is set, and
     * onTouchEvent toggles on it.
     */
    private boolean showing;

    /**
     * Does one update, then schedules itself again. It stops on its own once hide() clears
     * showing.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public UniversalMediaController(Context context) {
        this(context, null);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews(context);
    }

    private void buildViews(Context context) {
        float density = getResources().getDisplayMetrics().density;
        // 8dp in pixels, e.g. density 2.0 gives 16 px. Used for the bar and for both time labels.
        int padding = (int) (8 * density);

        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        controlBar = new LinearLayout(context);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setBackgroundColor(0x80000000);
        controlBar.setPadding(padding, 0, padding, 0);
        // The bar starts hidden, while the spinner starts visible until hideLoading().
        controlBar.setVisibility(GONE);

        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Refreshes the icon at once, since the periodic task does not run while the bar
                // is hidden.
                updateProgress();
            }
        });
        controlBar.addView(playButton);

        currentTimeView = newTimeView(context, padding);
        controlBar.addView(currentTimeView);

        seekBar = new SeekBar(context);
        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // updateProgress calls setProgress, which also lands here with fromUser false. The
                // check keeps those refreshes from turning into seeks.
                if (fromUser && player != null) {
                    // The long cast keeps the product from overflowing int: a 3,600,000 ms
                    // duration times 1000 is past Integer.MAX_VALUE. Example: progress 250 on
                    // 120,000 ms seeks to 30,000.
                    player.seekTo((int) ((long) player.getDuration() * progress / SEEK_MAX));
                    currentTimeView.setText(formatTime(player.getCurrentPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Zero width with weight 1 lets the seek bar take all the width the button and labels
        // leave.
        controlBar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        totalTimeView = newTimeView(context, padding);
        controlBar.addView(totalTimeView);

        addView(controlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView newTimeView(Context context, int padding) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(padding, 0, padding, 0);
        view.setText(formatTime(0));
        return view;
    }

    /**
     * Package-private; called from UniversalVideoView.setMediaController, so the first refresh
     * happens as soon as the two are linked.
     */
    void setMediaPlayer(UniversalVideoView player) {
        this.player = player;
        updateProgress();
    }

    /**
     * Shows the control bar and keeps its times up to date while it is shown.
     */
    public void show() {
        showing = true;
        controlBar.setVisibility(VISIBLE);
        // Removing first leaves at most one pending copy of the task, however often show() is
        // called.
        removeCallbacks(progressTask);
        post(progressTask);
    }

    public void hide() {
        showing = false;
        controlBar.setVisibility(GONE);
        removeCallbacks(progressTask);
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    /**
     * Any touch down flips between shown and hidden. Returning true consumes every event, so this
     * view keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (showing) {
                hide();
            } else {
                show();
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending update so the task does not keep running after the view leaves its
        // window.
        removeCallbacks(progressTask);
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // A duration of zero or less (no media yet) leaves the seek bar unchanged and avoids
        // dividing by zero. Example: position 45,000 of 180,000 gives progress 250.
        if (duration > 0) {
            seekBar.setProgress((int) ((long) position * SEEK_MAX / duration));
        }
        currentTimeView.setText(formatTime(position));
        // A negative duration is shown as 00:00.
        totalTimeView.setText(formatTime(Math.max(duration, 0)));
    }

    /**
     * Truncates to whole seconds and never rolls minutes into hours: 3,725,000 ms gives 3725 s and
     * "62:05". Locale.US keeps the digits ASCII.
     */
    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
