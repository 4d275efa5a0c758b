/*
 * Two public longs that the constructor sets in argument order, start first.
 */
package com.draverex.niaoda.app.event;

/**
 * Bus event with a pair of values; on publishing, the article's temporary id and its new id.
 */
public class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
