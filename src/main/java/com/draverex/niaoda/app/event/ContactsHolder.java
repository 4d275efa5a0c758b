package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.ContactsEntity;

import java.util.List;

/**
 * Bus event: the friend list was loaded. empty is the "refreshed" flag of the load; it is false
 * when the load failed and contacts holds whatever was cached before.
 */
public class ContactsHolder {
    public boolean fromRemote;
    public boolean empty;
    public List<ContactsEntity> contacts;

    public ContactsHolder(boolean fromRemote, boolean empty) {
        this.fromRemote = fromRemote;
        this.empty = empty;
    }
}
