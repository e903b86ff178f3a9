/*
 * Test harness shared by the other tests. launch sets the WebView package the shadow reports so
 * that MainActivity's Capacitor bridge can start under Robolectric. The message helpers act as the
 * page: they post JSON to the androidBridge JavaScript interface and read replies back from the
 * last evaluated JavaScript. Every post is followed by idle, so from a test's point of view each
 * call returns with its reply already delivered.
 */
package com.mellania.gymtracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to its bridge as the web page does. */
final class Page {

    /**
     * The counter keeps increasing across all calls in the process, so every call gets a distinct
     * id.
     */
    private static int callbackId = 0;

    private Page() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // This sets the WebView package the shadow reports before the activity builds its bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE);
    }

    /** Posts the page's message for a GymNative method and returns the reply that reaches the page. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        post(activity, new JSONObject().put("callbackId", id).put("pluginId", "GymNative")
            .put("methodName", method).put("options", new JSONObject(options)));
        JSONObject reply = lastReply(activity);
        // If the last reply belongs to another call, or there is none, this returns null, and the
        // caller fails on the null reply.
        return id.equals(reply.optString("callbackId")) ? reply : null;
    }

    static void post(MainActivity activity, JSONObject message) {
        WebView web = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        idle();
    }

    /** The argument of the last window.Capacitor.fromNative(...) that the page was given. */
    static JSONObject lastReply(MainActivity activity) throws Exception {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Anything other than a fromNative call yields an empty object, so has checks come back
        // false instead of throwing.
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return new JSONObject();
        // Strips the prefix and the closing parenthesis, leaving only the JSON argument.
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    /** Runs what the plugin thread and then the main thread have queued. */
    static void idle() {
        // Three rounds are run because work on one looper can post to another: the plugin thread
        // posts its reply to the main thread, which may queue more work.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
