/*
 * Entry point for transcoding a video file. transcodeFile checks the input, settles an output
 * path, picks an engine by Android API level and starts it, reporting early failures through the
 * listener's onFinished with a null transcoder. transcodeSync runs the same path with a
 * TranscodeFuture as the listener and returns its awaited result. buildOutputPath separately
 * derives an .mp4 destination in the app's output directory from an input path.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.tools.media.TranscodeFuture;
import com.draverex.niaoda.common.tools.media.videoTranscoder.ffmpegtranscoder.FfmpegTranscoder;
import com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.MediaCodecTranscoder;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * 转码器工厂
 */
public class TranscoderFactory {
    /**
     * 转码质量：低，中，高，超高清
     */
    public enum Quality{
        /**
         * 低
         */
        LOW,
        /**
         * 中
         */
        MIDDLE,
        /**
         * 高
         */
        HIGH,

        /**
         * 超高清
         */
        ULTRAHIGH,
    }

    /**
     * 转码监听器
     */
    public static interface TranscodeListener{
        /**
         * 开始转码
         */
        void onStart(Transcoder transcoder);

        /**
         * 转码进度
         */
        void onProgress(Transcoder transcoder, int current, int total);

        /**
         * 转码结束回调
         */
        void onFinished(Transcoder transcoder, boolean success, Throwable error);
    }

    /**
     * 异步转码
     * @return 转码器，输入文件不存在时返回null
     */
    public static Transcoder transcodeFile(String inputVideoPath, String outputVideoPath, TranscodeOptions options, TranscodeListener listener){
        Transcoder transcoder = null;
        File inputFile = new File(inputVideoPath);
        // A missing input is reported synchronously, before any transcoder exists, so onFinished
        // gets null and the method returns null.
        if (!inputFile.exists()){
            if(listener != null){
                listener.onFinished(null, false, new TranscodeException("The input video not exist"));
            }
            Log.i("VideoTranscoder", "The input video not exist");
            return transcoder;
        }

        // An absent or empty output path is replaced by a name built from milliseconds since boot.
        if (outputVideoPath == null || outputVideoPath.isEmpty()){
            outputVideoPath = "/mnt/sdcard/" + SystemClock.uptimeMillis() + ".mp4";
        }

        File outputFile = new File(outputVideoPath);
        // If creating or starting the engine throws, the partial output file is deleted and the
        // error reported; the method then returns whatever transcoder was created, or null if
        // creation itself threw.
        try{
            transcoder = createTranscoder();
            transcoder.transcode(inputFile, outputFile, options, listener);
            return transcoder;
        }catch (Throwable throwable){
            FileUtils.deleteFile(outputFile);
            listener.onFinished(null, false, throwable);
        }

        return transcoder;
    }

    /**
     * 同步转码
     */
    public static Boolean transcodeSync(String inputVideoPath, String outputVideoPath, TranscodeOptions options) throws InterruptedException, ExecutionException {
        // The future doubles as the listener, so the value from its awaitResult is this method's
        // result.
        TranscodeFuture future = new TranscodeFuture();
        transcodeFile(inputVideoPath, outputVideoPath, options, future);

        return future.awaitResult();
    }

    /**
     * 获取转码后的输出文件路径
     */
    public static String buildOutputPath(String inputFilePath){
        if(StringUtils.isEmpty(inputFilePath))
            return StringUtils.EMPTY;
        // The result is the output directory, "/", the input's file name or, when that is empty,
        // the current millisecond time, then ".mp4"; an empty input path yields an empty string.
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.getOutputDir(ELApplication.getAppContext()).getAbsolutePath());
        sb.append("/");
        String fileName = FileUtils.getFileName(inputFilePath);
        if(StringUtils.isEmpty(fileName)){
            sb.append(System.currentTimeMillis());
        }else{
            sb.append(fileName);
        }
        sb.append(".mp4");
        return sb.toString();
    }

    //创建转码器： API 18以下使用ffmpeg, API 18及以上使用mediaCodec
    private static Transcoder createTranscoder(){
        if(Build.VERSION.SDK_INT >= 18){
            return new MediaCodecTranscoder();
        }else{
            return new FfmpegTranscoder();
        }
    }

}
