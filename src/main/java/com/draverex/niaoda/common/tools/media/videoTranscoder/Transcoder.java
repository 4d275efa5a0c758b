package com.draverex.niaoda.common.tools.media.videoTranscoder;

import java.io.File;

/**
 * 视频转码器接口
 */
public interface Transcoder {

    /**
     * 转码
     */
    void transcode(File input, File output, TranscodeOptions options, TranscoderFactory.TranscodeListener listener);

    /**
     * 取消转码
     */
    void cancel();

    /**
     * 是否已经取消
     */
    boolean isCancelled();
}
