/*
 * The wildcard type lets a List<ContactsEntity> be assigned without copying it.
 */
package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.UserSummary;

import java.util.List;

/**
 * Bus event: the friend list was refreshed.
 */
public class UserSummaryList {
    public List<? extends UserSummary> users;
}
