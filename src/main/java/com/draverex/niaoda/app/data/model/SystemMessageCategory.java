/*
 * Groups system messages by a type string and carries an unread count plus the latest message. It
 * maps the type to a title string resource, an icon drawable and a one-line preview text. All
 * three mappers share one set of keys: "at", "anno", "notice", "comment"/"comment_article",
 * "like"/"like_article" and "contribute", with each paired key treated alike. Instances move
 * between components as a Parcelable, and the parcel constructor must read fields in the exact
 * order writeToParcel writes them.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.util.StringUtils;

public class SystemMessageCategory implements Parcelable {
    /**
     * Category key that drives every switch below. It is null when the object is built with the
     * no-arg constructor.
     */
    private String type;

    private int unreadCount;

    /**
     * Null means this category has no message yet; getDisplayText then shows the matching
     * empty-state string.
     */
    private SystemMessage latestMsg;

    public SystemMessageCategory() {
    }

    public SystemMessageCategory(String type) {
        this.type = type;
    }

    /**
     * Reads type, unread count and latest message in the same order writeToParcel writes them. The
     * SystemMessage class loader lets the nested Parcelable be rebuilt.
     */
    protected SystemMessageCategory(Parcel in) {
        type = in.readString();
        unreadCount = in.readInt();
        latestMsg = in.readParcelable(SystemMessage.class.getClassLoader());
    }

    public int getTitleRes() {
        // -1 marks a null, empty or unrecognized type and is not a valid resource id.
        int res = -1;
        if (!StringUtils.isEmpty(type)) {
            switch (type) {
                case "at":
                    res = R.string.system_message_at;
                    break;
                case "anno":
                    res = R.string.system_message_annotation;
                    break;
                case "notice":
                    res = R.string.system_message_activity;
                    break;
                case "comment":
                case "comment_article":
                    res = R.string.system_message_comment;
                    break;
                case "like":
                case "like_article":
                    res = R.string.system_message_like;
                    break;
                case "contribute":
                    res = R.string.system_message_contribute;
                    break;
            }
        }
        return res;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SystemMessage getLatestMsg() {
        return latestMsg;
    }

    public void setLatestMsg(SystemMessage latestMsg) {
        this.latestMsg = latestMsg;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Unlike getTitleRes, a null, empty or unknown type falls back to the placeholder drawable
     * rather than -1.
     */
    public int getIconRes() {
        int res = R.drawable.empty_photo; // default drawable
        if (!StringUtils.isEmpty(type)) {
            switch (type) {
                case "at":
                    res = R.drawable.at;
                    break;
                case "anno":
                    res = R.drawable.annotion;
                    break;
                case "notice":
                    res = R.drawable.activity;
                    break;
                case "comment":
                case "comment_article":
                    res = R.drawable.comment;
                    break;
                case "like":
                case "like_article":
                    res = R.drawable.like;
                    break;
                case "contribute":
                    res = R.drawable.contribute;
                    break;
            }
        }
        return res;
    }

    public String getDisplayText() {
        String msgText;
        // Switching on a null String throws NullPointerException, so unlike the two resource
        // mappers this needs type to be set. An unrecognized type yields the empty string.
        switch (type) {
            case "at":
                if (latestMsg == null) {
                    msgText = ELApplication.getResString(R.string.system_message_no_at);
                } else {
                    // The template takes the latest sender's name as its single argument. For
                    // example, type "like" with a latest message formats system_message_like_msg
                    // with getUserName().
                    msgText = ELApplication.formatString(R.string.system_message_at_msg,
                            latestMsg.getUserName());
                }
                break;
            case "anno":
                if (latestMsg == null) {
                    msgText = ELApplication.getResString(R.string.system_message_no_annotation);
                } else {
                    msgText = ELApplication.formatString(R.string.system_message_annotation_msg,
                            latestMsg.getUserName());
                }
                break;
            case "notice":
                if (latestMsg == null) {
                    msgText = ELApplication.getResString(R.string.system_message_no_activity);
                } else {
                    // Activity notices show the message content verbatim, with no template.
                    msgText = latestMsg.getContent();
                }
                break;
            case "comment":
            case "comment_article":
                if (latestMsg == null) {
                    msgText = ELApplication.getResString(R.string.system_message_no_comment);
                } else {
                    msgText = ELApplication.formatString(R.string.system_message_comment_msg,
                            latestMsg.getUserName());
                }
                break;
            case "like":
            case "like_article":
                if (latestMsg == null) {
                    msgText = ELApplication.getResString(R.string.system_message_no_like);
                } else {
                    msgText = ELApplication.formatString(R.string.system_message_like_msg,
                            latestMsg.getUserName());
                }
                break;
            case "contribute":
                if (latestMsg == null) {
                    msgText = ELApplication.getResString(R.string.system_message_no_contribute);
                } else {
                    // Contribute previews use the message title instead of a user name, and show a
                    // fixed text when the title is null or empty.
                    if (StringUtils.isEmpty(latestMsg.getTitle())) {
                        msgText = ELApplication
                                .getResString(R.string.system_message_contribute_msg_no_title);
                    } else {
                        msgText = ELApplication
                                .formatString(R.string.system_message_contribute_msg,
                                        latestMsg.getTitle());
                    }
                }
                break;
            default:
                msgText = StringUtils.EMPTY;
                break;
        }
        return msgText;
    }

    @Override
    public String toString() {
        return "SystemMessageCategory{" +
                "type='" + type + '\'' +
                ", unreadCount=" + unreadCount +
                ", latestMsg=" + latestMsg +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(unreadCount);
        // flags are passed through to the nested message's own writeToParcel.
        dest.writeParcelable(latestMsg, flags);
    }

    /**
     * Android looks up this static field by name to recreate instances from a parcel.
     */
    public static final Creator<SystemMessageCategory> CREATOR = new Creator<SystemMessageCategory>() {
        @Override
        public SystemMessageCategory createFromParcel(Parcel in) {
            return new SystemMessageCategory(in);
        }

        @Override
        public SystemMessageCategory[] newArray(int size) {
            return new SystemMessageCategory[size];
        }
    };
}
