/*
 * Calls GymNative plugin methods the way the web page does, through Page.call, and checks both the
 * JSON reply and the side effects: preferences, scheduled alarms and started activities. A reply
 * has success true with optional data, or success false with error.message. The alarm tests switch
 * ShadowAlarmManager.setCanScheduleExactAlarms to choose between the scheduling path and the
 * refusal path.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** GymNative calls from the page. */
@RunWith(RobolectricTestRunner.class)
public class GymNativePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Page.prefs();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void setLabelsChangesNativeTextsAndKeepsDefaultsForEmptyOrMissingOnes() throws Exception {
        MainActivity activity = Page.start();
        // chName is sent empty and widgetStreak is not sent at all, so both must keep their
        // defaults.
        JSONObject reply = Page.call(activity, "setLabels",
            "{\"labels\":{\"notifTitle\":\"Creatine!\",\"chName\":\"\"}}");
        assertTrue(reply.getBoolean("success"));
        // Labels.get returns its third argument when no label is stored for the key.
        assertEquals("Creatine!", Labels.get(app, "notifTitle", "Creatina!"));
        assertEquals("Alarma de creatina", Labels.get(app, "chName", "Alarma de creatina"));
        assertEquals("Ratxa", Labels.get(app, "widgetStreak", "Ratxa"));
    }

    @Test
    public void openPlayStoreOpensThePackagePageAndRejectsWithoutPackage() throws Exception {
        MainActivity activity = Page.start();
        assertTrue(Page.call(activity, "openPlayStore", "{\"package\":\"com.example.app\"}").getBoolean("success"));
        Intent store = shadowOf(app).getNextStartedActivity();
        // The market: uri sent to the store package opens the app's page there directly.
        assertEquals(Uri.parse("market://details?id=com.example.app"), store.getData());
        assertEquals("com.android.vending", store.getPackage());

        // A call without a package field is rejected.
        JSONObject reply = Page.call(activity, "openPlayStore", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Falta el paquet", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void theStoreAndTheFullScreenSettingFallBackWhenTheyCannotOpen() throws Exception {
        // With checkActivities on, startActivity fails for any intent nothing resolves. That
        // forces both fallbacks, since only the web store page and the app-details screen are
        // registered below.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.mellania.gymtracker"));
        for (Intent target : new Intent[] {web, details}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.viewer";
            info.activityInfo.name = "Viewer";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(target, info);
        }
        MainActivity activity = Page.start();
        Page.call(activity, "openPlayStore", "{\"package\":\"com.example.app\"}");
        // filterEquals compares action, data, type, class and categories, but not extras.
        assertTrue(web.filterEquals(shadowOf(app).getNextStartedActivity()));
        Page.call(activity, "openFullScreenPermission", "{}");
        assertTrue(details.filterEquals(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void scheduleSetsTheAlarmClockAndCancelRemovesItButKeepsTheSound() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = Page.start();
        // The alarm is set one hour ahead, so it lies in the future.
        long at = System.currentTimeMillis() + 3_600_000L;
        assertTrue(Page.call(activity, "scheduleAlarm", "{\"at\":" + at + ",\"sound\":\"file:///so\"}").getBoolean("success"));
        assertEquals(at, prefs.getLong("alarmAt", 0));
        assertEquals("file:///so", prefs.getString("alarmSound", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at, alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(AlarmReceiver.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Cancelling removes both the scheduled alarm and alarmAt but keeps alarmSound for the
        // next schedule.
        assertTrue(Page.call(activity, "cancelAlarm", "{}").getBoolean("success"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.contains("alarmAt"));
        assertEquals("file:///so", prefs.getString("alarmSound", null));
    }

    @Test
    public void scheduleRejectsWithoutTimeAndWithoutExactAlarms() throws Exception {
        MainActivity activity = Page.start();
        // A call without at is rejected before any preference is written.
        JSONObject noTime = Page.call(activity, "scheduleAlarm", "{}");
        assertEquals("Falta l'hora", noTime.getJSONObject("error").getString("message"));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without exact-alarm permission, the time and sound are still saved but nothing is
        // scheduled; the reply carries the NO_EXACT_ALARM code as its message.
        JSONObject noExact = Page.call(activity, "scheduleAlarm", "{\"at\":1700000000000}");
        assertEquals("NO_EXACT_ALARM", noExact.getJSONObject("error").getString("message"));
        assertEquals(1700000000000L, prefs.getLong("alarmAt", 0));
        assertEquals("", prefs.getString("alarmSound", null));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void alarmStatusReportsThePermissionsAndTheirScreensOpen() throws Exception {
        // Notifications are disabled, so the status must report notifications false.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = Page.start();
        JSONObject status = Page.call(activity, "alarmStatus", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("notifications"));
        // Only the presence of fullScreen is checked, not its value.
        assertTrue(status.has("fullScreen"));
        assertTrue(status.getBoolean("exact"));

        Page.call(activity, "openAlarmPermission", "{}");
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // The settings screen opens for this app's own package.
        assertEquals("package:com.mellania.gymtracker", exact.getDataString());
        Page.call(activity, "openFullScreenPermission", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void creatineTakenIsHandedToThePageOnce() throws Exception {
        MainActivity activity = Page.start();
        // The stop action records creatineTakenAt, just as a swipe on the alarm screen does.
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_STOP));
        long taken = prefs.getLong("creatineTakenAt", 0);
        assertTrue(taken > 0);
        assertEquals(taken, Page.call(activity, "consumeCreatineTaken", "{}").getJSONObject("data").getLong("at"));
        // The first consume hands over the timestamp and clears it, so the second returns data
        // without at.
        assertFalse(Page.call(activity, "consumeCreatineTaken", "{}").getJSONObject("data").has("at"));
    }
}
