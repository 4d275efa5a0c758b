/*
 * Wraps one long id, set by the constructor and publicly mutable.
 */
package com.draverex.niaoda.app.event;

/**
 * Bus event carrying one id (a deleted post's id).
 */
public class IdHolder {
    public long id;

    public IdHolder(long id) {
        this.id = id;
    }
}
