/*
 * Extends GroupSummary with member, post and image counts, main and owner flags, a cover, and an
 * optional member list. Gson fills it, and it is copied through a Parcel after the parent's own
 * fields. removeMember and addMembers edit the member list and keep numMember in step with it;
 * addMembers skips any user whose id is already present. Member avatars can also arrive as one
 * comma-separated string, which getMembersAvatar splits into a list.
 */
package com.draverex.niaoda.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.common.util.IdCodec;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Group extends GroupSummary implements Parcelable {

    public static final int TYPE_MAIN_GROUP = 1;
    public static final int TYPE_NORMAL_GROUP = 2;


    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    private String avatar;
    /**
     * Stored as the int received from JSON. isMain treats only 1 as true, and setIsMain writes 1
     * or 0; isOwner works the same way.
     */
    @SerializedName("is_main")
    private int isMain;
    @SerializedName("is_owner")
    private int isOwner;
    @SerializedName("num_member")
    private int numMember;
    @SerializedName("num_post")
    private int numPost;
    private String cover;
    private int type;
    @SerializedName("num_image")
    private int numImage;
    private List<UserSummary> users;
    @SerializedName("create_date")
    private String createDate;
    private String code;
    // comma-separated member avatars
    private String avatars;
    private int order;

    public Group() {

    }

    /**
     * Returns null when there is no member list, instead of encoding it.
     */
    public byte[] getUsersAsBytes() {
        return users == null ? null : IdCodec.encode(users);
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isMain() {
        return isMain == 1;
    }

    public void setIsMain(boolean isMain) {
        this.isMain = isMain ? 1 : 0;
    }

    public boolean isOwner() {
        return isOwner == 1;
    }

    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner ? 1 : 0;
    }

    public int getNumMember() {
        return numMember;
    }

    public void setNumMember(int numMember) {
        this.numMember = numMember;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNumImage() {
        return numImage;
    }

    public void setNumImage(int numImage) {
        this.numImage = numImage;
    }

    public List<UserSummary> getUsers() {
        return users;
    }

    public void setUsers(List<UserSummary> users){
        this.users = users;
    }

    public String getAvatars() {
        return avatars;
    }

    public void setAvatars(String avatars) {
        this.avatars = avatars;
    }

    public int getNumPost() {
        return numPost;
    }

    public void setNumPost(int numPost) {
        this.numPost = numPost;
    }

    /**
     * Returns null for an empty string. Otherwise it splits on commas, so "a.png,b.png" gives two
     * entries, and Java's split drops trailing empty pieces. Arrays.asList returns a fixed-size
     * list, so callers cannot add or remove items.
     */
    public List<String> getMembersAvatar() {
        if (StringUtils.isEmpty(avatars)) {
            return null;
        }

        return Arrays.asList(avatars.split(","));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes GroupSummary's fields first, then this class's fields in the order the Parcel
     * constructor reads them. The member list is written with writeList and read back using
     * UserSummary's class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeInt(this.order);
        dest.writeString(this.avatar);
        dest.writeInt(this.isMain);
        dest.writeInt(this.isOwner);
        dest.writeInt(this.numMember);
        dest.writeInt(this.numPost);
        dest.writeString(this.cover);
        dest.writeInt(this.type);
        dest.writeInt(this.numImage);
        dest.writeString(this.createDate);
        dest.writeString(this.code);
        dest.writeList(this.users);
        dest.writeString(this.avatars);
    }

    protected Group(Parcel in) {
        super(in);
        this.order = in.readInt();
        this.avatar = in.readString();
        this.isMain = in.readInt();
        this.isOwner = in.readInt();
        this.numMember = in.readInt();
        this.numPost = in.readInt();
        this.cover = in.readString();
        this.type = in.readInt();
        this.numImage = in.readInt();
        this.createDate = in.readString();
        this.code = in.readString();
        this.users = in.readArrayList(UserSummary.class.getClassLoader());
        this.avatars = in.readString();
    }

    /**
     * Removes only the first member with this id and decrements numMember. The loop breaks right
     * after the removal, before the iterator moves on over the changed list. An unknown id changes
     * nothing.
     */
    public void removeMember(long userId){
        if (users == null || users.isEmpty()){
            return;
        }
        for(UserSummary user:users){
            if(user.getId() == userId){
                users.remove(user);
                numMember--;
                break;
            }
        }
    }

    /**
     * Each user is checked against the list as it grows, so duplicates within members are skipped
     * too. With users [1] and members [1, 2, 2], the list becomes [1, 2] and numMember rises by
     * one.
     */
    public void addMembers(List<? extends UserSummary> members){
        if(members == null || members.isEmpty()){
            return;
        }

        if(users == null){
            users = new ArrayList<>();
        }

        for(UserSummary user:members){
            if(!checkIsMemberAdded(user)){
                users.add(user);
                numMember++;
            }
        }
    }

    /**
     * Matches by id rather than by object identity, using a linear scan of the list.
     */
    private boolean checkIsMemberAdded(UserSummary summary){
        if(users == null || users.isEmpty()){
            return false;
        }

        for (UserSummary user : users){
            if (user.getId() == summary.getId()){
               return true;
            }
        }

        return  false;
    }
}
