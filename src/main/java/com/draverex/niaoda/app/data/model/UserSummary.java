/*
 * Basic public profile of a user (id, avatar, names, intro, birthdate, gender, body measurements).
 * Gson deserializes it, and it moves between components as a Parcelable or a Serializable. getName
 * prefers the label over the display name, and gender maps to a localized string. The parcel
 * constructor and writeToParcel must keep the same field order, which subclasses such as
 * UserEntity extend by writing after these fields.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.tools.NOProguard;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.Serializable;

public class UserSummary implements Parcelable, NOProguard, Serializable {
	public static final int MALE = 1;
	public static final int FEMALE = 2;

	@SerializedName("id") private long id;
    @SerializedName("avatar") private String avatar;
    @SerializedName("display_name") private String displayName;
    @SerializedName("intro") private String intro;
    @SerializedName("label") private String label;
    /**
     * Transient, so Gson and Java serialization skip it, but it is still written to and read from
     * parcels.
     */
    private transient String pingyin;
	@SerializedName("birthdate") private String birthday;
	/**
	 * Defaults to FEMALE when the no-arg constructor is used and the key is missing.
	 */
	@SerializedName("gender") private int gender = FEMALE;
	@SerializedName("weight") private int weight;
	@SerializedName("height") private int height;

	@SerializedName("birthdate_changed") private int birthdateChanged;

	public int getBirthdateChanged() {
		return birthdateChanged;
	}

	public void setBirthdateChanged(int birthdateChanged) {
		this.birthdateChanged = birthdateChanged;
	}

	/**
	 * Returns the same id as getId. A subclass override of getUserId does not change this one.
	 */
	public long getUsrId() {
		return id;
	}

	public long getUserId() {
        return id;
    }

	public UserSummary() {
	}

	/**
	 * The order here, including height before weight, must match writeToParcel exactly.
	 */
	protected UserSummary(Parcel in) {
		id = in.readLong();
		avatar = in.readString();
		displayName = in.readString();
		label = in.readString();
		pingyin = in.readString();
		intro = in.readString();
		birthday = in.readString();
		gender = in.readInt();
		height = in.readInt();
		weight = in.readInt();
		birthdateChanged = in.readInt();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPingyin() {
		return pingyin;
	}

	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getGenderDisplsyStr() {
		return getGenderDisplsyStr(gender);
	}

	/**
	 * Only MALE (1) gives the male string. FEMALE, 0 or any other code gives the female string.
	 */
	public String getGenderDisplsyStr(int gender) {
		return gender == MALE ? ELApplication.getResString(R.string.common_gender_male) : ELApplication.getResString(R.string.common_gender_female);
	}

	/**
	 * Returns the label when it is non-empty. For example, label "" with displayName "nick"
	 * returns "nick", and a null label also falls back to displayName.
	 */
	public String getName() {
		return StringUtils.isEmpty(label) ? displayName: label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(avatar);
		dest.writeString(displayName);
		dest.writeString(label);
		dest.writeString(pingyin);
		dest.writeString(intro);
		dest.writeString(birthday);
		dest.writeInt(gender);
		dest.writeInt(height);
		dest.writeInt(weight);
		dest.writeInt(birthdateChanged);
	}

	public static final Creator<UserSummary> CREATOR = new Creator<UserSummary>() {
		@Override
		public UserSummary createFromParcel(Parcel in) {
			return new UserSummary(in);
		}

		@Override
		public UserSummary[] newArray(int size) {
			return new UserSummary[size];
		}
	};

	/**
	 * Leaves out birthday, gender, height, weight and birthdateChanged.
	 */
	@Override
	public String toString() {
		return "UserSummary{" +
				"id=" + id +
				", avatar='" + avatar + '\'' +
				", displayName='" + displayName + '\'' +
				", label='" + label + '\'' +
				", pingyin='" + pingyin + '\'' +
				", intro='" + intro + '\'' +
				'}';
	}
}
