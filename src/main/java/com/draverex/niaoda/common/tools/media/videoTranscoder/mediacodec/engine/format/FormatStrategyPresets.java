/*
 * Three fixed quality levels as OutputFormatStrategy instances, each a target short edge in pixels
 * and a bitrate in bits per second. Every call builds a new instance, so setBitrate on one leaves
 * the others unchanged.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.format;

/**
 * 各转码质量的输出格式
 */
public class FormatStrategyPresets {

    /**
     * 360p, 800kbps
     */
    public static OutputFormatStrategy createDefaultStrategy() {
        return new OutputFormatStrategy(360, 800 * 1000);
    }

    /**
     * 720p, 2Mbps
     */
    public static OutputFormatStrategy createHighStrategy() {
        return new OutputFormatStrategy(720, 2000 * 1000);
    }

    /**
     * 1080p, 4Mbps
     */
    public static OutputFormatStrategy createUltraHighStrategy() {
        return new OutputFormatStrategy(1080, 4000 * 1000);
    }
}
