/*
 * Pipeline step contract: prepare, write samples one per call, report end of stream, release.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline;

public interface Stage {

  void prepare();

  boolean writeNextSample();

  long getLastPresentationTimeUs();

  boolean isEndOfStream();

  void release();
}
