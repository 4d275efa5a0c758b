/*
 * Signed-in user record that adds account fields (mobile, key, union id, family id, point) and a
 * nested member-card object to UserSummary. Gson deserializes it, it is parcelled after the
 * UserSummary fields, and it is also Serializable. The member-card getters on the outer class
 * delegate to MemberInfo and return "" or 0 when it is absent, so callers need not null-check it.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parcelable comes through UserSummary. The CREATOR below shadows the parent's, so UserEntity
 * parcels come back as UserEntity.
 */
public class UserEntity extends UserSummary implements Serializable {
    @SerializedName("mobile")
    private String mobile;
    /**
     * Separate from the inherited "id" field; getUserId is overridden to return this value
     * instead.
     */
    @SerializedName("user_id")
    private long userId;
    @SerializedName("key")
    private String key;

    @SerializedName("union_id")
    private String unionId;
    @SerializedName("family_id")
    private long familyId;

    @SerializedName("member")
    private MemberInfo memberInfo;
    @SerializedName("point")
    private int point;

    /**
     * Calls super(in) first, then reads the seven own fields in writeToParcel's exact order.
     * Reordering either side shifts every later field.
     */
    protected UserEntity(Parcel in) {
        super(in);
        mobile = in.readString();
        userId = in.readLong();
        key = in.readString();
        unionId = in.readString();
        familyId = in.readLong();
        // MemberInfo travels as a Serializable inside the parcel, and a null member is read back
        // as null.
        memberInfo = (MemberInfo) in.readSerializable();
        point = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mobile);
        dest.writeLong(userId);
        dest.writeString(key);
        dest.writeString(unionId);
        dest.writeLong(familyId);
        dest.writeSerializable(memberInfo);
        dest.writeInt(point);
    }

    public static final Parcelable.Creator<UserEntity> CREATOR = new Parcelable.Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel in) {
            return new UserEntity(in);
        }

        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };

    /**
     * Overrides UserSummary.getUserId, which returns the JSON "id"; here the "user_id" value wins,
     * so the two can differ. getUsrId and getId still return the inherited id.
     */
    @Override
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMobile() {
        return mobile;
    }

    public String getKey() {
        return key;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public long getFamilyId() {
        return familyId;
    }

    public void setFamilyId(long familyId) {
        this.familyId = familyId;
    }

    /**
     * Omits userId, point and member info. The parent's text is appended after the closing brace.
     */
    @Override public String toString() {
        return "UserEntity{" +
              "mobile='" + mobile + '\'' +
              ", key='" + key + '\'' +
              ", unionId='" + unionId + '\'' +
              ", familyId=" + familyId +
              "}" + super.toString();
    }

    /**
     * Each delegate returns "" for strings or 0 for numbers when memberInfo is null. A non-null
     * MemberInfo can still return null strings.
     */
    public String getMemberCode() {
        return memberInfo == null ? "" : memberInfo.getMemberCode();
    }

    public String getCardNo() {
        return memberInfo == null ? "" : memberInfo.getCardNo();
    }

    public String getLevelName() {
        return memberInfo == null ? "" : memberInfo.getLevelName();
    }

    public String getLevelCode() {
        return memberInfo == null ? "" : memberInfo.getLevelCode();
    }

    public int getTotalCouponAmount() {
        return memberInfo == null ? 0 : memberInfo.getTotalCouponAmount();
    }

    public double getPointAmount() {
        return memberInfo == null ? 0 : memberInfo.getPointAmount();
    }

    public double getLevelPointAmount() {
        return memberInfo == null ? 0 : memberInfo.getLevelPointAmount();
    }

    /**
     * Reads the "need_stars" value through getNeedStars.
     */
    public int getUpgradeNeedPoints() {
        return memberInfo == null ? 0 : memberInfo.getNeedStars();
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }

    /**
     * Mirrors the "member" object of the response. getCardNo returns the "card_code" value.
     */
    public static class MemberInfo implements Serializable {
        @SerializedName("level_name")
        private String levelName;
        @SerializedName("card_code")
        private String cardCode;
        @SerializedName("member_code")
        private String memberCode;
        @SerializedName("total_coupon_amount")
        private int totalCouponAmount;
        @SerializedName("point_amount")
        private double pointAmount;
        @SerializedName("level_point_amount")
        private double levelPointAmount;
        @SerializedName("level_code")
        private String levelCode;
        @SerializedName("need_stars")
        private int needStars;
        @SerializedName("can_change_stars")
        private int canChangeStars;

        /**
         * Returns the "can_change_stars" value, not the outer class's point field, which comes
         * from "point".
         */
        public int getPoints() {
            return canChangeStars;
        }

        public String getMemberCode() {
            return memberCode;
        }

        public int getTotalCouponAmount() {
            return totalCouponAmount;
        }

        public double getPointAmount() {
            return pointAmount;
        }

        public String getLevelName() {
            return levelName;
        }

        public String getCardNo() {
            return cardCode;
        }

        public double getLevelPointAmount() {
            return levelPointAmount;
        }

        public String getLevelCode() {
            return levelCode;
        }

        public int getNeedStars() {
            return needStars;
        }
    }
}
