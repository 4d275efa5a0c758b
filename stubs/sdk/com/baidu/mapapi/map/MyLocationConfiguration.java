// Stand-in for Baidu map SDK's MyLocationConfiguration: how the my-location marker is shown.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    private final LocationMode locationMode;
    private final boolean enableDirection;
    private final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }

    /**
     * Only NORMAL is here; the SDK's LocationMode also has FOLLOWING and COMPASS.
     */
    public enum LocationMode {
        NORMAL
    }
}
