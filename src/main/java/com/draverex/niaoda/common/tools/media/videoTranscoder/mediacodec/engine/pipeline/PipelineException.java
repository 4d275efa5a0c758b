/*
 * Unchecked exception carrying a message, for failures in pipeline stages.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline;

public class PipelineException extends RuntimeException {

  public PipelineException(String message) {
    super(message);
  }
}
