/*
 * Base record for a picked media item, holding an id, a file path and a selected flag. It is
 * written to and read from a Parcel in the order id, path, selected, and subclasses append their
 * own fields after these.
 */
package com.draverex.niaoda.common.widget.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseMedia implements Parcelable, MediaMarker{

    private int mediaId;
    private String path;
    private boolean selected;

    public BaseMedia(int id, String path) {
        this.mediaId = id;
        this.path = path;
    }

    public BaseMedia() {

    }

    protected BaseMedia(Parcel in) {
        mediaId = in.readInt();
        path = in.readString();
        // The flag is stored as the int 1 or 0, matching what writeToParcel writes.
        selected = in.readInt() == 1;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseMedia)) {
            return false;
        }

        BaseMedia media = (BaseMedia) o;

        if (mediaId != media.mediaId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return mediaId;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaId);
        dest.writeString(path);
        dest.writeInt(selected ? 1 :0);
    }

}
