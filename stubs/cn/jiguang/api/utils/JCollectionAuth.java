// Stand-in for the JPush SDK, which no reachable registry serves: only the members this app calls.
package cn.jiguang.api.utils;

import android.content.Context;

/**
 * The user's consent and the SDK's wake-up switches. Without consent, JPushInterface.init does
 * nothing.
 */
public class JCollectionAuth {
    static boolean auth;
    static boolean autoWakeup = true;
    static boolean appTerminate = true;

    public static void setAuth(Context context, boolean enable) {
        auth = enable;
    }

    public static boolean getAuth(Context context) {
        return auth;
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }

    public static void enableAppTerminate(Context context, boolean enable) {
        appTerminate = enable;
    }
}
