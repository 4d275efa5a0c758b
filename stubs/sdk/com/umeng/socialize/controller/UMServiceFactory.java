// Stand-in for Umeng social SDK's UMServiceFactory: one service per descriptor, and the platform
// profiles that a test or the start hands the stand-in (no profile: the platform's app is missing).
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class UMServiceFactory {

    private static final Map<String, UMSocialService> services = new HashMap<>();
    private static final Map<SHARE_MEDIA, Map<String, Object>> platformInfos = new EnumMap<>(SHARE_MEDIA.class);

    private UMServiceFactory() {
    }

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = services.get(descriptor);
        if (service == null) {
            service = new UMSocialService(descriptor);
            services.put(descriptor, service);
        }
        return service;
    }

    /**
     * The signed-in profile of a platform's app (e.g. WeChat's openid, unionid, nickname,
     * headimgurl, sex); null takes it away, so the app counts as not installed.
     */
    public static synchronized void setPlatformInfo(SHARE_MEDIA platform, Map<String, Object> info) {
        if (info == null) {
            platformInfos.remove(platform);
        } else {
            platformInfos.put(platform, new HashMap<>(info));
        }
    }

    static synchronized Map<String, Object> getPlatformInfo(SHARE_MEDIA platform) {
        Map<String, Object> info = platformInfos.get(platform);
        return info == null ? null : new HashMap<>(info);
    }
}
