/*
 * Gson maps the poster reply straight onto this class: errCode and errMsg sit beside a nested Data
 * object that holds the two image URLs. getmData returns null when the reply has no "data" key, so
 * check the error code first.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;

/**
 * The whole reply of the poster request (not wrapped in ApiResponse): the envelope plus the
 * poster's background image URL and its WeChat QR code URL.
 */
public class PosterImgResponse {
    @SerializedName("errCode")
    private int mErrorCode;
    @SerializedName("errMsg")
    private String mErrorMessage;
    @SerializedName("data")
    private Data mData;

    public int getmErrorCode() {
        return mErrorCode;
    }

    public String getmErrorMessage() {
        return mErrorMessage;
    }

    public Data getmData() {
        return mData;
    }

    public static class Data {
        @SerializedName("img")
        private String img;
        @SerializedName("wxcode")
        private String wxcode;

        public String getImg() {
            return img;
        }

        public String getWxcode() {
            return wxcode;
        }
    }
}
