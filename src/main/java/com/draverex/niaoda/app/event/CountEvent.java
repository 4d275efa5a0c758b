/*
 * Wraps one int count in a public mutable field.
 */
package com.draverex.niaoda.app.event;

/**
 * Bus event: the count of new timeline posts changed.
 */
public class CountEvent {
    public int count;

    public CountEvent(int count) {
        this.count = count;
    }
}
