/*
 * Unchecked exception that carries a cause along with the timelines involved. The no-argument form
 * leaves the list null.
 */
package com.draverex.niaoda.app.core.timeline;

import com.draverex.niaoda.app.data.model.Timeline;

import java.util.List;

public class TimelineException extends IllegalStateException {

    private List<Timeline> timelines;

    public TimelineException() {
        super();
    }

    public TimelineException(Throwable cause, List<Timeline> timelines) {
        super(cause);
        this.timelines = timelines;
    }

}
