// Stand-in for the JPush client: no push connection; the registration id is the one a test or the
// start hands it, and pushes arrive as the "cn.jpush.android.intent.*" broadcasts they send.
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class JPushInterface {

    private static String registrationID = "";
    private static Set<String> tags = new HashSet<>();
    private static String alias = "";

    private JPushInterface() {
    }

    /**
     * The id the push service registered this device under; "" until it has one.
     */
    public static String getRegistrationID(Context context) {
        return registrationID;
    }

    public static void setRegistrationID(String id) {
        registrationID = id == null ? "" : id;
    }

    // The sequence only pairs a call with the service's answer, which this stand-in never sends.
    public static void setTags(Context context, int sequence, Set<String> tags) {
        JPushInterface.tags = new HashSet<>(tags);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    // Activity statistics only, which this stand-in does not keep.
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
