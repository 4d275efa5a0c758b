/*
 * Keeps the user's groups and friends in step between the server, the local database and the
 * screens. Server calls go through ApiClient (and SearchFriendRequest for phone matching), and on
 * error code 0 a filter or map step inside the stream writes the result through GroupDao or
 * ContactsDao. Changes reach screens as events posted on RxBus: GroupList, GroupHolder,
 * TimestampHolder, ContactsHolder, UserSummaryList, IdNamePair and EmptyBean. Confirmed friends
 * are also cached in memory: the first getContacts starts a database load followed by a server
 * sync, and later edits patch that cache in pinyin order. Most returned Observables deliver on the
 * Android main thread, and their saving steps run only once a caller subscribes.
 */
package com.draverex.niaoda.app.core.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.draverex.niaoda.app.event.ContactsHolder;
import com.draverex.niaoda.app.event.EmptyBean;
import com.draverex.niaoda.app.event.GroupHolder;
import com.draverex.niaoda.app.event.GroupList;
import com.draverex.niaoda.app.event.IdNamePair;
import com.draverex.niaoda.app.event.TimestampHolder;
import com.draverex.niaoda.app.event.UserSummaryList;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.ViewLifecycle;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.database.dao.ContactsDao;
import com.draverex.niaoda.app.data.database.dao.GroupDao;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.request.SearchFriendRequest;
import com.draverex.niaoda.app.data.http.response.GetContactsResponseData;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.util.SharedPrefs;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 联系人及群组管理类
 */
public class ContactManager implements ViewLifecycle {

    /**
     * Column order matters: readPhoneContacts reads index 0 as the label and index 1 as the phone
     * number.
     */
    private static final String[] PHONE_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Cleared by onHidden, so the next getInstance builds a new manager whose contact cache starts
     * empty.
     */
    private static ContactManager instance = null;

    private GroupDao groupDao = null;
    private ContactsDao contactDao = null;

    /**
     * In-memory cache of confirmed friends, sorted by pinyin. It is null until the first load
     * finishes and again after onHidden. It is written on io threads by loadLocalContacts and on
     * the main thread by the server filters, and edits insert into or remove from it in place.
     */
    private List<ContactsEntity> contacts = null;

    /**
     * 获取ContactManager实例
     */
    public static ContactManager getInstance() {
        // Double-checked: the lock is taken only while instance is null, and the inner check stops
        // two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManager();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the DAO singletons once per manager; a manager built after onHidden fetches them
     * again.
     */
    private ContactManager() {
        groupDao = GroupDao.getInstance();
        contactDao = ContactsDao.getInstance();
    }

    @Override
    public void onShown() {
    }

    /**
     * Drops the cached contact list and the singleton. The next getInstance then builds a fresh
     * manager, and getContacts reloads from the database.
     */
    @Override
    public void onHidden() {
        SessionManager.getInstance().removeListener(this);
        contacts = null;
        instance = null;
    }

    //-------------------------
    //群列表
    //-------------------------
    public void resetNewGroupBadge() {
        // Clears the counter that refreshGroupList checks, then posts an EmptyBean so badge views
        // re-read their counts.
        ConfigTable.getInstance().resetValue("new_group_count");
        notifyNewCountChanged();
    }

    /**
     * 创建群组
     *
     * @param groupName 群名
     */
    public Observable<ApiResponse<Group>> createGroup(String groupName, int color, long[] fids) {
        // On error code 0 the created group is stored as owned and not main. The filter always
        // returns true, so the caller also receives failed responses and can show the error.
        return ApiClient.createGroup(groupName, color, fids)
                .filter(new Func1<ApiResponse<Group>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<Group> response) {
                        if (response.getErrorCode() == 0) {
                            saveGroupAsOwned(response.getData());
                        }
                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 将群组设为非主群组并标记为拥有者后保存
     */
    private void saveGroupAsOwned(Group group) {
        if (group != null) {
            group.setIsMain(false);
            group.setIsOwner(true);
            groupDao.insert(group);
        }
    }

    /**
     * 从服务器获取群组详情
     *
     * @param groupId 群组ID
     */
    public Observable<ApiResponse<Group>> loadGroup(long groupId) {
        // A successful response updates the stored row and posts a GroupHolder before the caller
        // sees it; failures pass through untouched.
        return ApiClient.getGroup(groupId)
                .filter(new Func1<ApiResponse<Group>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<Group> response) {
                        if (response.getErrorCode() == 0) {
                            groupDao.updateGroup(response.getData());
                            notifyGroupUpdated(response.getData());
                        }
                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 初始化群组列表
     */
    public void refreshGroupList() {
        // With no subscribeOn, the database read and the event run on the calling thread. The
        // stored list is posted at once, and a server sync follows only when the map step decides
        // it is needed.
        Observable
                .create(new Observable.OnSubscribe<List<Group>>() {
                    @Override
                    public void call(Subscriber<? super List<Group>> subscriber) {
                        try {
                            subscriber.onNext(getGroupList());
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .map(new Func1<List<Group>, Boolean>() {
                    @Override
                    public Boolean call(List<Group> groups) {
                        notifyGroupList(groups);
                        // True when new groups are pending or the last server request is more than
                        // 60 * 1000 ms old. Example: g_last_update 90 s ago gives 90000 > 60000,
                        // so a sync starts; 30 s ago with a zero counter gives false.
                        return (
                                ConfigTable.getInstance().getInt("new_group_count") > 0
                                        || System.currentTimeMillis()
                                        - SharedPrefs.getLong("g_last_update") > 60 * 1000);
                    }
                })
                .subscribe(new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object needRefresh) {
                        refreshIfNeeded((Boolean) needRefresh);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.info("Error occurred when get group list", throwable);
                    }

                    public void refreshIfNeeded(Boolean needRefresh) {
                        // The badge is reset before the request, so it is cleared even if the sync
                        // then fails.
                        if (needRefresh) {
                            resetNewGroupBadge();
                            syncGroupList();
                        }
                    }
                });
    }

    /**
     * 获取群组列表
     */
    public List<Group> getGroupList() {
        // Reads all stored groups, then lifts one owned group to the head of the list.
        List<Group> groups = groupDao.getGroups();
        moveOwnedGroupToTop(groups);
        return groups;
    }

    /**
     * 将由用户创建的群组移至群组列表的顶部
     */
    private void moveOwnedGroupToTop(List<Group> groups) {
        // Null and empty lists are left as they are.
        if (groups == null || groups.isEmpty()) {
            return;
        }

        // 第一个已是用户创建的群组
        if (groups.get(0).isOwner() && groups.get(0).getType() == 1) {
            return;
        }
        // 遍历所有群组找到用户创建的群组
        for (int n = 1; n < groups.size(); ++n) {
            if (groups.get(n).isOwner() && groups.get(n).getType() == 1) {
                // Only the first owned group of type 1 moves; the others keep their relative
                // order. Example: [A, B, C] with C owned becomes [C, A, B].
                groups.add(0, groups.remove(n));
                break;
            }
        }
    }

    public long getOwnedGroupId() {
        return groupDao.getOwnedGroupId();
    }

    /**
     * 更新群组列表
     */
    public void syncGroupList() {
        // requestGroupList saves the server list; this chain then drops failed responses and posts
        // the re-read list as a GroupList.
        requestGroupList()
                .filter(new Func1<ApiResponse<List<Group>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<Group>> response) {
                        return response.getErrorCode() == 0;
                    }
                })
                .map(new Func1<ApiResponse<List<Group>>, List<Group>>() {
                    @Override
                    public List<Group> call(ApiResponse<List<Group>> response) {
                        // The response body is ignored: the list is re-read from the database so
                        // it carries the owned-group-first order of getGroupList.
                        return getGroupList();
                    }
                })
                .subscribe(new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object groups) {
                        applyGroups((List<Group>) groups);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.info("Error occurred when update group list from server.");
                    }

                    public void applyGroups(List<Group> groups) {
                        notifyGroupList(groups);
                    }
                });
    }

    /**
     * 从服务器获取群列表
     *
     * @return 群列表对象ApiResponse
     */
    public Observable<ApiResponse<List<Group>>> requestGroupList() {
        // Stamped when the request is built, before any answer and whether or not it succeeds, so
        // refreshGroupList will not ask again for 60 s even after a failure.
        SharedPrefs.setLong("g_last_update", System.currentTimeMillis());
        return ApiClient.getGroups()
                .filter(new Func1<ApiResponse<List<Group>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<Group>> response) {
                        if (response.getErrorCode() == 0) {
                            saveGroups(response.getData());
                        }
                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 发送群组变化事件给rxBus
     *
     * @param groups 群组列表
     */
    private void notifyGroupList(List<Group> groups) {
        GroupList groupList = new GroupList();
        groupList.groups = groups;
        RxBus.getInstance().post(groupList);
    }

    /**
     * 删除群组，离开群组
     *
     * @param group 群组对象
     */
    public Observable<ApiObjectResponse> deleteGroup(final Group group) {
        // Returns null instead of an Observable, so callers must check before subscribing.
        if (group == null) {
            return null;
        }

        return ApiClient.deleteGroup(group.getId())
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            // The local row goes and a TimestampHolder carrying the group id is
                            // posted only on success.
                            groupDao.deleteGroup(group.getId());
                            notifyGroupRemoved(group);
                        }
                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 移除群组成员
     *
     * @param group  群组对象
     * @param userId 成员ID
     */
    public Observable<ApiObjectResponse> removeGroupMember(final Group group, final long userId) {
        if (group == null) {
            return null;
        }

        return ApiClient.removeGroupUser(group.getId(), userId)
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            // Removing the current user means leaving: the whole group is dropped
                            // locally. Any other user is removed from the member list, and the
                            // updated group is saved and posted.
                            if (userId == SessionManager.getInstance().getUserId()) {
                                groupDao.deleteGroup(group.getId());
                                notifyGroupRemoved(group);
                            } else {
                                group.removeMember(userId);
                                groupDao.updateGroup(group);
                                notifyGroupUpdated(group);
                            }
                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 向群中添加用户
     *
     * @param group       群组对象
     * @param contactList 联系人列表
     */
    public Observable<ApiObjectResponse> requestAddMembers(final Group group, final List<ContactsEntity> contactList) {
        if (group == null || contactList == null || contactList.isEmpty()) {
            return null;
        }
        // Unlike the filter-based methods, map hands the same response on after the local update.
        return ApiClient.addMembers(group.getId(), extractFids(contactList))
                .map(new Func1<ApiObjectResponse, ApiObjectResponse>() {
                    @Override
                    public ApiObjectResponse call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            addMembersLocally(group, contactList);
                        }
                        return response;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 添加群成员
     */
    public void addMembers(Group group, List<ContactsEntity> contactList) {
        // Repeats the guard in requestAddMembers, which would otherwise return null and make the
        // subscribe call below throw a NullPointerException.
        if (group == null || contactList == null || contactList.isEmpty()) {
            return;
        }

        requestAddMembers(group, contactList)
                .subscribe(new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object response) {
                        handleResult((ApiObjectResponse) response);
                    }

                    public void handleResult(ApiObjectResponse response) {
                        // Nothing to do here
                    }
                });
    }

    private void addMembersLocally(Group group, List<ContactsEntity> contactList) {
        // The group object is changed in place, so callers holding it see the new members too.
        group.addMembers(contactList);
        groupDao.updateGroup(group);
        notifyGroupUpdated(group);
    }

    private List<Long> extractFids(List<ContactsEntity> contactList) {
        List<Long> result = null;
        // Null for a null or empty list; requestAddMembers never reaches here with one.
        if (contactList != null && !contactList.isEmpty()) {
            result = new ArrayList<>();
            for (ContactsEntity contact : contactList) {
                result.add(contact.getFid());
            }
        }

        return result;
    }

    /**
     * 保存群组
     */
    private void saveGroups(List<Group> groups) {
        // A null or empty server list keeps the stored groups. Otherwise the table is wiped and
        // refilled, so groups missing from the server list disappear locally.
        if (groups != null && !groups.isEmpty()) {
            groupDao.deleteAll();
            groupDao.insertList(groups);
        }
    }

    /**
     * 离开群组刷新UI
     */
    public void notifyGroupRemoved(Group group) {
        if (group != null) {
            TimestampHolder holder = new TimestampHolder();
            // The removed group's id travels in the timestamp field.
            holder.timestamp = group.getId();
            RxBus.getInstance().post(holder);
        }
    }

    /**
     * 群组信息更新刷新UI
     */
    public void notifyGroupUpdated(Group group) {
        if (group != null) {
            GroupHolder holder = new GroupHolder();
            holder.group = group;
            RxBus.getInstance().post(holder);
        }
    }

    /**
     * 重置新朋友数量
     */
    public void resetNewFriendsBadge() {
        // The database reset and the event run on an io thread; nothing is delivered back to the
        // caller.
        Observable.just(1)
                .map(new Func1<Integer, Object>() {
                    @Override
                    public Object call(Integer integer) {
                        ConfigTable.getInstance().resetValue("new_friends_count");
                        notifyNewCountChanged();
                        // RxJava 1 accepts a null item, and nothing reads it.
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();

    }

    private void notifyNewCountChanged() {
        EmptyBean emptyBean = new EmptyBean();
        RxBus.getInstance().post(emptyBean);
    }

    //-------------------------
    //联系人
    //-------------------------

    /**
     * 获取联系人信息
     *
     * @param contactId 联系人ID
     */
    public Observable<ContactsEntity> getContact(long contactId) {
        return Observable
                .just(contactId)
                .map(new Func1<Long, ContactsEntity>() {
                    @Override
                    public ContactsEntity call(Long contactId) {
                        // The current user is not stored as a friend, so a contact for them is
                        // built from the session instead of the database.
                        return contactId == SessionManager.getInstance().getUserId()
                                ? buildSelfContact()
                                : ContactsDao.getInstance().getFriend(contactId);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only id, label, mobile, intro and display name are copied from the session user; other
     * fields keep their defaults.
     */
    private ContactsEntity buildSelfContact() {
        ContactsEntity entity = new ContactsEntity();
        UserEntity user = SessionManager.getInstance().getUser();
        entity.setId(user.getId());
        entity.setLabel(user.getLabel());
        entity.setMobile(user.getMobile());
        entity.setIntro(user.getIntro());
        entity.setDisplayName(user.getDisplayName());
        return entity;
    }

    /**
     * 获取联系人列表
     */
    public List<ContactsEntity> getContacts() {
        // A null result means the cache is not loaded yet. The load below is asynchronous, and the
        // list arrives later in a ContactsHolder event. Every call made before it finishes starts
        // another load.
        if (contacts != null) {
            return contacts;
        }

        loadLocalContacts();
        return null;
    }

    /**
     * 从本地获取联系人
     */
    private void loadLocalContacts() {
        // Runs entirely on io threads: the database read, the cache write and the event post.
        Observable
                .create(new Observable.OnSubscribe<List<ContactsEntity>>() {
                    @Override
                    public void call(Subscriber<? super List<ContactsEntity>> subscriber) {
                        try {
                            subscriber.onNext(contactDao.getConfirmedFriends());
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<List<ContactsEntity>>() {
                    @Override
                    public void call(List<ContactsEntity> contactsEntities) {
                        applyContacts(contactsEntities);
                        // The server sync starts only after the local list is cached and posted.
                        // The error path below does the same, so a failed database read still
                        // triggers a sync.
                        syncContactsFromServer();
                    }

                    private void applyContacts(List<ContactsEntity> contactsEntities) {
                        contacts = contactsEntities;
                        notifyContactsChanged(false, true, contacts);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleLoadError(throwable);
                        syncContactsFromServer();
                    }

                    private void handleLoadError(Throwable throwable) {
                        // Posts with refreshed false and whatever the cache holds, which may still
                        // be null.
                        notifyContactsChanged(false, false, contacts);
                    }
                });
    }

    /**
     * 从服务器同步联系人列表
     */
    private void syncContactsFromServer() {
        fetchContactsFromServer()
                .subscribe(new ApiSubscriber<GetContactsResponseData>() {
                    @Override
                    protected void onOffline() {
                    }

                    @Override
                    protected void onSuccess(ApiResponse<GetContactsResponseData> t) {
                        // The filter in fetchContactsFromServer stores the server list and reloads
                        // the cache before the response reaches this subscriber, so the posted
                        // list is already the server's.
                        notifyContactsChanged(true, true, contacts);
                    }

                    @Override
                    protected void onFailure(ApiResponse<GetContactsResponseData> t) {
                        Logger.info("Error to get contact list from server("
                                + t.getData() + " -- " + t.getErrorCode() + ")");
                    }
                });
    }

    private void notifyContactsChanged(boolean fromRemote, boolean refreshed, List<ContactsEntity> contacts) {
        ContactsHolder contactsHolder = new ContactsHolder(fromRemote, refreshed);
        contactsHolder.contacts = contacts;
        RxBus.getInstance().post(contactsHolder);
    }

    /**
     * 更新备注名称
     *
     * @param fid      好友id
     * @param nickName 备注名
     */
    public void updateMemberNickname(final long fid, final String nickName) {
        // An empty nickname sends nothing. On success the label is changed in the group table, not
        // the contacts table, and an IdNamePair is posted.
        if (!StringUtils.isEmpty(nickName)) {
            ApiClient
                    .updateTreeLabel(fid, nickName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<Object>() {
                        @Override
                        protected void onOffline() {
                        }

                        @Override
                        protected void onSuccess(ApiResponse<Object> t) {
                            groupDao.updateLabel(fid, nickName);
                            postMemberNickname(fid, nickName);
                        }

                        @Override
                        protected void onFailure(ApiResponse<Object> t) {
                        }
                    });
        }
    }

    private void postMemberNickname(long fid, String nickName) {
        RxBus.getInstance().post(new IdNamePair(fid, nickName));
    }

    /**
     * 从服务器获取联系人列表
     *
     * @return 联系人列表
     */
    public Observable<ApiResponse<GetContactsResponseData>> fetchContactsFromServer() {
        return ApiClient.getContacts()
                .filter(new Func1<ApiResponse<GetContactsResponseData>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<GetContactsResponseData> response) {
                        if (response.getErrorCode() == 0) {
                            // On error code 0 the stored contacts are replaced and the cache is
                            // refilled; the response then continues to the caller unchanged.
                            saveContacts(response.getData().getContacts());
                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void saveContacts(List<ContactsEntity> contacts) {
        contactDao.refreshContacts(contacts);
        // The cache becomes the confirmed friends only, read back from the database rather than
        // taken from the list passed in.
        this.contacts = contactDao.getConfirmedFriends();
    }

    /**
     * 从服务器获取联系人详细信息
     */
    public Observable<ApiResponse<ContactsEntity>> requestAddContact(long fid, String extra) {
        // Passes the server answer on with no local write.
        return ApiClient.sendFriendRequest(fid, extra)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取联系人详细信息
     */
    public Observable<ApiResponse<ContactsEntity>> fetchContact(final long fid) {
        // Sends the same request with an empty extra. On error code 0 it also marks the friend as
        // accepted locally through refreshContact.
        return ApiClient.sendFriendRequest(fid, "")
                .filter(new Func1<ApiResponse<ContactsEntity>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<ContactsEntity> response) {
                        if (response.getErrorCode() == 0) {
                            refreshContact(fid);
                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 刷新联系人（本地）
     */
    private void refreshContact(long fid) {
        // Without a loaded cache (the requests screen may come first) only the stored row changes;
        // the next load reads it from there.
        contactDao.acceptFriend(fid);
        if (contacts == null) {
            return;
        }
        // The stored row is placed at its pinyin position, and the whole cache is posted as a
        // UserSummaryList.
        insertContactSorted(contactDao.getFriend(fid));
        postContactList();
    }

    /**
     * 删除联系人（本地）
     */
    private void removeContactLocally(long fid) {
        // Without a loaded cache there is nothing to remove. Removes only the first entry with a
        // matching fid; an unknown fid changes nothing.
        if (contacts == null) {
            return;
        }
        for (int n = 0; n < contacts.size(); ++n) {
            if (contacts.get(n).getFid() == fid) {
                contacts.remove(n);
                return;
            }
        }
    }

    /**
     * 将联系人按拼音增序，添加到List中
     */
    private void insertContactSorted(ContactsEntity contact) {
        // Requires a loaded, pinyin-sorted cache; callers check or ensure that first.
        int pos = findInsertPosition(contacts, contact);
        contacts.add(pos, contact);
    }

    /**
     * 删除联系人
     *
     * @param fid 联系人ID
     */
    public Observable<ApiObjectResponse> deleteContact(final long fid) {
        return ApiClient.removeContact(fid)
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            // The database row goes first, then the cached entry. Nothing is
                            // posted here, so screens learn of the removal from the response
                            // itself.
                            contactDao.deleteFriend(fid);
                            removeContactLocally(fid);
                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 查找联系人
     */
    public Observable<ApiResponse<ContactsEntity>> findContact(String idOrMobile) {
        // No thread switch is added here, unlike searchContact below.
        return ApiClient.getFriendInfo(idOrMobile);
    }

    /**
     * 根据手机号查找联系人
     */
    public Observable<ApiResponse<ContactsEntity>> searchContact(String mobile) {
        return ApiClient.getContactByPhone(mobile)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 导入通讯录联系人
     */
    public Observable<ApiResponse<List<ContactsEntity>>> importPhoneContacts() {
        // Reads the phone book, asks the server which numbers belong to users, and copies the
        // phone-book names onto the matches, all on an io thread with the result on the main
        // thread.
        return Observable
                .just(1)
                .map(new Func1<Integer, List<ContactsEntity>>() {
                    @Override
                    public List<ContactsEntity> call(Integer integer) {
                        return readPhoneContacts();
                    }
                })
                .map(new Func1<List<ContactsEntity>, ApiResponse<List<ContactsEntity>>>() {
                    @Override
                    public ApiResponse<List<ContactsEntity>> call(List<ContactsEntity> users) {
                        try {
                            ApiResponse<List<ContactsEntity>> surrogate;
                            if (users != null && !users.isEmpty()) {
                                // Lists of up to 1000 entries go in one request; longer lists are
                                // sent in slices of 1000 and merged into one response with code 0.
                                if (users.size() > 1000) {
                                    // 分批（每批1000个）匹配，结果合并到一个响应中
                                    surrogate = new ApiResponse<List<ContactsEntity>>();
                                    surrogate.setData(new ArrayList<ContactsEntity>());
                                    surrogate.setErrorCode(0);
                                    // Runs size / 1000 + 1 times. Example: 2500 entries give
                                    // slices 0..1000, 1000..2000 and 2000..2500.
                                    for (int n = 0; n <= users.size() / 1000; ++n) {
                                        List<ContactsEntity> subList;
                                        // The last slice stops at the list end instead of a full
                                        // 1000.
                                        if (n * 1000 + 1000 > users.size()) {
                                            subList = users.subList(n * 1000 + 0, users.size());
                                        } else {
                                            subList = users.subList(n * 1000 + 0, n * 1000 + 1000);
                                        }
                                        ApiResponse<List<ContactsEntity>> response = matchPhoneContacts(subList);
                                        // Labels are copied only for slices the server accepted,
                                        // but every slice's data is added to the merged list.
                                        if (response.getErrorCode() == 0) {
                                            assignLabels(subList, response.getData());
                                        }
                                        surrogate.getData().addAll(response.getData());
                                    }
                                } else {
                                    surrogate = matchPhoneContacts(users);
                                    if (surrogate.getErrorCode() == 0) {
                                        assignLabels(users, surrogate.getData());
                                    }
                                }
                            } else {
                                // An empty phone book is reported as success with null data.
                                surrogate = new ApiResponse<List<ContactsEntity>>();
                                surrogate.setData(null);
                                surrogate.setErrorCode(0);
                            }
                            return surrogate;
                        } catch (Exception ex) {
                            Logger.info("Error occurred while filter phone contact", ex);
                            // Wrapped so the stream ends with onError on the main thread.
                            throw new RuntimeException(ex);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 从本地读取通讯录联系人
     *
     * @return 通讯录联系人列表
     */
    private List<ContactsEntity> readPhoneContacts() {
        // Queries one row per phone number, so a person with two numbers yields two entries.
        Cursor cursor = ELApplication.getAppContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_PROJECTION,
                null,
                null,
                null);

        List<ContactsEntity> contacts = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactsEntity contact = new ContactsEntity();
                // Strips spaces and hyphens, then a leading +86 or 86. For example, "+86
                // 138-0000-0000" becomes "13800000000". Only numbers accepted by isValidPhone are
                // kept.
                String mobile = cursor.getString(1).replace(" ", "").replace("-", "").replaceAll("^((\\+86)|(86))", "");
                if (StringUtils.isValidPhone(mobile)) {
                    contact.setMobile(mobile);
                    contact.setLabel(cursor.getString(0));
                    contacts.add(contact);
                }
            }
            // Closed only after every row is read; a null cursor gives an empty list.
            cursor.close();
        }
        return contacts;
    }

    /**
     * 向服务器查询通讯录联系人中的好友
     */
    private ApiResponse<List<ContactsEntity>> matchPhoneContacts(List<ContactsEntity> phoneContacts)
            throws InterruptedException, ExecutionException {
        // Blocks until the server answers, so it must not run on the main thread;
        // importPhoneContacts calls it on an io thread.
        return (ApiResponse<List<ContactsEntity>>) new SearchFriendRequest(phoneContacts).execute();
    }

    /**
     * For each server entry, takes the label of the first phone-book entry with the same mobile;
     * entries with no match keep their server label. Phone-book mobiles are never null, since
     * readPhoneContacts sets one on every kept entry.
     */
    private void assignLabels(List<ContactsEntity> source, List<ContactsEntity> destination) {
        if (source != null && destination != null) {
            for (ContactsEntity userFromServer : destination) {
                for (ContactsEntity userFromPhone : source) {
                    if (userFromPhone.getMobile().equals(userFromServer.getMobile())) {
                        userFromServer.setLabel(userFromPhone.getLabel());
                        break;
                    }
                }
            }
        }
    }

    /**
     * 修改备注
     */
    public Observable<ApiObjectResponse> updateContactRemark(final long fid, final String remark, final int type) {
        // Sends the remark for the friend id as a string. On error code 0, type 0 rewrites the
        // cached list and the table, and any other type only updates the stored label and reloads.
        return ApiClient.updateFriendMemo(fid + "", remark)
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            // Local changes happen only after the server accepts the remark.
                            if (type == 0) {
                                replaceContactLocally(fid, remark);
                            } else {
                                storeContactLabel(fid, remark);
                            }
                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void storeContactLabel(long fid, String remark) {
        contactDao.updateLabel(fid + "", remark);
        // The reload is asynchronous, so the list posted next is still the old cache; the reloaded
        // list arrives later in a ContactsHolder event.
        loadLocalContacts();
        postContactList();
    }

    private void replaceContactLocally(long fid, String remark) {
        contactDao.updateLabel(fid + "", remark);
        ContactsEntity contactEntity = contactDao.getFriend(fid);
        // Requires a loaded cache: insertContactSorted and addAll below use it directly.
        removeContactLocally(contactEntity.getId());
        insertContactSorted(contactEntity);
        // The pending requests go back with the friends, so rewriting the table keeps them.
        contacts.addAll(getLocalContacts());
        // Rewrites the stored contacts from the cache plus pending requests, then refills the
        // cache with confirmed friends only.
        saveContacts(contacts);
        postContactList();
    }

    /**
     * Posts the cache itself, not a copy, so later edits to it are visible to receivers.
     */
    private void postContactList() {
        UserSummaryList userSummaryList = new UserSummaryList();
        userSummaryList.users = contacts;
        RxBus.getInstance().post(userSummaryList);
    }

    /**
     * 读取本地未确认的联系人
     */
    public List<ContactsEntity> getLocalContacts() {
        // The pending entries, as opposed to the confirmed ones that fill the cache.
        return contactDao.getUnconfirmedFriends();
    }

    /**
     * 定位联系人插入位置
     *
     * @param contacts 联系人列表
     * @param contact  联系人
     * @return 联系人插入位置
     */
    public int findInsertPosition(List<? extends UserSummary> contacts, UserSummary contact) {
        // An empty or null list, or a contact with no pinyin, inserts at position 0.
        int inspoint = 0;
        if (contacts != null && !contacts.isEmpty()) {
            String pingyin = contact.getPingyin();
            if (!StringUtils.isEmpty(pingyin)) {
                // Binary search over a list already sorted by pinyin with String.compareTo.
                // Example: pinyins [a, c, e] and new d: mid 1 (c < d) sets low 2; mid 2 (e > d)
                // sets high 1; the loop ends and d goes to 2, before e.
                int low = 0, high = contacts.size() - 1;
                while (low <= high) {
                    int mid = low + ((high - low) >> 1);
                    if (pingyin.compareTo(contacts.get(mid).getPingyin()) == 0) {
                        // An equal pinyin inserts just after the match found.
                        return mid + 1;
                    } else if (pingyin.compareTo(contacts.get(mid).getPingyin()) < 0) {
                        high = mid - 1;
                    } else {
                        low = mid + 1;
                    }
                }
                // When no pinyin is equal, low is the first index whose pinyin is greater.
                inspoint = low;
            }
        }

        return inspoint;
    }
}
