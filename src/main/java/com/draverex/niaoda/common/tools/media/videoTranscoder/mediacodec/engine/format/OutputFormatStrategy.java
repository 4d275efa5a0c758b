/*
 * Decides whether the video track is re-encoded and, if so, builds an H.264 encoder format that
 * keeps the input's aspect ratio.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * 转码输出格式：视频短边缩小到shortEdge，按bitrate重新编码为H.264
 */
public class OutputFormatStrategy {

    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 3;

    private final int shortEdge;
    /**
     * Not final: setBitrate affects only the formats created after the call.
     */
    private int bitrate;

    public OutputFormatStrategy(int shortEdge, int bitrate) {
        this.shortEdge = shortEdge;
        this.bitrate = bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * @return 编码器格式；原视频短边不大于shortEdge时返回null，视频轨道原样复制
     */
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int inputShortEdge = Math.min(width, height);
        if (inputShortEdge <= shortEdge) {
            return null;
        }
        // 保持宽高比，编码器要求偶数尺寸
        width = width * shortEdge / inputShortEdge / 2 * 2;
        height = height * shortEdge / inputShortEdge / 2 * 2;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        // Surface input, because frames reach the encoder through its input surface rather than
        // through byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }
}
