/*
 * Runs a transcode through the MediaCodec-based MediaTranscoder engine and relays its progress and
 * outcome to a TranscodeListener. transcode turns the options into an OutputFormatStrategy, starts
 * the engine and keeps the returned Future, which cancel and isCancelled then act on. Every engine
 * callback is posted to the main looper, so the listener runs on the main thread; only a start
 * failure is reported directly on the calling thread.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec;

import android.os.Handler;
import android.os.Looper;

import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscodeOptions;
import com.draverex.niaoda.common.tools.media.videoTranscoder.Transcoder;
import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscoderFactory;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.MediaTranscoder;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.format.FormatStrategyPresets;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.format.OutputFormatStrategy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * 使用mediaCodec来转码
 */

public class MediaCodecTranscoder implements Transcoder{
    /**
     * Handle for the running job; null until transcode has started one, in which case cancel does
     * nothing and isCancelled returns false.
     */
    private Future<Void> task;
    private Handler handler;

    @Override
    public void transcode(File input, File output, TranscodeOptions options, final TranscoderFactory.TranscodeListener listener) {

        if(input == null || output == null){
            throw new IllegalArgumentException("input file or output file can not be null");
        }

        // Created per call on the main looper, so callbacks reach the main thread whichever thread
        // the engine reports from.
        handler = new Handler(Looper.getMainLooper());
        OutputFormatStrategy config = buildConfig(options);
        // The quality preset is picked first and then given the options' video bitrate; with null
        // options the preset is used as is.
        if(options != null){
            config.setBitrate(options.videoBitrate);
        }
        try {
            task = MediaTranscoder.getInstance().transcodeVideo(input.getAbsolutePath(), output.getAbsolutePath(), config, new MediaTranscoder.Listener(){
                @Override
                public void onTranscodeProgress(final double progress) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is scaled to a whole percentage out of 100, truncating,
                            // e.g. 0.456 becomes 45.
                            listener.onProgress(MediaCodecTranscoder.this, (int)(progress * 100), 100);
                        }
                    });
                }

                @Override
                public void onTranscodeCompleted() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(MediaCodecTranscoder.this, true, null);
                        }
                    });
                }

                // A cancelled task finishes without success and without an error.
                @Override
                public void onTranscodeCanceled() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(MediaCodecTranscoder.this, false, null);
                        }
                    });
                }

                @Override
                public void onTranscodeFailed(final Exception error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(MediaCodecTranscoder.this, false, error);
                        }
                    });
                }
            });
        } catch (IOException e) {
            // A start failure is reported here synchronously, on the caller's thread, with this
            // instance as the transcoder.
            listener.onFinished(this, false, e);
        }
    }

    @Override
    public void cancel() {
        if(task != null){
            // Passing true allows the running job's thread to be interrupted.
            task.cancel(true);
        }
    }

    @Override
    public boolean isCancelled() {
        return task != null ? task.isCancelled() : false;
    }

    private OutputFormatStrategy buildConfig(TranscodeOptions options){
        OutputFormatStrategy config;
        if(options == null){
            config = FormatStrategyPresets.createDefaultStrategy();
        }else{
            // Only HIGH and ULTRAHIGH get their own presets; LOW, MIDDLE and any other value fall
            // back to the default strategy.
            switch (options.quality){
                case LOW:
                    config = FormatStrategyPresets.createDefaultStrategy();
                    break;
                case HIGH:
                    config = FormatStrategyPresets.createHighStrategy();
                    break;
                case ULTRAHIGH:
                    config = FormatStrategyPresets.createUltraHighStrategy();
                    break;
                case MIDDLE: {
                    config = FormatStrategyPresets.createDefaultStrategy();
                    break;
                }
                default: {
                    config = FormatStrategyPresets.createDefaultStrategy();
                    break;
                }
            }
        }

        return config;
    }

}
