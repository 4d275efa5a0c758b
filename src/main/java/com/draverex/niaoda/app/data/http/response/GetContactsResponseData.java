/*
 * Wraps a contacts reply: Gson fills the list from the JSON "friend" array, and the getter and
 * setter hand out and replace that same list object.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.data.model.ContactsEntity;

import java.util.List;

public class GetContactsResponseData {

    @SerializedName("friend")
    private List<ContactsEntity> mContacts;

    public List<ContactsEntity> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactsEntity> contacts) {
        mContacts = contacts;
    }
}
