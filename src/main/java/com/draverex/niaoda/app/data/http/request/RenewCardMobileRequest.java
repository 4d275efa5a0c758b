/*
 * Sends a card code, a mobile number and a code to user/renew_card_mobile with method code 1, as a
 * RenewCardForm built afresh on each getBody call.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * Extends ApiRequest directly and, unlike LoginRequest, does not override addBaseHeaders, so
 * ApiRequest's own header handling applies.
 */
public class RenewCardMobileRequest extends ApiRequest<ApiObjectResponse> {

    private String cardCode;
    private String mobile;
    private String code;

    public RenewCardMobileRequest(String cardCode, String mobile, String code) {
        this.cardCode = cardCode;
        this.code = code;
        this.mobile = mobile;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("user", "renew_card_mobile"));
    }

    @Override
    protected Object getBody() {
        RenewCardForm form = new RenewCardForm();
        form.cardCode = cardCode;
        form.code = code;
        form.mobile = mobile;
        return form;
    }

    /**
     * The FormKey tags give the keys card_code, code and mobile; cardCode is the only field whose
     * key differs from its name.
     */
    private static class RenewCardForm {

        @FormKey("card_code")
        String cardCode;

        @FormKey("code")
        String code;

        @FormKey("mobile")
        String mobile;
    }
}
