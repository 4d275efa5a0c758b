/*
 * Reports a latitude and longitude to account/geo with method code 2, wrapping them in a GpsInfo
 * object that getBody returns.
 */
package com.draverex.niaoda.app.data.http.request;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

/**
 * 用户地理位置更新
 */
public class GeoLocationRequest extends AppBaseRequest<ApiObjectResponse> {

    /**
     * SerializedName makes Gson write the two fields under the short names lat and lng instead of
     * their Java names.
     */
    private static class GpsInfo {

        @SerializedName("lat")
        private double latitude;

        @SerializedName("lng")
        private double longitude;

        GpsInfo(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            // Prints both coordinates under their Java field names, not the lat and lng keys.
            return "GpsInfo{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    '}';
        }
    }

    private GpsInfo gps;

    public GeoLocationRequest(double latitude, double longitude) {
        // The coordinates are fixed when the request is built, since GpsInfo has no setters.
        gps = new GpsInfo(latitude, longitude);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("account", "geo"));
    }

    @Override
    protected Object getBody() {
        return gps;
    }
}
