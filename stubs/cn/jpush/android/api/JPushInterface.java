// Stand-in for the JPush SDK, which no reachable registry serves: only the members this app calls.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.data.JPushCollectControl;

import java.security.SecureRandom;

/**
 * Registers this install with the push service and sends alias operations to it. The service's
 * answers reach the app as broadcasts to cn.jpush.android.service.JPushMessageReceiver.
 */
public class JPushInterface {
    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    static final String PREFS_NAME = "cn.jpush.android.stub";
    static final String KEY_REGISTRATION_ID = "registration_id";

    static JPushCollectControl collectControl;
    static boolean smartPush = true;
    static boolean geofence = true;
    static boolean linkMerge = true;
    static boolean dataInsights = true;
    static boolean debugMode;

    public static void setCollectControl(Context context, JPushCollectControl control) {
        collectControl = control;
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
        smartPush = enable;
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
        geofence = enable;
    }

    public static void setLinkMergeEnable(Context context, boolean enable) {
        linkMerge = enable;
    }

    public static void setDataInsightsEnable(Context context, boolean enable) {
        dataInsights = enable;
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /**
     * With the user's consent, gives this install a registration id that stays across restarts.
     */
    public static void init(Context context) {
        // In this stub the registration id is made locally at once; the real SDK gets it from the
        // push server after registering over the network.
        if (!JCollectionAuth.getAuth(context) || !getRegistrationID(context).isEmpty()) {
            return;
        }
        String id = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REGISTRATION_ID, id)
            .apply();
    }

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_REGISTRATION_ID, "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        sendAliasResult(context, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        sendAliasResult(context, sequence, null);
    }

    private static void sendAliasResult(Context context, int sequence, String alias) {
        Intent intent = new Intent(ACTION_RECEIVER_MESSAGE)
            .setPackage(context.getPackageName())
            .putExtra("type", "alias")
            .putExtra("sequence", sequence)
            .putExtra("errorCode", 0)
            .putExtra("alias", alias);
        // This stub broadcasts the result at once with error code 0; the real SDK reports the push
        // server's answer, which can carry an error code.
        context.sendBroadcast(intent);
    }
}
