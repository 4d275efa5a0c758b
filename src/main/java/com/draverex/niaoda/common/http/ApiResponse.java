/*
 * Generic response envelope decoded from JSON fields errCode, errMsg and data; ApiSubscriber
 * treats an errCode of 0 as success. fromThrowable maps a transport failure to an envelope with a
 * negative code and an empty message, so failures reach callers in the same shape as server
 * errors.
 */
package com.draverex.niaoda.common.http;

import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.ExecutionException;

/**
 * 返回的数据基类
 * @param <T> 真正的数据实体
 */
public class ApiResponse<T> {

    @SerializedName("errCode")
    private int errorCode;

    @SerializedName("errMsg")
    private String errorMessage;

    @SerializedName("data")
    private T data;

    public ApiResponse() {
    }

    private ApiResponse(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }


    /**
     * 错误数据结构
     */
    public static ApiResponse<?> fromThrowable(Throwable throwable) {
        int code = toErrorCode(throwable);
        return new ApiResponse(code, "");
    }

    /**
     * Unwraps one ExecutionException level, as a RequestFuture throws, then matches Volley error
     * types: timeout -3, server or parse error -2, network or no-connection -4, auth failure -5,
     * anything else -1.
     */
    private static int toErrorCode(Throwable throwable) {
        if (throwable instanceof ExecutionException) {
            throwable = throwable.getCause();
        }
        if (throwable instanceof TimeoutError) {
            return -3;
        } else if (throwable instanceof ServerError) {
            return -2;
        } else if (throwable instanceof com.android.volley.NetworkError || throwable instanceof com.android.volley.NoConnectionError) {
            return -4;
        } else if (throwable instanceof ParseError) {
            return -2;
        } else if (throwable instanceof com.android.volley.AuthFailureError) {
            return -5;
        }

        return -1;
    }

    @Override
    public String toString() {
        return "RestfulResponse{" +
                "mErrorCode=" + errorCode +
                ", mErrorMessage='" + errorMessage + '\'' +
                ", mData=" + data +
                '}';
    }
}
