/*
 * Forwards JPush SDK notification and alias events to JPushPlugin, turning each notification into
 * a payload with id, title, body and extras. A tapped notification goes straight to the web layer
 * when a plugin instance is loaded. Otherwise it is stored in shared preferences for
 * getInitialNotification to return. Either way the main activity is brought forward.
 */
package cloud.dorlavo.apperp;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import com.getcapacitor.JSObject;

public class JPushMessageReceiver extends cn.jpush.android.service.JPushMessageReceiver {
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        JPushPlugin.notifyNotificationReceived(toPayload(message));
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        JSObject payload = toPayload(message);
        // A false result means no plugin instance is loaded. The payload is then stored as a
        // string under the shared key, replacing any earlier one.
        if (!JPushPlugin.notifyNotificationOpened(payload)) {
            context.getSharedPreferences(JPushPlugin.STORAGE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(JPushPlugin.PENDING_NOTIFICATION, payload.toString())
                .apply();
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running main activity instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        JPushPlugin.notifyAliasResult(message.getErrorCode(), message.getAlias());
    }

    private JSObject toPayload(NotificationMessage message) {
        JSObject payload = new JSObject();
        payload.put("messageId", message.msgId);
        payload.put("title", message.notificationTitle);
        payload.put("body", message.notificationContent);
        // If the extras string does not parse as JSON, an empty extras object is sent instead.
        try {
            payload.put("extras", new JSObject(message.notificationExtras));
        } catch (Exception error) {
            payload.put("extras", new JSObject());
        }
        return payload;
    }
}
