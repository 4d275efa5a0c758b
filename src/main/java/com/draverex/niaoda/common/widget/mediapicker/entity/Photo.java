/*
 * A photo media item that adds latitude, longitude and date taken to the base record. Its Parcel
 * layout is the base fields, then the two doubles, then the long, and the Parcel constructor reads
 * them back in that same order. CREATOR rebuilds Photo objects and arrays from a Parcel.
 */
package com.draverex.niaoda.common.widget.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo extends BaseMedia implements Parcelable {

    private double latitude;
    private double longitude;
    private long dateTaken;

    public Photo(int id, String path, double lat, double lng, long dateTaken) {
        super(id, path);
        this.latitude = lat;
        this.longitude = lng;
        this.dateTaken = dateTaken;
    }

    public Photo() {
        super();
    }

    /**
     * Must read fields in the order writeToParcel writes them, after the base fields.
     */
    protected Photo(Parcel in) {
        super(in);
        latitude = in.readDouble();
        longitude = in.readDouble();
        dateTaken = in.readLong();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(dateTaken);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

}
