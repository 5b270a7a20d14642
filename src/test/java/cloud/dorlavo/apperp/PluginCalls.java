package cloud.dorlavo.apperp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins as the page's JavaScript does, through the WebView's
 * androidBridge, reading the reply the bridge evaluates in the page.
 */
final class PluginCalls {
    private static int nextCallbackId;
    private static ShadowWebView webView;
    // Every script the bridge evaluated in the page until a test takes it as a reply: a listener's
    // event can come just before or after the reply to the call that caused it.
    private static final List<String> scripts = new ArrayList<>();
    private static String lastScript;

    private PluginCalls() {
    }

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        scripts.clear();
        return activity;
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
        return reply(send(activity, pluginId, methodName, options));
    }

    /** Waits for the next reply, or listener event, for the callbackId and takes it. */
    static JSONObject reply(String callbackId) throws Exception {
        String[] found = new String[1];
        await("a reply to " + callbackId, () -> (found[0] = find(callbackId)) != null);
        scripts.remove(found[0]);
        return new JSONObject(found[0].substring(found[0].indexOf('(') + 1, found[0].lastIndexOf(')')));
    }

    static boolean hasReply(String callbackId) {
        return find(callbackId) != null;
    }

    private static String find(String callbackId) {
        for (String script : scripts) {
            if (script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return script;
            }
        }
        return null;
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

    /**
     * Plugins run on Capacitor's own thread: runs the main looper's tasks one at a time, keeping
     * each script evaluated in the page, until the condition holds.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                scripts.add(script);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }
}
