/*
 * Sends analytics events through BaseApplication.trackEvent, each as a category, a page and an
 * action string. registerActivity reports a screen view under one fixed category, and
 * showNotification passes the caller's strings through unchanged. The nested classes only hold
 * label constants for callers to pass in.
 */
package com.draverex.niaoda.app.core;

import android.app.Activity;

import com.draverex.thridparty.BaseApplication;

/**
 * Reports the screens shown and the buttons pressed to the app's analytics.
 */
public class AppNavigator {

    /**
     * Event categories: the part of the app where an event happens.
     */
    public static class TabTitles {
        /**
         * Constants passed as category strings; contactsTab holds the same text as
         * EventCategory.contactsTab.
         */
        public static final String loginTab = "登录";
        public static final String matchTab = "主界面";
        public static final String matchTab2 = "搭配";
        public static final String contactsTab = "好友";
        public static final String mineTab = "我的";
        public static final String settingsTab = "设置";
        public static final String FAMILY_PAGE = "家庭";
    }

    public static class EventCategory {
        public static final String contactsTab = "好友";
    }

    /**
     * Counts a page view of the activity.
     */
    public static void registerActivity(Activity activity) {
        // The page label is the activity's simple class name, so renaming an activity class
        // changes the name that gets reported.
        BaseApplication.trackEvent("页面", activity.getClass().getSimpleName(), "显示");
    }

    public static void showNotification(String category, String page, String action) {
        BaseApplication.trackEvent(category, page, action);
    }
}
