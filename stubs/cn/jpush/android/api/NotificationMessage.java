// Stand-in for the JPush SDK, which no reachable registry serves: only the members this app calls.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
