/*
 * Forwards an event to BaseApplication.trackEvent, using the enum constant's name (for example
 * "CLICK") as the category.
 */
package com.draverex.niaoda.app.core;

import com.draverex.thridparty.BaseApplication;

/**
 * Reports a user action by its type to the app's analytics.
 */
public class EventTracker {

    public enum EventType {
        CLICK
    }

    public static void trackEvent(EventType type, String page, String action) {
        BaseApplication.trackEvent(type.name(), page, action);
    }
}
