/*
 * Transcodes a file by running an ffmpeg executable copied out of the app's assets, and reports
 * progress and the result through a TranscodeListener. transcode() finds the binary and builds the
 * command on the caller's thread. It then starts a worker thread that runs the process and reads
 * its merged output. Progress and finish callbacks are posted to the main looper. cancel() may
 * come from any thread: the worker and cancel() share only the volatile process and cancelled
 * fields, and the worker checks cancelled again once the process has started.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.ffmpegtranscoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscodeOptions;
import com.draverex.niaoda.common.tools.media.videoTranscoder.Transcoder;
import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscoderFactory;
import com.draverex.niaoda.common.tools.media.videoTranscoder.ffmpegtranscoder.libffmpeg.errors.FfmpegLoadException;
import com.draverex.niaoda.common.tools.media.videoTranscoder.ffmpegtranscoder.libffmpeg.errors.FfmpegTaskException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 使用ffmpeg可执行文件来转码。ffmpeg随应用放在assets里，第一次使用时复制到应用目录；没有时以FfmpegLoadException结束
 */
public class FfmpegTranscoder implements Transcoder {

    private static final String FFMPEG = "ffmpeg";
    /**
     * Matches the input length line, e.g. "Duration: 00:01:30.12" gives the groups 00, 01 and 30;
     * the fraction after the seconds is not part of the match.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)");
    /**
     * Matches the current position in a status line, e.g. "time=00:00:45.00"; like DURATION, it
     * reads whole seconds only.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");

    /**
     * Callbacks are posted through this handler, so listeners run on the main thread and not on
     * the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by the worker thread and read by cancel(); it stays null until the process has
     * started.
     */
    private volatile Process process;
    private volatile boolean cancelled;

    @Override
    public void transcode(File input, final File output, TranscodeOptions options, final TranscoderFactory.TranscodeListener listener) {
        File ffmpeg;
        try {
            // A missing or uncopyable binary is reported at once on the calling thread, before
            // onStart, and no thread is started.
            ffmpeg = loadBinary(ELApplication.getAppContext());
        } catch (FfmpegLoadException e) {
            listener.onFinished(this, false, e);
            return;
        }
        // -y lets ffmpeg overwrite an existing output file instead of waiting for an answer on
        // stdin.
        final String[] command = {ffmpeg.getAbsolutePath(), "-y", "-i", input.getAbsolutePath(),
                "-s", options.resolution(), "-b:v", String.valueOf(options.videoBitrate),
                "-ar", String.valueOf(options.sampleRate), "-b:a", String.valueOf(options.audioBitrate),
                output.getAbsolutePath()};
        listener.onStart(this);
        new Thread("FfmpegTranscoder") {
            @Override
            public void run() {
                boolean success = false;
                Exception error = null;
                try {
                    // Merging stderr into stdout puts ffmpeg's status lines in the one stream read
                    // below. Reading that stream to the end also keeps the pipe from filling up
                    // and stalling the process.
                    process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    // cancel()可能在进程启动前就来了
                    if (cancelled) {
                        process.destroy();
                    }
                    int total = 0;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        Matcher duration = DURATION.matcher(line);
                        Matcher time = TIME.matcher(line);
                        // The length is taken once, from the first Duration line, and time lines
                        // before it are ignored. For 90 s of input, a line with time=00:00:45
                        // posts progress 45 of 90.
                        if (total == 0 && duration.find()) {
                            total = seconds(duration);
                        } else if (total > 0 && time.find()) {
                            postProgress(listener, seconds(time), total);
                        }
                    }
                    // The output has already ended here, so waitFor only collects the exit code.
                    int exitCode = process.waitFor();
                    // A cancelled run is never a success and carries no error, even if ffmpeg
                    // exited with 0.
                    success = exitCode == 0 && !cancelled;
                    if (exitCode != 0 && !cancelled) {
                        error = new FfmpegTaskException("ffmpeg exited with code " + exitCode);
                    }
                } catch (IOException | InterruptedException e) {
                    // 取消时进程被结束，读输出出错不算失败
                    if (!cancelled) {
                        error = e;
                    }
                }
                if (!success) {
                    // Failed and cancelled runs leave no partial output file behind.
                    output.delete();
                }
                postFinished(listener, success, error);
            }
        }.start();
    }

    @Override
    public void cancel() {
        // Set before the process is destroyed, so the worker treats the end of output or the exit
        // code that follows as a cancellation rather than an error.
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    private void postProgress(final TranscoderFactory.TranscodeListener listener, final int current, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(FfmpegTranscoder.this, current, total);
            }
        });
    }

    private void postFinished(final TranscoderFactory.TranscodeListener listener, final boolean success, final Exception error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(FfmpegTranscoder.this, success, error);
            }
        });
    }

    /**
     * Converts the three captured groups to seconds, e.g. 01:02:03 gives 3600 + 120 + 3 = 3723.
     */
    private static int seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Integer.parseInt(matcher.group(3));
    }

    private static File loadBinary(Context context) throws FfmpegLoadException {
        File binary = new File(context.getFilesDir(), FFMPEG);
        // An executable copy from an earlier call is reused; a file that exists but can't be
        // executed is copied again.
        if (binary.canExecute()) {
            return binary;
        }
        try (InputStream in = context.getAssets().open(FFMPEG); OutputStream out = new FileOutputStream(binary)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the asset, which stops the loop.
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes a partly written copy so that the next call starts over.
            binary.delete();
            throw new FfmpegLoadException("Unable to load ffmpeg: " + e.getMessage());
        }
        if (!binary.setExecutable(true)) {
            throw new FfmpegLoadException("Unable to make ffmpeg executable");
        }
        return binary;
    }
}
