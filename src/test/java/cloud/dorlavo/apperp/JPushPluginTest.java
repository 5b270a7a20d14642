/*
 * Tests the JPush plugin through the bridge against the stub SDK: initialization and registration
 * id, the notification permission, alias events, and delivery of arrived and opened pushes to
 * listeners. Pushes are faked as broadcasts, which the SDK receiver base class turns into
 * callbacks. The last test clears the plugin's static instance to show that an opened push is kept
 * for getInitialNotification only while the plugin is not running.
 */
package cloud.dorlavo.apperp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPushPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = PluginCalls.start();
    }

    private JSONObject call(String methodName, JSONObject options) throws Exception {
        return PluginCalls.call(activity, "JPush", methodName, options);
    }

    /**
     * Sends addListener without waiting; every later event for that listener arrives as a reply
     * under the returned callback id.
     */
    private String listen(String eventName) throws Exception {
        return PluginCalls.send(activity, "JPush", "addListener", new JSONObject().put("eventName", eventName));
    }

    /** Sends a push as the push service does. */
    private void push(String type, String extras) throws Exception {
        // Limiting the broadcast to the app's package makes it reach only the app's receiver; the
        // type extra selects the arrived or opened callback.
        activity.sendBroadcast(new Intent(JPushInterface.ACTION_RECEIVER_MESSAGE)
            .setPackage(activity.getPackageName())
            .putExtra("type", type)
            .putExtra("msgId", "m1")
            .putExtra("notificationTitle", "新订单")
            .putExtra("notificationContent", "订单 42 待审核")
            .putExtra("notificationExtras", extras));
    }

    @Test
    public void initializeGivesTheInstallARegistrationId() throws Exception {
        // Before initialize, the SDK has no registration id and reports an empty string.
        assertEquals("", call("getRegistrationId", new JSONObject()).getJSONObject("data").getString("registrationId"));

        assertTrue(call("initialize", new JSONObject()).getBoolean("success"));

        // A non-empty id afterwards shows that initialize passed the SDK's consent check, which
        // otherwise makes init do nothing.
        String id = call("getRegistrationId", new JSONObject()).getJSONObject("data").getString("registrationId");
        assertNotEquals("", id);
        // The manifest must map the SDK's user service action, in the app's package, to
        // JPushService.
        assertEquals(JPushService.class.getName(), activity.getPackageManager().resolveService(
            new Intent("cn.jiguang.user.service.action").setPackage(activity.getPackageName()), 0).serviceInfo.name);
    }

    @Test
    public void requestPermissionResolvesTheAnswerOrGrantedWithoutAsking() throws Exception {
        String callbackId = PluginCalls.send(activity, "JPush", "requestPermission", new JSONObject());
        // Granting no names denies every requested permission, so granted is false.
        PluginCalls.answerPermissions(activity);
        assertFalse(PluginCalls.reply(callbackId).getJSONObject("data").getBoolean("granted"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once POST_NOTIFICATIONS is already granted, the call resolves without a request, so call
        // can wait on it directly.
        assertTrue(call("requestPermission", new JSONObject()).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void aliasOperationsEndInAliasResultEvents() throws Exception {
        assertEquals("alias is required", call("setAlias", new JSONObject().put("alias", "")).getJSONObject("error").getString("message"));
        String listener = listen("aliasResult");

        assertTrue(call("setAlias", new JSONObject().put("alias", "user-7")).getBoolean("success"));
        // The stub SDK answers the alias call with an immediate broadcast with error code 0, which
        // the plugin forwards to the listener.
        JSONObject result = PluginCalls.reply(listener).getJSONObject("data");
        assertEquals(0, result.getInt("code"));
        assertEquals("user-7", result.getString("alias"));

        assertTrue(call("deleteAlias", new JSONObject()).getBoolean("success"));
        // deleteAlias broadcasts a null alias, so the event carries no alias key.
        assertFalse(PluginCalls.reply(listener).getJSONObject("data").has("alias"));
    }

    @Test
    public void arrivedPushesReachNotificationReceivedListeners() throws Exception {
        String listener = listen("notificationReceived");

        push("arrived", "{\"orderId\":\"42\"}");
        JSONObject payload = PluginCalls.reply(listener).getJSONObject("data");
        assertEquals("m1", payload.getString("messageId"));
        assertEquals("新订单", payload.getString("title"));
        assertEquals("订单 42 待审核", payload.getString("body"));
        assertEquals("42", payload.getJSONObject("extras").getString("orderId"));

        push("arrived", "not json");
        // Extras that are not JSON become an empty object instead of failing the event.
        assertEquals(0, PluginCalls.reply(listener).getJSONObject("data").getJSONObject("extras").length());
    }

    @Test
    public void anOpenedPushGoesToListenersAndBringsUpMainActivity() throws Exception {
        String listener = listen("notificationOpened");

        push("opened", "{}");

        assertEquals("m1", PluginCalls.reply(listener).getJSONObject("data").getString("messageId"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // An opened push brings MainActivity to the front with NEW_TASK, CLEAR_TOP and SINGLE_TOP
        // set.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, started.getFlags() & flags);
        // While the plugin is running, the opened push goes to listeners and is not kept as the
        // initial notification.
        assertFalse(call("getInitialNotification", new JSONObject()).getJSONObject("data").has("notification"));
    }

    @Test
    public void aPushOpenedWhileTheAppIsNotRunningIsReturnedOnce() throws Exception {
        // Nulling the static instance by reflection makes the push arrive as if no plugin were
        // running.
        Field instance = JPushPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        push("opened", "{}");
        // Runs main-looper tasks until an activity start has been recorded.
        PluginCalls.await("MainActivity started", () -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);

        JSONObject notification = call("getInitialNotification", new JSONObject()).getJSONObject("data").getJSONObject("notification");
        assertEquals("新订单", notification.getString("title"));
        // The kept notification is handed out once, and the next call finds none.
        assertFalse(call("getInitialNotification", new JSONObject()).getJSONObject("data").has("notification"));
    }
}
