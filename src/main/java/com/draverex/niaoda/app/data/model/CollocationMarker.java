/*
 * Describes a marker placed on an image, with its text, color, author and an optional linked
 * product. Its position is an Offset that stores the point as fractions of the image size. Each
 * field uses the same key for Gson's JSON mapping and for FormKey. A marker is built from a Point
 * and the image's width and height, can be moved with updateOffset, and is linked to a product
 * through bindProduct. The marker and both nested types are copied through Parcels whose read
 * order mirrors their write order.
 */
package com.draverex.niaoda.app.data.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.Serializable;

public class CollocationMarker implements Parcelable,Serializable{
    @FormKey("color")
    @SerializedName("color")
    private int color;
    @FormKey("t")
    @SerializedName("t")
    private String text;
    @FormKey("id")
    @SerializedName("id")
    private String id;
    @FormKey("avatar")
    @SerializedName("avatar")
    private String avatar;
    @FormKey("display_name")
    @SerializedName("display_name")
    private String displayName;
    @FormKey("product_id")
    @SerializedName("product_id")
    private long productId;
    @FormKey("sku")
    @SerializedName("sku")
    private String sku;
    @FormKey("direction")
    @SerializedName("direction")
    private String direction;
    @FormKey("type")
    @SerializedName("type")
    private String type;
    @FormKey("offset")
    @SerializedName("offset")
    private Offset offset;
    @FormKey("i")
    @SerializedName("i")
    private int itemIndex;
    @FormKey("product")
    @SerializedName("product")
    private ProductSummary product;
    @FormKey("user_id")
    @SerializedName("user_id")
    private long userId;
    @FormKey("create_date")
    @SerializedName("create_date")
    private String createDate;
    @FormKey("p")
    @SerializedName("p")
    private int position;

    public static final Creator<CollocationMarker> CREATOR = new Creator<CollocationMarker>() {
        @Override
        public CollocationMarker createFromParcel(Parcel source) {
            return new CollocationMarker(source);
        }

        @Override
        public CollocationMarker[] newArray(int size) {
            return new CollocationMarker[size];
        }
    };

    /**
     * Converts the point to relative offsets right away and sets the type to "image". Width and
     * height should be the size the point was measured against.
     */
    public CollocationMarker(Point point, int width, int height) {
        offset = new Offset(point, width, height);
        setType("image");
    }

    /**
     * Ignores null. Otherwise it copies the product's id and sku onto the marker and keeps the
     * product itself, which makes hasProduct true as long as the sku is not empty.
     */
    public void bindProduct(ProductSummary product) {
        if (product != null) {
            setProductId(product.getId());
            setSku(product.getSku());
            setProduct(product);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Product and offset are
     * nested Parcelables and come back null if they were null when written.
     */
    protected CollocationMarker(Parcel in) {
        this.avatar = in.readString();
        this.color = in.readInt();
        this.direction = in.readString();
        this.createDate = in.readString();
        this.displayName = in.readString();
        this.text = in.readString();
        this.itemIndex = in.readInt();
        this.position = in.readInt();
        this.id = in.readString();
        this.sku = in.readString();
        this.type = in.readString();
        this.userId = in.readLong();
        this.product = in.readParcelable(ProductSummary.class.getClassLoader());
        this.productId = in.readLong();
        this.offset = in.readParcelable(Offset.class.getClassLoader());
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ProductSummary getProduct() {
        return product;
    }

    public void setProduct(ProductSummary product) {
        this.product = product;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    /**
     * Needs both a non-empty sku and a product object. Setting only one of them, for example
     * through setProduct alone, still gives false.
     */
    public boolean hasProduct() {
        return !StringUtils.isEmpty(sku) && product != null;
    }

    /**
     * Recomputes the stored fractions in place. The offset must not be null, which holds for
     * markers built with the Point constructor.
     */
    public void updateOffset(Point point, int width, int height) {
        offset.update(point, width, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.avatar);
        dest.writeInt(this.color);
        dest.writeString(this.direction);
        dest.writeString(this.createDate);
        dest.writeString(this.displayName);
        dest.writeString(this.text);
        dest.writeInt(this.itemIndex);
        dest.writeInt(this.position);
        dest.writeString(this.id);
        dest.writeString(this.sku);
        dest.writeString(this.type);
        dest.writeLong(this.userId);
        dest.writeParcelable(this.product, flags);
        dest.writeLong(this.productId);
        dest.writeParcelable(this.offset, flags);
    }

    /**
     * Stores a marker's position as fractions of the image's width and height, so it stays in
     * place when the image is shown at another size.
     */
    public static class Offset implements Parcelable,Serializable {
        @FormKey("left")
        @SerializedName("left")
        private double left;
        @FormKey("top")
        @SerializedName("top")
        private double top;

        public static final Creator<Offset> CREATOR = new Creator<Offset>() {
            @Override
            public Offset createFromParcel(Parcel source) {
                return new Offset(source);
            }

            @Override
            public Offset[] newArray(int size) {
                return new Offset[size];
            }
        };

        public Offset() {
        }

        public Offset(Point hotspot, int width, int height) {
            update(hotspot, width, height);
        }

        protected Offset(Parcel in) {
            this.left = in.readDouble();
            this.top = in.readDouble();
        }

        /**
         * Example: a hotspot at (150, 300) on a 600 by 1200 image gives left 0.25 and top 0.25.
         * The cast to double makes this floating-point division, so a zero width or height yields
         * Infinity or NaN instead of throwing.
         */
        public void update(Point hotspot, int width, int height) {
            left = ((double) hotspot.x) / width;
            top = ((double) hotspot.y) / height;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.left);
            dest.writeDouble(this.top);
        }
    }

    /**
     * Holds the product details attached to a marker. It has getters only, so its fields are set
     * by Gson or by the Parcel constructor.
     */
    public static class ProductSummary implements Parcelable,Serializable {

        @FormKey("id")
        @SerializedName("id")
        private long productId;
        @FormKey("image")
        @SerializedName("image")
        private String imageUrl;
        @FormKey("intro")
        @SerializedName("intro")
        private String intro;
        @FormKey("name")
        @SerializedName("name")
        private String name;
        @FormKey("sku")
        @SerializedName("sku")
        private String sku;

        public static final Creator<ProductSummary> CREATOR = new Creator<ProductSummary>() {
            @Override
            public ProductSummary createFromParcel(Parcel source) {
                return new ProductSummary(source);
            }

            @Override
            public ProductSummary[] newArray(int size) {
                return new ProductSummary[size];
            }
        };

        /**
         * The read order must match writeToParcel below: id, image, intro, name, then sku.
         */
        protected ProductSummary(Parcel in) {
            this.productId = in.readLong();
            this.imageUrl = in.readString();
            this.intro = in.readString();
            this.name = in.readString();
            this.sku = in.readString();
        }

        protected ProductSummary() {}

        public long getId() {
            return productId;
        }

        public String getImage() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

        public String getSku() {
            return sku;
        }

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.productId);
            dest.writeString(this.imageUrl);
            dest.writeString(this.intro);
            dest.writeString(this.name);
            dest.writeString(this.sku);
        }
    }
}
