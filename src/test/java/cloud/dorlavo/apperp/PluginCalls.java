package cloud.dorlavo.apperp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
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

    /** Sends the call and returns its callbackId without waiting. */
    static String send(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Sends the call and waits for its reply: {success, data} or {success: false, error}. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(activity, send(activity, pluginId, methodName, options));
    }

    static JSONObject addListener(MainActivity activity, String pluginId, String eventName) throws Exception {
        return new JSONObject().put("callbackId", send(activity, pluginId, "addListener", new JSONObject().put("eventName", eventName)));
    }

    /** Waits for the page to be handed a reply for the callbackId, idling the main looper. */
    static JSONObject reply(MainActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (int attempt = 0; attempt < 500; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script != lastReply && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                lastReply = script;
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply for callback " + callbackId);
    }
}
