/*
 * Extends UserSummary with a mobile number, two status flags and a message, all filled by Gson,
 * and can be sent in a Parcel or Java-serialized. The fid accessors only alias the inherited id,
 * and isFriend combines both status flags.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A friend, a friend request or a user found by search. The friend's user id is the inherited
 * "id", also read as fid (the "fid" column of the friends table and of the friend requests).
 * status 1 means a friend relation exists; status2 1 means it is confirmed.
 */
public class ContactsEntity extends UserSummary implements Parcelable, Serializable {
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("status")
    private int status;
    @SerializedName("status2")
    private int status2;
    @SerializedName("message")
    private String message;

    public ContactsEntity() {
    }

    /**
     * Calls super(in) first so UserSummary reads its own fields, then reads the four fields of
     * this class in the order writeToParcel writes them.
     */
    protected ContactsEntity(Parcel in) {
        super(in);
        mobile = in.readString();
        status = in.readInt();
        status2 = in.readInt();
        message = in.readString();
    }

    /**
     * There is no separate field: getFid and setFid read and write the same id as getId and setId.
     */
    public long getFid() {
        return getId();
    }

    public void setFid(long fid) {
        setId(fid);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus2() {
        return status2;
    }

    public void setStatus2(int status2) {
        this.status2 = status2;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Both flags must be exactly 1; for example, status 1 with status2 0 is not a friend.
     */
    public boolean isFriend() {
        return status == 1 && status2 == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the parent's fields first, matching the Parcel constructor; reordering either
        // side misreads every later field.
        super.writeToParcel(dest, flags);
        dest.writeString(mobile);
        dest.writeInt(status);
        dest.writeInt(status2);
        dest.writeString(message);
    }

    public static final Creator<ContactsEntity> CREATOR = new Creator<ContactsEntity>() {
        @Override
        public ContactsEntity createFromParcel(Parcel in) {
            return new ContactsEntity(in);
        }

        @Override
        public ContactsEntity[] newArray(int size) {
            return new ContactsEntity[size];
        }
    };
}
