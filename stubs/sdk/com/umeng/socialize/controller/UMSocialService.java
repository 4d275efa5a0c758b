// Stand-in for Umeng social SDK's UMSocialService: sign-in, profile and share complete on the main
// thread with the profile set through UMServiceFactory.setPlatformInfo, else report the app missing.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {

    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_APP_NOT_INSTALLED = 40002;

    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> shareMedia = new EnumMap<>(SHARE_MEDIA.class);

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent content) {
        shareMedia.put(content.getTargetPlatform(), content);
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> info = UMServiceFactory.getPlatformInfo(platform);
                // A missing profile is the only way this sign-in fails; the SDK's sign-in can also
                // end in onCancel when the user backs out, which this stub never calls.
                if (info == null) {
                    listener.onError(new SocializeException(STATUS_APP_NOT_INSTALLED, platform + " app is not installed"), platform);
                    return;
                }
                Bundle value = new Bundle();
                for (Map.Entry<String, Object> entry : info.entrySet()) {
                    value.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        listener.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> info = UMServiceFactory.getPlatformInfo(platform);
                listener.onComplete(info == null ? STATUS_APP_NOT_INSTALLED : STATUS_SUCCESS, info);
            }
        });
    }

    /**
     * There is no share board: the share goes to the first platform of the config.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        if (!config.getPlatforms().isEmpty()) {
            postShare(activity, config.getPlatforms().get(0), null);
        }
    }

    public void postShare(Activity activity, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        final SocializeEntity entity = new SocializeEntity(descriptor, shareMedia.get(platform));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int status = UMServiceFactory.getPlatformInfo(platform) == null ? STATUS_APP_NOT_INSTALLED : STATUS_SUCCESS;
                if (listener != null) {
                    listener.onComplete(platform, status, entity);
                }
                // The listeners registered on the config by now hear of every share.
                for (SocializeListeners.SnsPostListener registered : config.getListeners()) {
                    if (registered != listener) {
                        registered.onComplete(platform, status, entity);
                    }
                }
            }
        });
    }
}
