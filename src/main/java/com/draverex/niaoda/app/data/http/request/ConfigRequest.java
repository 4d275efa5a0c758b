/*
 * Fetches configV2.json from the HostConfig API base and reads it as JSON into Greetings. Because
 * it extends BaseRequest directly, AppBaseRequest's X-EL-KEY header step does not apply here.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.common.http.BaseRequest;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.http.RequestBodyType;

public class ConfigRequest extends BaseRequest<Greetings> {

    @Override
    public String getUrl() {
        return HostConfig.getApiUrl() + "/configV2.json";
    }
    
    @Override
    protected RequestBodyType getResponseBodyType() {
        return RequestBodyType.Json;
    }
}
