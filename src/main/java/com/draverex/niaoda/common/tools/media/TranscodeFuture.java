/*
 * Adapts a transcoder's listener callbacks to Future. onFinished records the success flag and
 * error under the object lock and wakes waiters, while get blocks in awaitInternal until then or
 * until a timeout. A reported error surfaces as ExecutionException; a timeout cancels the
 * transcoder and throws TimeoutException. cancel forwards to the transcoder captured in onStart.
 */
package com.draverex.niaoda.common.tools.media;

import com.draverex.niaoda.common.tools.media.videoTranscoder.Transcoder;
import com.draverex.niaoda.common.tools.media.videoTranscoder.TranscoderFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>音视频正在转码标志，可用以取消正在转码的操作</p>
 * <p>PS:兼容Java并发框架，支持转码返回值</p>
 */

public class TranscodeFuture implements TranscoderFactory.TranscodeListener, Future {

    private Transcoder transcoder;

    private Throwable error;
    private boolean result;
    private boolean done;

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return awaitResult();
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return awaitResultWithTimeout(timeout, unit);
    }

    @Override
    public void onStart(Transcoder transcoder) {
        this.transcoder = transcoder;
        done = false;
    }

    @Override
    public void onProgress(Transcoder transcoder, int x, int y) {
        // 这里不用做
    }

    @Override
    public synchronized void onFinished(Transcoder transcoder, boolean hand, Throwable exception) {
        done = true;
        error = exception;
        result = hand;
        notifyAll();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (transcoder != null) {
            transcoder.cancel();
        }
        // Reports false in every case; whether cancellation took effect is read through
        // isCancelled.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return transcoder != null && transcoder.isCancelled();
    }

    @Override
    public boolean isDone() {
        // Also true once the transcoder reports itself cancelled, before onFinished arrives.
        return done || error != null || isCancelled();
    }

    public Boolean awaitResult() throws InterruptedException, ExecutionException {
        try {
            return awaitInternal(null);
        } catch (TimeoutException e) {
            // Unreachable: without a timeout awaitInternal waits with no limit and never throws
            // TimeoutException.
            throw new AssertionError(e);
        }
    }

    public Boolean awaitResultWithTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

        // The timeout is converted to milliseconds for Object.wait; 2 seconds becomes 2000.
        return awaitInternal(TimeUnit.MILLISECONDS.convert(timeout, unit));

    }

    private synchronized Boolean awaitInternal(Long timeout)
            throws InterruptedException, ExecutionException, TimeoutException {

        // fail immediately if an error was already reported
        if (error != null) {
            throw new ExecutionException(error);
        }

        // short circuit if already done
        if (done) {
            return result;
        }

        // wait until listener signals end
        if (timeout == null) {
            // wait(0) waits with no limit; a timeout of zero or less skips waiting, so an
            // unfinished job times out at once.
            wait(0);
        } else if (timeout > 0) {
            wait(timeout);
        }

        // transcoding failed
        if (error != null) {
            throw new ExecutionException(error);
        }

        // timeout
        if (!done) {
            // Reached when the wait ended before onFinished; the transcoder is stopped before the
            // exception is thrown.
            transcoder.cancel();
            throw new TimeoutException();
        }

        return result;
    }

}
