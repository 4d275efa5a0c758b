/*
 * Wraps the location SDK client behind a caller-supplied callback. A static factory builds the
 * helper and starts high-accuracy positioning with address lookup at once. Each fix becomes
 * longitude, latitude, accuracy radius and a city-plus-district string passed to the callback. In
 * one-shot mode the listener stops the client before reporting; otherwise fixes keep arriving
 * until stopLocation is called. A separate static method gives the great-circle distance between
 * two coordinates.
 */
package com.draverex.niaoda.common.tools.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.util.StringUtils;

public class LocationHelper{


    LocationClient locationClient;
    LocationCallback callback;

    private LocationHelper(LocationCallback callback) {
        this.callback = callback;
    }


    /**
     * 创建并启动定位（一次性定位后自动停止定位）
     */
    public static LocationHelper requestLocation(LocationCallback callback) {
        return create(callback, false);
    }

    /**
     * 创建并启动定位
     *
     * @param keepRunning true：定位后保持定位
     *                    false：定位一次后取消定位
     */
    public static LocationHelper create(LocationCallback callback, boolean keepRunning) {
        // Location starts inside the factory, so the returned helper is already running and the
        // caller keeps it only to stop it later.
        LocationHelper agent = new LocationHelper(callback);
        agent.startLocation(keepRunning);
        return agent;
    }


    private void startLocation(boolean keepRunning) {
        locationClient = new LocationClient(ELApplication.getAppContext()); //声明LocationClient类
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);    //设置定位模式为高精度
        option.setCoorType("gcj02");    //gcj02表示国测局坐标
        option.setScanSpan(5000);        //设置发起定位请求的间隔
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        // The listener choice alone fixes the mode: the options above still request repeated
        // fixes, and one-shot mode relies on the listener stopping the client.
        locationClient.registerLocationListener(keepRunning ? callbackListener : stopAndCallbackListener);
        locationClient.start();
    }

    public void stopLocation() {
        // The null check makes repeated calls harmless, and clearing the field lets later calls
        // skip the stop.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }

    private BDLocationListener callbackListener= new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {

            StringBuilder address = new StringBuilder();
            // A null city or district becomes empty, so the address never contains the text null.
            address.append(StringUtils.nullToEmpty(location.getCity())).append(StringUtils.nullToEmpty(location.getDistrict()));

            if (callback != null) {
                callback.onLocation(location.getLongitude(), location.getLatitude(), location.getRadius(), address.toString());
            }
        }
    };

    private BDLocationListener stopAndCallbackListener= new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stops first, so no further fix is delivered after the one reported here.
            stopLocation();

            StringBuilder address = new StringBuilder();
            address.append(StringUtils.nullToEmpty(location.getCity())).append(StringUtils.nullToEmpty(location.getDistrict()));

            if (callback != null) {
                callback.onLocation(location.getLongitude(), location.getLatitude(), location.getRadius(), address.toString());
            }
        }
    };


    private static double toRadians(double degrees) {
        return degrees * Math.PI / 180.d;
    }

    /**
     * 获取两点间的经纬距离
     *
     * @param lng1 经度1
     * @param lat1 纬度1
     * @param lng2 经度2
     * @param lat2 纬度2
     * @return double 公里
     */
    public static double getDistance(double lng1, double lat1, double lng2,
                                     double lat2) {

        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;

        double b = toRadians(lng1) - toRadians(lng2);

        // Haversine formula: s is the central angle in radians between the two points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));

        double earthRadius = 6378.137;
        s = s * earthRadius;
        // Rounds to four decimals of a kilometre: 1.234567 km becomes 12345.67, rounds to 12346,
        // then 1.2346.
        s = Math.round(s * 10000) / 10000d;
        return s;
    }

    public interface LocationCallback {
        void onLocation(double longitude, double latitude, float radius, String address);
    }

}
