/*
 * Lets callers subscribe to an Rx stream and react only to values: completion does nothing and
 * errors are logged as warnings.
 */
package com.draverex.niaoda.app.core;

import com.draverex.niaoda.common.log.Logger;

import rx.Subscriber;

/**
 * A subscriber that only logs errors. Each value goes to handleResult unless onNext is overridden.
 */
public class IgnoreErrorSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // The error is neither rethrown nor passed on, so the stream just ends after this call.
        Logger.warn("Ignored error", e);
    }

    @Override
    public void onNext(T t) {
        handleResult(t);
    }

    public void handleResult(T result) {
    }
}
