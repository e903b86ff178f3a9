/*
 * Starts MainActivity through Page and checks its bridge wiring: GymNative answers the page, the
 * back button is handed to the page, and a chat uid delivered by intent reaches the page exactly
 * once, whether it arrives at launch or on a later new intent.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBridgeAndGymNativeAnswersThePage() throws Exception {
        MainActivity activity = Page.start();
        JSONObject reply = Page.call(activity, "consumeCreatineTaken", "{}");
        assertTrue(reply.getBoolean("success"));
    }

    @Test
    public void backAsksThePageAndOnlyYesKeepsTheAppInFront() {
        MainActivity activity = Page.start();
        // Back is not handled natively: the activity evaluates JavaScript that calls __gymBack and
        // then waits for the result.
        activity.getOnBackPressedDispatcher().onBackPressed();
        android.webkit.WebView web = activity.getBridge().getWebView();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__gymBack"));
        // The callback receives the JSON-encoded result; the string y keeps the app in front.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"y\"");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Any other value, here null, moves the task to the back instead of finishing the
        // activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void aChatOpenedFromANotificationReachesThePageOnce() throws Exception {
        ActivityController<MainActivity> controller =
            Page.launch(new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_OPEN_CHAT, "u1"));
        MainActivity activity = controller.get();
        assertEquals("u1", Page.call(activity, "consumeOpenChat", "{}").getJSONObject("data").getString("uid"));
        // consumeOpenChat returns the pending uid once and then clears it.
        assertFalse(Page.call(activity, "consumeOpenChat", "{}").getJSONObject("data").has("uid"));

        // Already open: the page listens for openChat, and the new intent raises it.
        JSONObject listen = new JSONObject().put("callbackId", "listen").put("pluginId", "GymNative")
            .put("methodName", "addListener").put("options", new JSONObject().put("eventName", "openChat"));
        // addListener keeps the call open under callbackId listen, so a later openChat event
        // replies with that id.
        Page.post(activity, listen);
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_CHAT, "u2"));
        // Page.idle runs the event that the new intent queued on the plugin and main loopers.
        Page.idle();
        assertEquals("listen", Page.lastReply(activity).getString("callbackId"));
        assertEquals("u2", Page.call(activity, "consumeOpenChat", "{}").getJSONObject("data").getString("uid"));
    }
}
