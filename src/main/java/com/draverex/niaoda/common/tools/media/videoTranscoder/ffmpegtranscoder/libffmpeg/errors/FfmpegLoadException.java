/*
 * Checked exception that carries only a message string, so callers must catch it or declare it.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.ffmpegtranscoder.libffmpeg.errors;

public class FfmpegLoadException extends Exception {

    public FfmpegLoadException(String s) {
        super(s);
    }
}
