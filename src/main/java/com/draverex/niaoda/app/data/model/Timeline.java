/*
 * Timeline entry whose groups are full Group objects. It extends BaseTimeLine and is parcelled
 * with the base fields first. Lookups by group id resolve the name and colour to show. They fall
 * back to the first group when the id is negative or not found, and to an empty string or 0 when
 * there are no groups. It also counts media as images plus an optional video, and formats the
 * entry date relative to today.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.Calendar;
import java.util.List;

public class Timeline extends BaseTimeLine implements Parcelable {
    List<Group> groups;

    public Timeline() {
    }

    /**
     * super(in) must run first because writeToParcel writes the base fields before the group list.
     * createTypedArrayList rebuilds each Group through Group.CREATOR.
     */
    protected Timeline(Parcel in) {
        super(in);
        groups = in.createTypedArrayList(Group.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public boolean containsGroup(long groupId) {
        if (groups != null && !groups.isEmpty()) {
            for (Group group : groups) {
                if (group.getId() == groupId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example with groups [id 3 "Family", id 7 "Work"]: id 7 gives "Work", and id 9 or -1 gives
     * "Family". A null or empty list gives the empty string.
     */
    public String getDisplayGroupName(long groupId) {
        String displayGroupName = StringUtils.EMPTY;
        if (groups != null && !groups.isEmpty()) {
            if (groupId >= 0) {
                for (GroupSummary group : groups) {
                    if (group.getId() == groupId) {
                        displayGroupName = group.getName();
                        return displayGroupName;
                    }
                }
                displayGroupName = groups.get(0).getName();
            } else {
                displayGroupName = groups.get(0).getName();
            }
        }
        return displayGroupName;
    }

    /**
     * Same lookup and fallbacks as getDisplayGroupName, with 0 as the value when there are no
     * groups.
     */
    public int getDisplayGroupColor(long groupId) {
        int displayGroupColor = 0;
        if (groups != null && !groups.isEmpty()) {
            if (groupId >= 0) {
                for (GroupSummary group : groups) {
                    if (group.getId() == groupId) {
                        displayGroupColor = group.getIntColor();
                        return displayGroupColor;
                    }
                }
                displayGroupColor = groups.get(0).getIntColor();
            } else {
                displayGroupColor = groups.get(0).getIntColor();
            }
        }
        return displayGroupColor;
    }

    /**
     * Returns 0 for both a null and an empty list.
     */
    public int getGroupSize() {
        return groups != null && !groups.isEmpty() ? groups.size() : 0;
    }

    /**
     * Counts images plus one if a non-empty video is set. For example, 3 images and a video give
     * 4, and no image list with a video gives 1.
     */
    public int getImageSize() {
        return getImage() == null ? (!StringUtils.isEmpty(getVideo()) ? 1 : 0) : getImage().size()
                + (!StringUtils.isEmpty(getVideo()) ? 1 : 0);
    }

    /**
     * getDate() is treated as seconds, and 1000L keeps the product in long arithmetic. Entries
     * from today use the "HHmm" pattern and older ones "MMddHHmm".
     */
    public String getTimelineTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDate() * 1000L);
        return DateUtils.isToday(calendar)
              ? DateUtils.format("HHmm", calendar.getTimeInMillis())
              : DateUtils.format("MMddHHmm", calendar.getTimeInMillis());
    }

    public static final Creator<Timeline> CREATOR = new Creator<Timeline>() {
        @Override
        public Timeline createFromParcel(Parcel in) {
            return new Timeline(in);
        }

        @Override
        public Timeline[] newArray(int size) {
            return new Timeline[size];
        }
    };
}
