/*
 * Mutable holder of transcoding settings: a quality level, video and audio bitrates and an audio
 * sample rate, set field by field or taken ready-made from createDefault. resolution() derives a
 * frame size from the quality instead of storing one, so changing quality changes it too.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder;

/**
 * 转码选项
 */
public class TranscodeOptions {
    /**
     * 转码后视频的质量
     */
    public TranscoderFactory.Quality quality;

    /**
     * 转码后视分辨率
     */
    public String resolution(){
        //视频的分辨率
        String resolution = "580x360";
        // Maps each of the four quality levels to a fixed size, e.g. HIGH gives "1080x720"; the
        // initial value matches what MIDDLE gives.
        switch (quality){
            case LOW:
                resolution = "320x240";
                break;
            case MIDDLE:
                resolution = "580x360";
                break;
            case HIGH:
                resolution = "1080x720";
                break;
            case ULTRAHIGH:
                resolution = "1920x1080";
                break;
        }
        return resolution;
    }

    /**
     * 视频比特率 默认 800 * 1000
     */
    public int videoBitrate;

    /**
     * 音频number of samples 44.1kHz, 默认44100
     */
    public int sampleRate;

    /**
     * 音频比特率 默认66 * 1000
     */
    public int audioBitrate;

    /**
     * 创建默认配置
     */
    public static TranscodeOptions createDefault(){
        TranscodeOptions options = new TranscodeOptions();
        options.quality = TranscoderFactory.Quality.MIDDLE;
        options.videoBitrate =  800 * 1000;
        options.sampleRate = 44100;
        options.audioBitrate = 66 * 1000;
        return options;
    }
}
