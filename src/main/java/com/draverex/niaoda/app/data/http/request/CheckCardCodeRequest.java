/*
 * Checks a card code by sending it as the card_code query parameter on the user, check_card_code
 * path segment. It keeps the inherited method, and the reply is a plain ApiObjectResponse.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.Map;

public class CheckCardCodeRequest extends AppBaseRequest<ApiObjectResponse> {

    private String cardCode;

    public CheckCardCodeRequest(String cardCode) {
        this.cardCode = cardCode;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("user", "check_card_code"));
    }

    @Override
    protected void addQueryParams(Map<String, String> params) {
        // The code is used unchanged from the constructor; nothing here trims or validates it.
        params.put("card_code", cardCode);
    }
}
