package com.draverex.niaoda.app.event;

/**
 * Bus event without data: the new friends count changed.
 */
public class EmptyBean {
}
