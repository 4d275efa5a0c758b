/*
 * Sends a mobile number and a code to account/mobile_reset with method code 1, as a form that is
 * built afresh on each getBody call.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

public class MobileResetRequest extends AppBaseRequest<ApiObjectResponse> {

    private String mobile;
    private String code;

    public MobileResetRequest(String mobile, String code) {
        this.code = code;
        this.mobile = mobile;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("account", "mobile_reset"));
    }

    @Override
    protected Object getBody() {
        // Each call makes a new MobileResetForm from the stored strings, so the body always
        // reflects the constructor arguments.
        MobileResetForm form = new MobileResetForm();
        form.code = code;
        form.mobile = mobile;
        return form;
    }

    /**
     * This class is private and used only here; its FormKey tags give the keys code and mobile.
     */
    private static class MobileResetForm {

        @FormKey("code")
        String code;

        @FormKey("mobile")
        String mobile;
    }
}
