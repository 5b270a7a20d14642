// Stand-in for the JPush SDK, which no reachable registry serves: only the members this app calls.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Turns the push service's broadcasts (action JPushInterface.ACTION_RECEIVER_MESSAGE) into
 * callbacks. The extra "type" is "alias" (extras errorCode, alias), "arrived" or "opened" (extras
 * msgId, notificationTitle, notificationContent, notificationExtras).
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_RECEIVER_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra("type");
        if ("alias".equals(type)) {
            onAliasOperatorResult(context, new JPushMessage(intent.getIntExtra("errorCode", 0), intent.getStringExtra("alias")));
            return;
        }
        NotificationMessage message = new NotificationMessage();
        message.msgId = intent.getStringExtra("msgId");
        message.notificationTitle = intent.getStringExtra("notificationTitle");
        message.notificationContent = intent.getStringExtra("notificationContent");
        message.notificationExtras = intent.getStringExtra("notificationExtras");
        if ("arrived".equals(type)) {
            onNotifyMessageArrived(context, message);
        } else if ("opened".equals(type)) {
            onNotifyMessageOpened(context, message);
        }
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
