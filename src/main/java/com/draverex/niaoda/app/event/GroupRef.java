/*
 * Same shape as GroupHolder: one public Group field that is null until assigned.
 */
package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.Group;

/**
 * Bus event: a group was created.
 */
public class GroupRef {
    public Group group;
}
