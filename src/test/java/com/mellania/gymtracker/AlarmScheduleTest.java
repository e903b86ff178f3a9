package com.mellania.gymtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 7, 8 and 13: the page schedules and cancels the alarm, checks its permissions and collects "taken". */
@RunWith(RobolectricTestRunner.class)
public class AlarmScheduleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void scheduleSetsTheAlarmClockAndCancelRemovesItButKeepsTheSound() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = Page.start();
        long at = System.currentTimeMillis() + 3_600_000L;
        assertTrue(Page.call(activity, "scheduleAlarm", "{\"at\":" + at + ",\"sound\":\"file:///so\"}").getBoolean("success"));
        assertEquals(at, prefs.getLong("alarmAt", 0));
        assertEquals("file:///so", prefs.getString("alarmSound", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at, alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(AlarmReceiver.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        assertTrue(Page.call(activity, "cancelAlarm", "{}").getBoolean("success"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.contains("alarmAt"));
        assertEquals("file:///so", prefs.getString("alarmSound", null));
    }

    @Test
    public void scheduleRejectsWithoutTimeAndWithoutExactAlarms() throws Exception {
        MainActivity activity = Page.start();
        JSONObject noTime = Page.call(activity, "scheduleAlarm", "{}");
        assertEquals("Falta l'hora", noTime.getJSONObject("error").getString("message"));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject noExact = Page.call(activity, "scheduleAlarm", "{\"at\":1700000000000}");
        assertEquals("NO_EXACT_ALARM", noExact.getJSONObject("error").getString("message"));
        assertEquals(1700000000000L, prefs.getLong("alarmAt", 0));
        assertEquals("", prefs.getString("alarmSound", null));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void alarmStatusReportsThePermissionsAndTheirScreensOpen() throws Exception {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = Page.start();
        JSONObject status = Page.call(activity, "alarmStatus", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("notifications"));
        assertTrue(status.has("fullScreen"));
        assertTrue(status.getBoolean("exact"));

        Page.call(activity, "openAlarmPermission", "{}");
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:com.mellania.gymtracker", exact.getDataString());
        Page.call(activity, "openFullScreenPermission", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void creatineTakenIsHandedToThePageOnce() throws Exception {
        MainActivity activity = Page.start();
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_STOP));
        long taken = prefs.getLong("creatineTakenAt", 0);
        assertTrue(taken > 0);
        assertEquals(taken, Page.call(activity, "consumeCreatineTaken", "{}").getJSONObject("data").getLong("at"));
        assertFalse(Page.call(activity, "consumeCreatineTaken", "{}").getJSONObject("data").has("at"));
    }
}
