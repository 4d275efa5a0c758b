/*
 * Asks for a poster image for a given path and reads the reply as JSON into a PosterImgResponse.
 * It builds the full URL itself rather than through path segments.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.PosterImgResponse;
import com.draverex.niaoda.common.http.BaseRequest;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.http.RequestBodyType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 海报生成
 */
public class PosterImageRequest extends BaseRequest<PosterImgResponse> {

    private String path;

    public PosterImageRequest(String path) {
        this.path = path;
    }

    @Override
    public String getUrl() {
        String url = null;
        try {
            // The path is URL-encoded into the query, so "a/b c" becomes "path=a%2Fb+c"; on an
            // unsupported charset null is returned.
            url = HostConfig.getApiUrl() + String.format("/WxPoster/poster?path=%s",
                    URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    protected RequestBodyType getResponseBodyType() {
        return RequestBodyType.Json;
    }
}
