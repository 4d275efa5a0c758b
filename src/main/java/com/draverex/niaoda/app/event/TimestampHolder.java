/*
 * One public long with no constructor, so it is 0 until assigned.
 */
package com.draverex.niaoda.app.event;

/**
 * Bus event carrying one long value; ContactManager posts a removed group's id in it.
 */
public class TimestampHolder {
    public long timestamp;
}
