/*
 * Recording panel that starts and stops an AudioRecorder from one button, shows elapsed time and
 * circular progress, and passes recorded samples to a WaveView. Once recording starts, two
 * self-rescheduling runnables drive the display: a clock once a second, and a progress tick every
 * maxRecordTime / 500 ms. Either of them stops recording when the elapsed time passes the limit.
 * The recorder reports back through RecordListener; onStop, onComplete and onError are reposted to
 * the UI thread as RecordingListener calls. A tap on the panel while it is neither recording nor
 * saving reports a finish with no file. attachTo and detachFrom add the panel to an activity's
 * decor view and remove it again.
 */
package com.draverex.niaoda.app.ui.view.audiorecord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.ui.view.ImageProgressView;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.tools.media.AudioRecorder;
import com.draverex.niaoda.common.tools.media.RecordListener;
import com.draverex.niaoda.common.util.StringUtils;

public class AudioRecordView extends FrameLayout
        implements GestureDetector.OnGestureListener, RecordListener {

    private WaveView waveView;
    private TextView timeView;
    private ImageProgressView startButton;

    private AudioRecorder recorder;
    /**
     * Number of progress ticks taken, from 0 up to the button's maximum of 500.
     */
    private int progressCount;
    /**
     * Milliseconds between progress ticks, derived in setMaxRecordTime.
     */
    private int progressStep;

    private long maxRecordTime;

    private long startTime;
    private long endTime;
    /**
     * True from the recorder's onStop until onComplete or onError; while it is set, taps do not
     * dismiss the panel.
     */
    private boolean saving;

    private String savedPath;

    private GestureDetector gestureDetector;

    private RecordingListener recordingListener;

    public AudioRecordView(Context context) {
        super(context);
        init();
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        initViews();
        timeView.setText(StringUtils.formatDuration(0));
        // A 60000 ms limit gives 120 ms per progress tick.
        setMaxRecordTime(60000L);
        gestureDetector = new GestureDetector(getContext(), this);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_record, this);
        waveView = (WaveView) findViewById(R.id.audio_record_sound_waveView);
        timeView = (TextView) findViewById(R.id.audio_record_time_view);
        startButton = (ImageProgressView) findViewById(R.id.audio_record_start_btn);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording()) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running recording when the panel leaves the window, so the recorder and tickers
        // do not keep running.
        if (null != recorder && recorder.isRecording()) {
            stopRecording();
        }
    }

    public void attachTo(BaseActivity act) {
        if (null != act) {
            ViewGroup windowDecorView = (ViewGroup) act.getWindow().getDecorView();
            windowDecorView.addView(this);
        }
    }

    public void detachFrom(BaseActivity act) {
        if (null != act) {
            if (isRecording()) {
                stopRecording();
            }
            ViewGroup windowDecorView = (ViewGroup) act.getWindow().getDecorView();
            windowDecorView.removeView(this);
        }
    }

    public void startRecording() {
        // Each recording gets a new mp3 path; the recorder also receives a raw file path and uses
        // the application context.
        savedPath = AudioRecorder.generateMp3Path(getContext());
        recorder = new AudioRecorder(getContext().getApplicationContext(), AudioRecorder.generateRawPath(getContext()), savedPath, this);
        recorder.startRecording();
        // Start and end are equal, so the elapsed time reads 0 until the first clock tick moves
        // endTime.
        endTime = startTime = System.currentTimeMillis();
        // The maximum of 500 matches the number of ticks that fill the button over maxRecordTime.
        startButton.setMaxProgress(500);
        startButton.startRipples();
        updateProgress();
        updateTime();
        if (recordingListener != null) {
            // Posted so the listener runs from the message queue after startRecording returns.
            post(new Runnable() {
                @Override
                public void run() {
                    recordingListener.onRecordingStarted(AudioRecordView.this);
                }
            });
        }
    }

    public void stopRecording() {
        if (null != recorder && recorder.isRecording()) {
            // Removes pending ticks so neither runnable reschedules itself after the stop.
            startButton.removeCallbacks(progressTicker);
            timeView.removeCallbacks(timeTicker);
            recorder.stopRecording();
            // Clearing recorder makes isRecording false at once, so the next click starts a new
            // recorder.
            recorder = null;
            resetRecord();
        }
    }

    private void resetRecord() {
        progressCount = 0;
        startTime = 0l;
        endTime = 0l;
    }

    public boolean isRecording() {
        return null != recorder && recorder.isRecording();
    }

    public void setRecordingListener(RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    private Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            markEndTime();
            updateTime();
        }
    };

    /**
     * endTime moves only here, once a second, so the limit check can fire up to about a second
     * late: with a 60000 ms limit, the first tick that reads more than 60000 stops recording.
     */
    private void updateTime() {
        if (null != timeView) {
            timeView.setText(StringUtils.formatDuration((int) getRecordingTime()));
            if (null != recorder && recorder.isRecording() && progressCount <= 500) {
                if (getRecordingTime() > maxRecordTime) {
                    stopRecording();
                } else {
                    timeView.postDelayed(timeTicker, 1000L);
                }
            }
        }
    }

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Counts ticks rather than reading the clock, so the progress shown is roughly
            // progressCount × progressStep ms.
            progressCount++;
            updateProgress();
        }
    };

    /**
     * The time check here sees only the elapsed time recorded at the last clock tick. When
     * recording is not running, or the count has passed 500, the button is shown full.
     */
    private void updateProgress() {
        if (null == startButton) {
            stopRecording();
        } else {
            startButton.setCurrentProgress(progressCount);
            if (null != recorder && recorder.isRecording() && progressCount <= 500) {
                if (getRecordingTime() > maxRecordTime) {
                    stopRecording();
                    startButton.setCurrentProgress(500);
                } else {
                    startButton.postDelayed(progressTicker, progressStep);
                }
            } else {
                startButton.setCurrentProgress(500);
            }
        }
    }

    private void markEndTime() {
        endTime = System.currentTimeMillis();
    }

    private long getRecordingTime() {
        return endTime - startTime;
    }

    public void setMaxRecordTime(long maxRecordTime) {
        this.maxRecordTime = maxRecordTime;
        // The cast applies to maxRecordTime before the division; 60000 gives 120, and any limit
        // below 500 ms gives 0, which reschedules ticks with no delay.
        this.progressStep = (int) this.maxRecordTime / 500;
    }

    @Override
    public void onStop() {
        // Saving starts when the recorder reports it has stopped; the button animation and toast
        // are shown only if a RecordingListener is set.
        saving = true;
        if (recordingListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    startButton.start();
                    Toast.makeText(getContext(), R.string.annotation_saving_audio, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onError(Exception e) {
        // Clears saving so a later tap can dismiss the panel, then reports the error on the UI
        // thread.
        saving = false;
        if (recordingListener != null) {
            final Exception error = e;
            post(new Runnable() {
                @Override
                public void run() {
                    recordingListener.onRecordingError(AudioRecordView.this, error);
                }
            });
        }
    }

    @Override
    public void onComplete(String savedPath) {
        // Releases the button and reports the finished file path on the UI thread.
        saving = false;
        if (recordingListener != null) {
            final String path = savedPath;
            post(new Runnable() {
                @Override
                public void run() {
                    startButton.release();
                    recordingListener.onRecordingFinished(AudioRecordView.this, true, path);
                }
            });
        }
    }

    @Override
    public void onData(short[] data, int count) {
        // Pushed without posting; WaveView guards its buffer with a lock and redraws through
        // postInvalidate.
        waveView.pushSamples(data, count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event, so touches never reach views beneath the panel; events the
        // detector ignores still get normal View handling.
        if (!gestureDetector.onTouchEvent(event)) {
            super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Handled only when idle and not saving, so taps during recording or saving do nothing.
        boolean handle = false;
        if (!isRecording() && !saving) {
            if (null != recordingListener) {
                recordingListener.onRecordingFinished(AudioRecordView.this, false, null);
            }
            handle = true;
        }
        return handle;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    public interface RecordingListener {
        //录音已经开始
        void onRecordingStarted(AudioRecordView recordView);

        //录音出现错误
        void onRecordingError(AudioRecordView recordView, Exception e);

        //录音结束,fromRecord为true时savedPath为录音文件路径,点击空白处关闭时为false且路径为空
        void onRecordingFinished(AudioRecordView recordView, boolean fromRecord, String savedPath);
    }
}
