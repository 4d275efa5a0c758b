/*
 * Transcodes one video file into an MP4 on a single background thread: the video track is
 * re-encoded or copied, and the first audio track is copied. transcodeVideo() opens the input on
 * the caller's thread, so an unreadable file fails at once. It then queues a FutureTask whose
 * done() turns the outcome into exactly one listener call. transcode() builds one Stage per track
 * around a shared SampleMuxer and polls every stage in turn, without blocking, until all of them
 * reach end of stream. It reports progress along the way and releases everything in finally.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.format.OutputFormatStrategy;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline.PipelineException;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline.SampleMuxer;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline.Stage;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline.TrackTranscoder;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline.VideoTrackTranscoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用MediaExtractor、MediaCodec和MediaMuxer转码视频，在后台线程上一次转一个。
 * 视频轨道按输出格式重新编码（不需要缩小时原样复制），音频轨道原样复制。
 */
public class MediaTranscoder {

    private static final String KEY_ROTATION = "rotation-degrees";
    /**
     * Pause used when no stage made progress in a pass, so the loop doesn't spin while the codecs
     * work.
     */
    private static final long SLEEP_WHEN_IDLE_MS = 10;

    private static MediaTranscoder instance;

    /**
     * Core size 0, a maximum of 1 and an unbounded queue: tasks run one after another in the order
     * they were submitted, and the single thread ends after 60 s idle.
     */
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    /**
     * 异步转码，取消返回的Future即取消转码。listener的三个结束回调恰好调用其中一个，在转码线程上
     *
     * @throws IOException 输入文件无法读取
     */
    public Future<Void> transcodeVideo(String inPath, final String outPath, final OutputFormatStrategy strategy,
                                       final Listener listener) throws IOException {
        // From here on the extractor belongs to the queued task; transcode() releases it in its
        // finally block.
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inPath);
        } catch (IOException e) {
            extractor.release();
            throw e;
        }
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    transcode(extractor, outPath, strategy, listener);
                } catch (Exception e) {
                    // 不留下不完整的输出文件
                    new File(outPath).delete();
                    throw e;
                }
                return null;
            }
        }) {
            @Override
            protected void done() {
                try {
                    get();
                    // get() returns normally only when call() finished without throwing.
                    listener.onTranscodeCompleted();
                } catch (CancellationException e) {
                    listener.onTranscodeCanceled();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // A cause that is not an Exception, such as an Error, is reported wrapped in
                    // the ExecutionException.
                    listener.onTranscodeFailed(cause instanceof Exception ? (Exception) cause : e);
                } catch (InterruptedException e) {
                    // get()不会等待：任务已经结束
                }
            }
        };
        executor.execute(task);
        return task;
    }

    private void transcode(MediaExtractor extractor, String outPath, OutputFormatStrategy strategy, Listener listener)
            throws IOException, InterruptedException {
        List<Stage> stages = new ArrayList<>();
        MediaMuxer mediaMuxer = null;
        try {
            int videoTrack = -1;
            int audioTrack = -1;
            // Only the first video track and the first audio track are used; any further tracks
            // are skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                    audioTrack = i;
                }
            }
            if (videoTrack < 0) {
                throw new PipelineException("No video track in the input");
            }
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
            // A missing duration leaves 0, which turns off the progress reports below.
            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION) ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;

            mediaMuxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The input's rotation is recorded in the container instead of being applied to the
            // pixels.
            if (videoFormat.containsKey(KEY_ROTATION)) {
                mediaMuxer.setOrientationHint(videoFormat.getInteger(KEY_ROTATION));
            }
            // The muxer is told how many tracks to expect, so it starts only once every stage has
            // supplied its output format.
            SampleMuxer muxer = new SampleMuxer(mediaMuxer, audioTrack < 0 ? 1 : 2);
            MediaFormat outputFormat = strategy.createVideoOutputFormat(videoFormat);
            // A null format means no downscaling is needed, so the video samples are copied as
            // they are.
            if (outputFormat == null) {
                stages.add(new TrackTranscoder(extractor, videoTrack, muxer, SampleMuxer.SampleType.VIDEO));
            } else {
                stages.add(new VideoTrackTranscoder(extractor, videoTrack, outputFormat, muxer));
            }
            // Tracks are selected after the stages are built; each stage then takes its own
            // track's samples from the shared extractor.
            extractor.selectTrack(videoTrack);
            if (audioTrack >= 0) {
                stages.add(new TrackTranscoder(extractor, audioTrack, muxer, SampleMuxer.SampleType.AUDIO));
                extractor.selectTrack(audioTrack);
            }
            // All stages are prepared before the first sample is read.
            for (Stage stage : stages) {
                stage.prepare();
            }

            double reportedProgress = 0;
            boolean ended = false;
            while (!ended) {
                boolean busy = false;
                ended = true;
                // 进度取最慢的轨道
                double progress = 1;
                for (Stage stage : stages) {
                    busy |= stage.writeNextSample();
                    ended &= stage.isEndOfStream();
                    if (!stage.isEndOfStream()) {
                        // Example: with a 10 s duration, video written up to 4 s and audio up to 6
                        // s, progress is 0.4. When durationUs is 0, this division is not finite,
                        // but such a value is never reported.
                        progress = Math.min(progress, (double) stage.getLastPresentationTimeUs() / durationUs);
                    }
                }
                // Cancelling the Future with interruption ends up here; interrupted() also clears
                // the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // Progress is reported only after it has risen by at least 0.01, so there are at
                // most about a hundred calls. The last pass, in which every stage has ended,
                // leaves progress at 1 and so reports completion.
                if (durationUs > 0 && progress - reportedProgress >= 0.01) {
                    reportedProgress = progress;
                    listener.onTranscodeProgress(progress);
                }
                if (!busy) {
                    Thread.sleep(SLEEP_WHEN_IDLE_MS);
                }
            }
            // stop() runs only after every track has ended; on an exception the muxer is only
            // released.
            mediaMuxer.stop();
        } finally {
            for (Stage stage : stages) {
                stage.release();
            }
            extractor.release();
            if (mediaMuxer != null) {
                mediaMuxer.release();
            }
        }
    }

    /**
     * Progress calls come from the transcode thread, from inside the polling loop.
     */
    public interface Listener {
        /**
         * @param progress 0.0 - 1.0
         */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
