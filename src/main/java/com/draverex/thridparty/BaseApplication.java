/*
 * Keeps a static handle to the application and its context from attachBaseContext on. Then
 * onCreate registers the WeChat API and builds the PushHelper, so both are null until onCreate has
 * run. Analytics events only go to the log. PushHelper keeps the user's tags by name and always
 * sends the whole current set.
 */
package com.draverex.thridparty;

import android.app.Application;
import android.content.Context;

import com.draverex.niaoda.common.log.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/**
 * The application base of the maker's own module: the app context, analytics events, the WeChat
 * API and the push tags and alias.
 */
public class BaseApplication extends Application {
    private static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";

    protected static Context appContext;
    private static BaseApplication instance;

    public IWXAPI wxApi;
    private PushHelper pushHelper;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate, so getInstance() and appContext already work when
        // content providers are created, which happens before onCreate.
        instance = this;
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
        wxApi.registerApp(WECHAT_APP_ID);
        pushHelper = new PushHelper(this);
    }

    /**
     * Records one analytics event in the log.
     */
    public static void trackEvent(String category, String page, String action) {
        Logger.info("Event", category + " | " + page + " | " + action);
    }

    public PushHelper getPushHelper() {
        return pushHelper;
    }

    /**
     * Hands the user's push tags and alias to the push service. A tag is set under a name, so
     * setting the same name again replaces its value.
     */
    public static class PushHelper {
        private final Context context;
        private final Map<String, String> tags = new HashMap<String, String>();

        PushHelper(Context context) {
            this.context = context;
        }

        public void setTag(int sequence, String name, String value) {
            // Example: setTag(1, "city", "A") then setTag(2, "city", "B") sends only {B}. Two
            // names with equal values send that value once, because the values go into a set.
            tags.put(name, value);
            JPushInterface.setTags(context, sequence, new HashSet<String>(tags.values()));
        }

        public void setAlias(String alias) {
            JPushInterface.setAlias(context, 0, alias);
        }
    }
}
