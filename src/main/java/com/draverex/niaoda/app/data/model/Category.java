/*
 * Gson model of one coupon entry; expireDate stays the raw server string and is never parsed here.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A coupon of the member, as listed by coupon/latest.
 */
public class Category {
    @SerializedName("type") private String type;
    @SerializedName("name") private String name;
    @SerializedName("expire_date") private String expireDate;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
