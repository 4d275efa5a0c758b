/*
 * Receives JPush broadcasts and branches on the intent action. Registration, custom messages,
 * received notifications and connection changes are only logged. An opened notification or a
 * rich-push callback reads the JSON in the EXTRA value and opens a screen. A WechatShare without a
 * URL opens the dashboard. One with a URL starts WebViewActivity hosting
 * CollocationDetailFragment, given the URL and a CollocationPushMsg built from the share fields.
 * Intents with no extras are ignored entirely.
 */
package com.draverex.niaoda.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.draverex.niaoda.app.data.model.CollocationPushMsg;
import com.draverex.niaoda.app.data.model.WechatShare;
import com.draverex.niaoda.app.ui.collocation.CollocationDetailFragment;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.StringUtils;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // No extras means no action and no log, even for handled actions.
        if (bundle != null) {
            Logger.debug("JPush", "[PushReceiver] onReceive - " + intent.getAction() +
                    ", extras: " + extrasToString(bundle));
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.debug("JPush", "[PushReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.debug("JPush", "[PushReceiver] 接收到推送下来的自定义消息: " +
                        bundle.getString("cn.jpush.android.MESSAGE"));
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.debug("JPush", "[PushReceiver] 接收到推送下来的通知");
                // getInt gives 0 when the key is absent.
                int notifyId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Logger.debug("JPush", "[PushReceiver] 接收到推送下来的通知的ID: " + notifyId);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                String extras = bundle.getString("cn.jpush.android.EXTRA");
                Logger.debug("JPush", "[PushReceiver] 用户点击打开了通知");
                Logger.debug("JPush", "[PushReceiver] 用户收到到RICH PUSH CALLBACK: " + extras);
                // Null for an empty or missing extra, in which case nothing is opened.
                WechatShare wechatShare = parsePushExtra(extras);
                if (wechatShare != null) {
                    // A share without a URL just brings the app to its dashboard.
                    if (TextUtils.isEmpty(wechatShare.getUrl())) {
                        Intent mainIntent = new Intent(context, DashboardActivity.class);
                        // NEW_TASK is needed to start an Activity from a receiver's context, which
                        // is not an Activity. CLEAR_TOP finishes the activities above an instance
                        // already running in the task.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mainIntent);
                    } else {
                        // The web intent names the fragment class to show and carries the post
                        // details and the push URL as separate extras.
                        CollocationPushMsg pushMsg = toCollocationPushMsg(wechatShare);
                        Intent webIntent = new Intent(context, WebViewActivity.class);
                        webIntent.putExtra("me.everlive.common.FRAGMENT", CollocationDetailFragment.class.getName());
                        webIntent.putExtra("me.everlive.jiayu.ui.family.POST", pushMsg);
                        webIntent.putExtra("me.everlive.jiayu.ui.family.JPUSH_URL", wechatShare.getUrl());
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(webIntent);
                    }
                }
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Logger.debug("JPush", "[PushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
                // 在这里根据 JPushInterface.EXTRA_EXTRA 的内容处理代码，比如打开新的Activity，
                // 打开一个网页等..
                WechatShare wechatShare = parsePushExtra(bundle.getString("cn.jpush.android.EXTRA"));
                if (wechatShare != null) {
                    if (TextUtils.isEmpty(wechatShare.getUrl())) {
                        Intent mainIntent = new Intent(context, DashboardActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mainIntent);
                    } else {
                        CollocationPushMsg pushMsg = toCollocationPushMsg(wechatShare);
                        Intent webIntent = new Intent(context, WebViewActivity.class);
                        webIntent.putExtra("me.everlive.common.FRAGMENT", CollocationDetailFragment.class.getName());
                        webIntent.putExtra("me.everlive.jiayu.ui.family.POST", pushMsg);
                        webIntent.putExtra("me.everlive.jiayu.ui.family.JPUSH_URL", wechatShare
                                .getUrl());
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(webIntent);
                    }
                }
            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // getBooleanExtra falls back to false when the extra is missing; the change is
                // logged at error level.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.error("JPush", "[PushReceiver]" + intent.getAction()
                        + " connected state change to " + connected);
            } else {
                // Any other action is logged and otherwise ignored.
                Logger.debug("JPush", "[PushReceiver] Unhandled intent - " + intent.getAction());
            }
        }
    }

    // 打印所有的 intent extra 数据
    private static String extrasToString(Bundle bundle) {
        // A null bundle gives an empty string.
        if (bundle == null) return StringUtils.EMPTY;
        Logger.debug("JPush bundle data:" + bundle.toString());
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // These two keys are read with their typed getters. Every other key goes through the
            // generic get and is skipped when its value is null.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                Object result = bundle.get(key);
                if (result != null) {
                    sb.append("\nkey:" + key + ", value:" + result.toString());
                }
            }
        }
        return sb.toString();
    }

    private WechatShare parsePushExtra(String rawData) {
        // Empty or null input returns null without parsing. Malformed JSON makes Gson throw, and
        // that propagates out of onReceive.
        return StringUtils.isEmpty(rawData) ? null : new Gson().fromJson(rawData, WechatShare.class);
    }

    /**
     * Copies the post id, social token, user id and the WeChat title, content and image into the
     * object handed to the detail screen; the URL travels as its own extra.
     */
    private CollocationPushMsg toCollocationPushMsg(WechatShare wechatShare) {
        CollocationPushMsg pushMsg = new CollocationPushMsg();
        pushMsg.setPostId(wechatShare.getPostId());
        pushMsg.setSocialToken(wechatShare.getSocialToken());
        pushMsg.setUserId(wechatShare.getUserId());

        pushMsg.setWxTitle(wechatShare.getWxTitle());
        pushMsg.setWxContent(wechatShare.getWxContent());
        pushMsg.setWxImage(wechatShare.getWxImage());
        return pushMsg;
    }
}
