// Stand-in for Baidu location SDK's BDLocation: one fix of the device, with its address parts if
// the platform geocoder gave any.
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final String city;
    private final String district;

    /**
     * Only LocationClient can build one here; Baidu's BDLocation has a public constructor and
     * setters.
     */
    BDLocation(double latitude, double longitude, float radius, String city, String district) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.city = city;
        this.district = district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
