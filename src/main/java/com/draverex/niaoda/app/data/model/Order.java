/*
 * Gson-mapped order summary. It holds the order number, shop name, creation time as a string, paid
 * amount and the line items, each line exposing only a thumbnail URL. Getters return fields as
 * received, with no conversion.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Order {
    @SerializedName("line_list") private List<OrderLine> lines;
    @SerializedName("create_time") private String createTime;
    @SerializedName("shop_name") private String shopName;
    @SerializedName("order_no") private String orderNo;
    @SerializedName("paid_amount") private double paidAmount;

    public String getCreateTime() {
        return createTime;
    }

    public String getShopName() {
        return shopName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    /**
     * Null if the response has no "line_list" key, since Gson leaves missing object fields unset.
     */
    public List<OrderLine> getLines() {
        return lines;
    }

    public static class OrderLine {
        @SerializedName("thumbnail_url")
        private String thumbnailUrl;

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }
}
