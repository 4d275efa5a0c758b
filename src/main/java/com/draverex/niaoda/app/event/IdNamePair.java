/*
 * Pairs a long id with a new name string; both are public and set by the constructor.
 */
package com.draverex.niaoda.app.event;

/**
 * Bus event: the name (remark) of the given id changed.
 */
public class IdNamePair {
    public long id;
    public String name;

    public IdNamePair(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
