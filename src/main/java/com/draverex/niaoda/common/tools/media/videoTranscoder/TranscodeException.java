/*
 * Checked exception with an optional message, handed to listeners as the cause of a failed
 * transcode.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder;

/**
 * 转码异常
 */
public class TranscodeException extends Exception {
    public TranscodeException() {
    }

    public TranscodeException(String detailMessage) {
        super(detailMessage);
    }

}
