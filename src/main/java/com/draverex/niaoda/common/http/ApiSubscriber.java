/*
 * RxJava subscriber that turns each outcome of an API call into onSuccess or onFailure. onNext
 * routes a non-null envelope by its errCode. onError digs the server envelope or the Volley error
 * out of the exception chain, so callers receive an ApiResponse instead of a raw throwable.
 */
package com.draverex.niaoda.common.http;

import com.android.volley.VolleyError;
import com.draverex.niaoda.common.log.Logger;

import java.util.concurrent.ExecutionException;

import rx.Subscriber;

public abstract class ApiSubscriber<T> extends Subscriber<ApiResponse<T>> {

    @Override
    public void onNext(ApiResponse<T> data) {
        dispatchResponse(data);
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        Logger.warn("Request got an error.", throwable);
        try {
            if (throwable instanceof ApiResponseException) {
                onFailure((ApiResponse<T>) ((ApiResponseException) throwable).getResponse());
                return;
            }
            // A blocking future's failure arrives nested as RuntimeException, then
            // ExecutionException, then VolleyError. That VolleyError's cause may be the
            // ApiResponseException from parseJsonResponse, and the server's own envelope is
            // preferred when present.
            if (throwable instanceof RuntimeException) {
                // get the real request error
                Throwable causedBy = throwable.getCause();
                if (causedBy instanceof ExecutionException) {
                    VolleyError volleyError = (VolleyError) causedBy.getCause();
                    // request failed to return data.
                    if (volleyError.getCause() instanceof ApiResponseException) {
                        onFailure((ApiResponse<T>) ((ApiResponseException) volleyError.getCause()).getResponse());
                        return;
                    }
                    onFailure((ApiResponse<T>) ApiResponse.fromThrowable(causedBy.getCause()));
                    return;
                }
            }
            ApiResponse response = ApiResponse.fromThrowable(throwable);
            onFailure(response);
        } catch (Throwable e) {
            Logger.info("error occurred when deal with error response", e);
            ApiResponse response = ApiResponse.fromThrowable(throwable);
            onFailure(response);
        }
    }

    public void dispatchResponse(ApiResponse<T> response) {
        // A null envelope is reported like a network error, code -4.
        if (response == null) {
            onFailure((ApiResponse<T>) ApiResponse.fromThrowable(new com.android.volley.NetworkError()));
        } else if (response.getErrorCode() == 0) {
            onSuccess(response);
        } else {
            onFailure(response);
        }
    }

    protected abstract void onOffline();

    protected abstract void onSuccess(ApiResponse<T> data);

    protected abstract void onFailure(ApiResponse<T> data);

}
