package cloud.dorlavo.apperp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins as the page's JavaScript does, through the WebView's
 * androidBridge, reading the reply the bridge evaluates in the page.
 */
final class PluginCalls {
    private static int nextCallbackId;
    // The reply last returned; a listener's later event is a new script with the same callbackId.
    private static String lastReply;

    private PluginCalls() {
    }

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends the call (addListener too) and returns its callbackId without waiting. */
    static String send(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Sends the call and waits for its reply: {success, data} or {success: false, error}. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(activity, send(activity, pluginId, methodName, options));
    }

    /** Waits for the page to be handed a new reply for the callbackId. */
    static JSONObject reply(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        await("a reply to " + callbackId, () -> hasReply(activity, callbackId));
        lastReply = webView.getLastEvaluatedJavascript();
        return new JSONObject(lastReply.substring(lastReply.indexOf('(') + 1, lastReply.lastIndexOf(')')));
    }

    static boolean hasReply(MainActivity activity, String callbackId) {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return script != null && script != lastReply && script.contains("\"callbackId\":\"" + callbackId + "\"");
    }

    /** Waits for the plugin's permission request and answers it, granting only the given ones. */
    static void answerPermissions(MainActivity activity, String... granted) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        await("a permission request", () -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            results[index] = Arrays.asList(granted).contains(request.requestedPermissions[index])
                ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Plugins run on Capacitor's own thread: idles the main looper until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int attempt = 0; attempt < 500; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
