/*
 * Callbacks fired from AudioRecorder's thread: samples, stop, MP3 path, failure.
 */
package com.draverex.niaoda.common.tools.media;

/**
 * <p>录音过程监听</p>
 */

public interface RecordListener {

    void onData(short[] buffer, int offset);

    void onStop();

    void onComplete(String path);

    void onError(Exception e);

}
