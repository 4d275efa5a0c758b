/*
 * Shows one audio clip as a row with a play/pause button and a label. The label shows the clip's
 * duration and, while the clip plays, a once-per-second countdown, and tapping the label's
 * drawable reports deletion to OnDeleteAudioListener. setAudio prepares a MediaPlayer
 * synchronously for the URL, and onClick prepares one again if none exists. ProgressTicker tracks
 * the remaining time from wall-clock differences. updateProgress reposts it on deleteButton every
 * second until playback stops or the time goes negative, and then resetProgress restores the full
 * duration.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.DrawableClickableTextView;

import java.io.IOException;

public class ArticleAudioItemView extends LinearLayout implements View.OnClickListener, DrawableClickableTextView.OnDrawableClickListener {

    private MediaPlayer mediaPlayer;
    private String audioUrl;
    private OnDeleteAudioListener deleteListener;
    private TextView playButton;
    private DrawableClickableTextView deleteButton;
    private int durationMs;
    /**
     * Built while durationMs is still 0; setAudio supplies the real duration later through
     * setRemaining.
     */
    private ProgressTicker progressTicker = new ProgressTicker(durationMs);

    public ArticleAudioItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleAudioItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public ArticleAudioItemView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(progressTicker);
        releasePlayer();
    }

    /**
     * Stops only a playing player, then releases it and nulls the field so that a later click or
     * setAudio prepares a fresh one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.article_audio_item_layout, this, true);
        playButton = (TextView) findViewById(R.id.article_audion_play_btn);
        playButton.setOnClickListener(this);
        deleteButton = (DrawableClickableTextView) findViewById(R.id.article_audion_time_delete_btn);
        deleteButton.setOnDrawableClickListener(this);

        setBackgroundColor(getResources().getColor(R.color.divider_color));
        int dimen = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        // Vertical padding and top and bottom margins are half of the horizontal margin dimension.
        setPadding(dimen, dimen >> 1, dimen, dimen >> 1);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        // When no layout params are set yet, full-width, wrap-height params are created so the
        // margins have something to apply to.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.setMargins(0, dimen >> 1, 0, dimen >> 1);
        setLayoutParams(lp);
    }

    public void pauseIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayback();
        }
    }

    public void setOnClickDeleteAudioListener(OnDeleteAudioListener listener) {
        deleteListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing without a URL. A null player right after preparePlayer means
        // preparation failed, so the click is dropped.
        if (!StringUtils.isEmpty(audioUrl)) {
            if (mediaPlayer == null) {
                preparePlayer();
            }
            if (mediaPlayer == null) {
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                playButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_audio_pause, 0, 0, 0);
                mediaPlayer.start();
                // resume stamps the start time before updateProgress schedules the first tick one
                // second later.
                progressTicker.resume();
                updateProgress(progressTicker.remainingMs);
            } else {
                pausePlayback();
            }
        }
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        progressTicker.pause();
        // Removes the pending tick from deleteButton, the view on which updateProgress posts it.
        deleteButton.removeCallbacks(progressTicker);
        playButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_audio_play, 0, 0, 0);
    }

    @Override
    public void onDrawableClick(DrawableClickableTextView view) {
        if (deleteListener != null) {
            deleteListener.onDeleteAudio(this, audioUrl);
        }
    }

    /**
     * prepare() is the synchronous MediaPlayer call, so this blocks the calling thread until the
     * source is ready. On IOException the player is released and the field is left null.
     */
    private void preparePlayer() {
        if (!StringUtils.isEmpty(audioUrl)) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void setAudio(String audioUrl) {
        releasePlayer();
        this.audioUrl = audioUrl;
        preparePlayer();
        // The duration in milliseconds, or 0 when preparation failed.
        durationMs = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        deleteButton.setText(StringUtils.formatDuration(durationMs));
        progressTicker.setRemaining(durationMs);
    }

    public interface OnDeleteAudioListener {
        public void onDeleteAudio(ArticleAudioItemView view, String audioUrl);
    }

    private void updateProgress(int takenMs) {
        int remainingMs = takenMs;
        // Once remainingMs goes negative or the player is no longer playing, for example when the
        // clip ends, the label and button return to their idle state and no further tick is
        // posted.
        if (remainingMs < 0 || !mediaPlayer.isPlaying()) {
            resetProgress();
            return;
        }
        deleteButton.setText(StringUtils.formatDuration(remainingMs));
        deleteButton.postDelayed(progressTicker, 1000);
    }

    private void resetProgress() {
        // Restores the full duration for the next play without touching the player itself.
        progressTicker.setRemaining(durationMs);
        deleteButton.setText(StringUtils.formatDuration(durationMs));
        playButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_audio_play, 0, 0, 0);
    }

    private class ProgressTicker implements Runnable {

        private int remainingMs;
        private long startTime;
        private boolean paused;

        ProgressTicker(int remainingMs) {
            this.remainingMs = remainingMs;
        }

        public void setRemaining(int duration) {
            remainingMs = duration;
        }

        public void pause() {
            paused = true;
            // Adds 1000 minus the time since the last tick or resume. For example, pausing 400 ms
            // after a tick adds 600 to remainingMs.
            remainingMs += (1000 - System.currentTimeMillis() + startTime);
        }

        public void resume() {
            paused = false;
            startTime = System.currentTimeMillis();
        }

        public void tick() {
            long now = System.currentTimeMillis();
            // Subtracts the real elapsed time rather than a fixed 1000 ms. A tick that runs 1012
            // ms after the previous stamp removes 1012.
            remainingMs -= (now - startTime);
            startTime = now;
        }

        @Override
        public void run() {
            // Ignores a tick that is already queued when playback is paused.
            if(paused) {
                return;
            }

            tick();
            updateProgress(remainingMs);
        }
    }


}
