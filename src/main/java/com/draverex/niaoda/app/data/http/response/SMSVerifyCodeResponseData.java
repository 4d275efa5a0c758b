/*
 * Holds the code string from an SMS verification reply, filled by Gson through the no-argument
 * constructor and readable only through getCode.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;

public class SMSVerifyCodeResponseData {
    @SerializedName("code")
    private String code;

    public SMSVerifyCodeResponseData() {
        // empty for json deserialize
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SMSVerifyCodeResponseData{code='" + code + "'}";
    }

}
