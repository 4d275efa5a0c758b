/*
 * Maps a counts payload whose "req" object splits into three sections: contact counts under
 * "friend", a post count under "timeline" and message counts under "mine". Gson fills the nested
 * static classes by their SerializedName keys. A section missing from the JSON stays null, so
 * callers check getInfo() and each section before reading counts. Every count is an int and reads
 * as 0 when its key is absent.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;

public class SystemInfoUpdateResponse {

    /**
     * Null when the payload has no "req" object.
     */
    @SerializedName("req")
    SystemInfoUpdate info;

    public SystemInfoUpdate getInfo() {
        return info;
    }

    public void setInfo(SystemInfoUpdate info) {
        this.info = info;
    }

    public static class SystemInfoUpdate {

        /**
         * Each of the three sections is null when its key is missing from "req".
         */
        @SerializedName("friend")
        ContactUpdateInfo contactUpdateInfo;

        @SerializedName("timeline")
        TimeLineUpdateInfo timeLineUpdateInfo;

        @SerializedName("mine")
        SystemMessageUpdateInfo systemMessageUpdateInfo;

        public SystemInfoUpdate() {
            // empty constructor for json deserialize
        }

        public ContactUpdateInfo getContactUpdateInfo() {
            return contactUpdateInfo;
        }

        public void setContactUpdateInfo(ContactUpdateInfo contactUpdateInfo) {
            this.contactUpdateInfo = contactUpdateInfo;
        }

        public TimeLineUpdateInfo getTimeLineUpdateInfo() {
            return timeLineUpdateInfo;
        }

        public void setTimeLineUpdateInfo(TimeLineUpdateInfo timeLineUpdateInfo) {
            this.timeLineUpdateInfo = timeLineUpdateInfo;
        }

        public SystemMessageUpdateInfo getSystemMessageUpdateInfo() {
            return systemMessageUpdateInfo;
        }

        public void setSystemMessageUpdateInfo(SystemMessageUpdateInfo systemMessageUpdateInfo) {
            this.systemMessageUpdateInfo = systemMessageUpdateInfo;
        }
    }

    /**
     * Counters from the "friend" section; the JSON keys differ from the field names, e.g.
     * "request" fills newFriendsCount and "confirm" fills acceptCount.
     */
    public static class ContactUpdateInfo {
        @SerializedName("request")
        int newFriendsCount;

        @SerializedName("confirm")
        int acceptCount;

        @SerializedName("member")
        int groupMember;

        @SerializedName("group")
        int newGroupCount;

        public int getNewFriendsCount() {
            return newFriendsCount;
        }

        public void setNewFriendsCount(int newFriendsCount) {
            this.newFriendsCount = newFriendsCount;
        }

        public int getAcceptCount() {
            return acceptCount;
        }

        public void setAcceptCount(int acceptCount) {
            this.acceptCount = acceptCount;
        }

        public int getGroupMember() {
            return groupMember;
        }

        public void setGroupMember(int groupMember) {
            this.groupMember = groupMember;
        }

        public int getNewGroupCount() {
            return newGroupCount;
        }

        public void setNewGroupCount(int newGroupCount) {
            this.newGroupCount = newGroupCount;
        }

    }

    public static class TimeLineUpdateInfo {

        /**
         * Count reported under "post"; 0 when the key is absent.
         */
        @SerializedName("post")
        int newPostCount;

        public TimeLineUpdateInfo() {
            // empty constructor for json deserialize
        }

        public int getNewPostCount() {
            return newPostCount;
        }

        public void setNewPostCount(int newPostCount) {
            this.newPostCount = newPostCount;
        }
    }

    /**
     * Has no setters, so only Gson's reflection fills these counters after parsing. The = 0
     * initializers run because Gson can use the implicit no-arg constructor, and a key missing
     * from the JSON leaves its counter at 0.
     */
    public static class SystemMessageUpdateInfo {
        @SerializedName("at")
        private int at = 0;

        @SerializedName("anno")
        private int anno = 0;

        @SerializedName("comment")
        private int comment = 0;

        /**
         * Comments and likes each have a separate "_article" key, so those counts are kept apart
         * from the plain "comment" and "like" counts.
         */
        @SerializedName("comment_article")
        private int commentArticle = 0;

        @SerializedName("like")
        private int like = 0;

        @SerializedName("like_article")
        private int likeArticle = 0;

        @SerializedName("contribute")
        private int contribute = 0;

        @SerializedName("notice")
        private int notice = 0;

        public int getAt() {
            return at;
        }

        public int getAnno() {
            return anno;
        }

        public int getComment() {
            return comment;
        }

        public int getCommentArticle() {
            return commentArticle;
        }

        public int getLike() {
            return like;
        }

        public int getLikeArticle() {
            return likeArticle;
        }

        public int getContribute() {
            return contribute;
        }

        public int getNotice() {
            return notice;
        }
    }
}
