/*
 * Connects the JPush SDK to the web layer. initialize applies privacy switches and starts the SDK.
 * Other methods request notification permission, read the registration id, set or delete an alias,
 * and return a notification that was opened before anything was listening. A static instance set
 * in load lets JPushMessageReceiver push events to web listeners. While that instance is unset,
 * arrival and alias events are dropped and opened notifications are stored instead.
 */
package cloud.dorlavo.apperp;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "JPush",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class JPushPlugin extends Plugin {
    static final String STORAGE_NAME = "jpush_events";
    static final String PENDING_NOTIFICATION = "pending_notification";

    // Set when the plugin loads and never cleared here. The static notify methods read it to reach
    // web listeners.
    private static JPushPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        Context context = getContext();
        // Turns off collection of device identifiers, network and cell details before the SDK
        // starts.
        JPushCollectControl collectControl = new JPushCollectControl.Builder()
            .imei(false)
            .imsi(false)
            .mac(false)
            .ssid(false)
            .bssid(false)
            .cell(false)
            .wifi(false)
            .build();
        JPushInterface.setCollectControl(context, collectControl);
        JPushInterface.setSmartPushEnable(context, false);
        JPushInterface.setGeofenceEnable(context, false);
        JPushInterface.setLinkMergeEnable(context, false);
        JPushInterface.setDataInsightsEnable(context, false);
        JCollectionAuth.enableAutoWakeup(context, false);
        JCollectionAuth.enableAppTerminate(context, false);
        // Consent is set after every disable switch, and init is called last, once all these
        // settings are in place.
        JCollectionAuth.setAuth(context, true);
        // Debug logging follows whether the app was built debuggable.
        JPushInterface.setDebugMode((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        JPushInterface.init(context);
        call.resolve();
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Before Android 13 there is no runtime notification permission, so the result is granted
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolvePermission(call, true);
            return;
        }

        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            resolvePermission(call, true);
            return;
        }

        // After the user answers, the named callback receives the same call and resolves it with
        // the resulting state.
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        boolean granted = getPermissionState("notifications") == PermissionState.GRANTED;
        resolvePermission(call, granted);
    }

    private void resolvePermission(PluginCall call, boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        JSObject result = new JSObject();
        result.put("registrationId", JPushInterface.getRegistrationID(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void setAlias(PluginCall call) {
        String alias = call.getString("alias");
        if (alias == null || alias.isEmpty()) {
            call.reject("alias is required");
            return;
        }

        // The sequence id is the current time masked to a non-negative int. For example,
        // 0x18C80000001 & 0x7FFFFFFF gives 1. The outcome arrives later as an aliasResult event
        // through onAliasOperatorResult; this call's resolve says nothing about success.
        JPushInterface.setAlias(getContext(), (int) (System.currentTimeMillis() & Integer.MAX_VALUE), alias);
        call.resolve();
    }

    @PluginMethod
    public void deleteAlias(PluginCall call) {
        JPushInterface.deleteAlias(getContext(), (int) (System.currentTimeMillis() & Integer.MAX_VALUE));
        call.resolve();
    }

    @PluginMethod
    public void getInitialNotification(PluginCall call) {
        // The stored value is read and then removed, so a stored notification is returned at most
        // once. A value that fails to parse resolves with no notification key.
        SharedPreferences preferences = getContext().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(PENDING_NOTIFICATION, null);
        preferences.edit().remove(PENDING_NOTIFICATION).apply();
        JSObject result = new JSObject();
        if (value != null) {
            try {
                result.put("notification", new JSObject(value));
            } catch (Exception ignored) {
            }
        }
        call.resolve(result);
    }

    static void notifyNotificationReceived(JSObject payload) {
        JPushPlugin plugin = instance;
        if (plugin != null) {
            // retainUntilConsumed is true, so Capacitor holds the event until a listener takes it.
            plugin.notifyListeners("notificationReceived", payload, true);
        }
    }

    static boolean notifyNotificationOpened(JSObject payload) {
        JPushPlugin plugin = instance;
        if (plugin == null) {
            // A false result tells JPushMessageReceiver to store the payload instead.
            return false;
        }
        plugin.notifyListeners("notificationOpened", payload, true);
        return true;
    }

    static void notifyAliasResult(int code, String alias) {
        JPushPlugin plugin = instance;
        if (plugin != null) {
            JSObject payload = new JSObject();
            payload.put("code", code);
            payload.put("alias", alias);
            plugin.notifyListeners("aliasResult", payload, true);
        }
    }
}
