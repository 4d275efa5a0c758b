/*
 * Base for the app's API requests: each subclass inherits a header step that puts the current
 * SessionManager key under X-EL-KEY, read when headers are added rather than stored.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.http.ApiRequest;

import java.util.Map;

public abstract class AppBaseRequest<T> extends ApiRequest<T> {

    @Override
    protected void addBaseHeaders(Map headers) {
        headers.put("X-EL-KEY", SessionManager.getInstance().getKey());
    }

}
