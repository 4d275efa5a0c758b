/*
 * A video media item that adds a duration and a thumbnail path to the base record. It is parcelled
 * after the base fields as an int and then a string, and CREATOR rebuilds it. MediaGridAdapter
 * reads the duration for its label.
 */
package com.draverex.niaoda.common.widget.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Video extends BaseMedia implements Parcelable {

    private int duration;
    private String thumbPath;

    public Video(int id, String path, int duration, String thumbPath) {
        super(id, path);
        this.duration = duration;
        this.thumbPath = thumbPath;
    }

    public Video() {
        super();
    }

    protected Video(Parcel in) {
        super(in);
        duration = in.readInt();
        thumbPath = in.readString();
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
        dest.writeString(thumbPath);
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
