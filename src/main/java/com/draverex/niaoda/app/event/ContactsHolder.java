/*
 * Carries two load flags set by the constructor; the contacts list is not set there.
 */
package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.ContactsEntity;

import java.util.List;

/**
 * Bus event: the friend list was loaded. refreshed is false when the load failed and contacts
 * holds whatever was cached before.
 */
public class ContactsHolder {
    public boolean fromRemote;
    public boolean refreshed;
    /**
     * Public and not set by the constructor, so it stays null until assigned and subscribers must
     * allow for null.
     */
    public List<ContactsEntity> contacts;

    public ContactsHolder(boolean fromRemote, boolean refreshed) {
        this.fromRemote = fromRemote;
        this.refreshed = refreshed;
    }
}
