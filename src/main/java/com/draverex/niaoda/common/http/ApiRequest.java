/*
 * Builds REST requests against the configured API address. getUrl starts from
 * HostConfig.getApiUrl(), appends the path segments a subclass adds in collectPathSegments, then
 * the query parameters from addQueryParams. getHeaders fills a fresh map in a fixed order:
 * addBaseHeaders, then the locale and User-Agent defaults, then addExtraHeaders. Because extras
 * run last, they can replace any default header. Bodies default to form encoding, responses to
 * JSON decoding, and no body is sent unless a subclass overrides getBody.
 */
package com.draverex.niaoda.common.http;

import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.DeviceInfo;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * restful请求基类
 * 对于POSt请求，重写{@link BaseRequest#getBody()}方法,
 * 在请求body中加入POST内容，并通过{@link BaseRequest#getRequestBodyType()}方法指定请求序列化方式
 */
public abstract class ApiRequest<T> extends BaseRequest<T> {
    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        addDefaultHeaders(headers);
        addExtraHeaders(headers);
        return headers;
    }

    /**
     * 默认的Http请求Header<br>
     * 包括: User-Agent，Accept-Language
     *
     * @param headers http请求header
     */
    protected void addDefaultHeaders(Map<String, String> headers) {
        addBaseHeaders(headers);
        // Builds a tag such as en-US from the default locale; a locale with an empty country gives
        // a trailing hyphen, e.g. "en-".
        headers.put("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        headers.put("User-Agent", String.format("OS:Android %s;Device:%s;NiaoDa:%s", DeviceInfo.getOsVersion(),
                DeviceInfo.getDeviceModel(), AppUtil.getVersionName()));
    }

    protected void addExtraHeaders(Map<String, String> headers) {
    }

    protected void addBaseHeaders(Map<String, String> headers) {
    }

    @Override
    public final String getUrl() {
        StringBuilder url = new StringBuilder(HostConfig.getApiUrl());
        appendPathSegments(url);
        appendQueryString(url);
        return url.toString();
    }

    /**
     * Each segment adds /name and, when its value is non-empty, /value; the loop ends on a null
     * segment or once the queue's size() reaches zero.
     */
    private void appendPathSegments(StringBuilder url) {
        CircularQueue<PathSegment> segments = createPathSegments();
        for (; ; ) {
            PathSegment segment = segments.dequeue();
            if (segment == null) break;
            String name = segment.getName();
            String value = segment.getValue();
            url.append("/").append(name);
            if (!StringUtils.isEmpty(value)) {
                url.append("/").append(value);
            }

            if (segments.size() <= 0) break;
        }
    }

    private CircularQueue<PathSegment> createPathSegments() {
        CircularQueue<PathSegment> segments = new CircularQueue<PathSegment>();
        collectPathSegments(segments);
        return segments;
    }


    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
    }

    private void appendQueryString(StringBuilder url) {
        appendFragment(url);
        Map<String, String> queryParams = collectQueryParams();
        // Uses & instead of ? when the URL already has a query, then writes name=value& per entry
        // and removes the last &; values are appended as given, in HashMap iteration order.
        if (!queryParams.isEmpty()) {
            if (url.indexOf("?") < 0) url.append("?");
            else url.append("&");
            for (String name : queryParams.keySet()) {
                url.append(name).append("=").append(queryParams.get(name)).append("&");
            }
            url.delete(url.length() - 1, url.length());
        }
    }

    private void appendFragment(StringBuilder url) {
    }

    private Map<String, String> collectQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        addQueryParams(params);
        return params;
    }

    protected void addQueryParams(Map<String, String> params) {
    }

    @Override
    protected RequestBodyType getRequestBodyType() {
        return RequestBodyType.Form;
    }

    @Override
    protected RequestBodyType getResponseBodyType() {
        return RequestBodyType.Json;
    }

    @Override
    protected Object getBody() {
        return null;
    }

    /**
     * Name/value pair for one step of the URL path; a null or empty value emits only /name.
     */
    public static class PathSegment {
        String name;
        String value;

        public PathSegment(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public static PathSegment of(String name, String value) {
            return new PathSegment(name, value);
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
