/*
 * No constructor sets group, so it stays null until assigned.
 */
package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.Group;

/**
 * Bus event: a group was updated.
 */
public class GroupHolder {
    public Group group;
}
