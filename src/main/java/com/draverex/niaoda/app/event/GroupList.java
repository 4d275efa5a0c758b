/*
 * No constructor; groups stays null until a list is assigned.
 */
package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.Group;

import java.util.List;

/**
 * Bus event: the list of groups changed.
 */
public class GroupList {
    public List<Group> groups;
}
