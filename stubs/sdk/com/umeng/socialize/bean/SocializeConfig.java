// Stand-in for Umeng social SDK's SocializeConfig: a service's platforms, toast switch and
// share listeners.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * closeToast here sets a flag that nothing reads, whereas Umeng's closeToast stops the SDK's own
 * toasts.
 */
public class SocializeConfig {

    private final List<SHARE_MEDIA> platforms = new ArrayList<>();
    private final Set<SocializeListeners.SnsPostListener> listeners = new LinkedHashSet<>();
    private boolean toastShown = true;

    public void closeToast() {
        toastShown = false;
    }

    public void setPlatforms(SHARE_MEDIA... media) {
        platforms.clear();
        platforms.addAll(Arrays.asList(media));
    }

    public void registerListener(SocializeListeners.SnsPostListener listener) {
        listeners.add(listener);
    }

    public List<SHARE_MEDIA> getPlatforms() {
        return platforms;
    }

    public List<SocializeListeners.SnsPostListener> getListeners() {
        return new ArrayList<>(listeners);
    }
}
