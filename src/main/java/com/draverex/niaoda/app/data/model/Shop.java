/*
 * Gson-mapped shop with a name, an address and coordinates read from "lat" and "lng". The
 * coordinates stay 0.0 when those keys are missing.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

public class Shop {
    @SerializedName("shop_name") private String shopName;
    @SerializedName("address") private String address;
    @SerializedName("lat") private double latitude;
    @SerializedName("lng") private double longitude;

    public String getShopName() {
        return shopName;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
