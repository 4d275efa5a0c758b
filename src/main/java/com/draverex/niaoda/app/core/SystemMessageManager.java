/*
 * Serves system messages through Rx observables that run on the io scheduler and deliver on the
 * Android main thread. getCategories first pulls newer messages from the API into the shared
 * SystemMessageDao and raises a per-type unread counter in ConfigTable, then emits the stored
 * categories. getMessages only reads pages from the DAO, and markRead clears one counter. The
 * single lazily created instance holds the DAO reference.
 */
package com.draverex.niaoda.app.core;

import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.database.dao.SystemMessageDao;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.model.SystemMessage;
import com.draverex.niaoda.app.data.model.SystemMessageCategory;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.log.Logger;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * System messages. New messages are fetched from the server into SystemMessageDao; the unread
 * count of each type is kept in ConfigTable under the type name.
 */
public class SystemMessageManager {

    private static SystemMessageManager instance;

    private SystemMessageDao messageDao;

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized SystemMessageManager getInstance() {
        if (instance == null) {
            instance = new SystemMessageManager();
        }
        return instance;
    }

    private SystemMessageManager() {
        messageDao = SystemMessageDao.getInstance();
    }

    /**
     * Fetches the messages newer than the latest stored one, then lists the stored categories. A
     * failed fetch still lists what is stored.
     */
    public Observable<List<SystemMessageCategory>> getCategories() {
        return Observable
                .create(new Observable.OnSubscribe<List<SystemMessageCategory>>() {
                    @Override
                    public void call(Subscriber<? super List<SystemMessageCategory>> subscriber) {
                        try {
                            fetchNewMessages();
                        } catch (Exception e) {
                            Logger.info("Error occurred while fetching system messages", e);
                        }
                        subscriber.onNext(messageDao.getCategories());
                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void fetchNewMessages() throws Exception {
        // Passes the DAO's latest stored id, which ties the request to what is already stored; the
        // first argument is always null here.
        ApiResponse<List<SystemMessage>> response = ApiClient.fetchSystemMessages(null, messageDao.getLatestId());
        // Any reply other than error code 0 with non-null data is ignored, and the DAO and the
        // counters are left untouched.
        if (response.getErrorCode() == 0 && response.getData() != null) {
            // Messages are stored before they are counted. If the insert throws, no counter
            // changes and the exception goes up to getCategories, which logs it.
            messageDao.insertList(response.getData());
            for (SystemMessage message : response.getData()) {
                // One increment per message under its type; for example, three new messages of
                // type t raise t's counter by 3.
                ConfigTable.getInstance().increment(message.getType(), 1);
            }
        }
    }

    /**
     * A page of 20 stored messages of one type, newest first, starting at offset.
     */
    public Observable<List<SystemMessage>> getMessages(final String type, final int offset) {
        return Observable
                .create(new Observable.OnSubscribe<List<SystemMessage>>() {
                    @Override
                    public void call(Subscriber<? super List<SystemMessage>> subscriber) {
                        try {
                            subscriber.onNext(messageDao.getMessages(type, offset));
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            // Unlike getCategories, a DAO failure here reaches the subscriber's
                            // onError.
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Clears only the type's unread counter through resetValue; the stored messages are not
     * changed.
     */
    public void markRead(String type) {
        ConfigTable.getInstance().resetValue(type);
    }
}
