/*
 * Gson model of a group with Parcel helpers for subclasses, plus two derived values: a name chosen
 * from label or displayName, and the colour string turned into an ARGB int.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.common.util.StringUtils;

/**
 * Id, name and colour of a group. The colour is kept as the server sends it: hex digits without
 * alpha, as AddGroupRequest writes them (e.g. "ff8800").
 */
public class GroupSummary {
    @SerializedName("id")
    private long id;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("label")
    private String label;
    @SerializedName("color")
    private String color;

    public GroupSummary() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected GroupSummary(Parcel in) {
        id = in.readLong();
        displayName = in.readString();
        label = in.readString();
        color = in.readString();
    }

    /**
     * Not an override; subclasses call this together with the Parcel constructor, keeping the
     * order id, displayName, label, color.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(displayName);
        dest.writeString(label);
        dest.writeString(color);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The colour as an opaque ARGB int, or 0 when there is none.
     */
    public int getIntColor() {
        // A leading "#" is removed and the alpha is forced to ff. For example, "ff8800" parses to
        // 0xff8800, the OR gives 0xffff8800, and the cast gives the int -30720. Text that is not
        // hex makes Long.parseLong throw NumberFormatException.
        return StringUtils.isEmpty(color) ? 0 : (int) (Long.parseLong(color.replace("#", ""), 16) | 0xff000000L);
    }

    /**
     * A non-empty label (the user's own name for the group) takes priority over the display name.
     */
    public String getName() {
        // An empty label falls back to displayName, which may itself be null.
        return StringUtils.isEmpty(label) ? displayName : label;
    }
}
