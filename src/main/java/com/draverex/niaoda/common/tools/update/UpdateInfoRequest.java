/*
 * Declares the HTTP request for the update descriptor: a fixed path under the configured API host,
 * with the response declared as XML and typed as UpdateInfo.
 */
package com.draverex.niaoda.common.tools.update;

import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.http.BaseRequest;
import com.draverex.niaoda.common.http.RequestBodyType;

public class UpdateInfoRequest extends BaseRequest<UpdateInfo> {

    @Override
    public String getUrl() {
        return HostConfig.getApiHost() + "/version.xml";
    }

    @Override
    protected RequestBodyType getResponseBodyType() {
        return RequestBodyType.XML;
    }
}
