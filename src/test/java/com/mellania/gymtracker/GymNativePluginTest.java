package com.mellania.gymtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GymNativePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setLabelsChangesNativeTextsAndKeepsDefaultsForEmptyOrMissingOnes() throws Exception {
        MainActivity activity = Page.start();
        assertEquals("Creatina!", Labels.get(app, "notifTitle", "Creatina!"));
        JSONObject reply = Page.call(activity, "setLabels",
            "{\"labels\":{\"notifTitle\":\"Creatine!\",\"chName\":\"\"}}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("Creatine!", Labels.get(app, "notifTitle", "Creatina!"));
        assertEquals("Alarma de creatina", Labels.get(app, "chName", "Alarma de creatina"));
        assertEquals("Ratxa", Labels.get(app, "widgetStreak", "Ratxa"));
    }

    @Test
    public void openPlayStoreOpensThePackagePageAndRejectsWithoutPackage() throws Exception {
        MainActivity activity = Page.start();
        assertTrue(Page.call(activity, "openPlayStore", "{\"package\":\"com.example.app\"}").getBoolean("success"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.app"), store.getData());
        assertEquals("com.android.vending", store.getPackage());

        JSONObject reply = Page.call(activity, "openPlayStore", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Falta el paquet", reply.getJSONObject("error").getString("message"));
    }
}
