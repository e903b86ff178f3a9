/*
 * Exercises the alarm chain: AlarmReceiver handling the daily alarm, a snooze, and the
 * notification's stop and snooze actions, then AlarmService ringing in the foreground. The pieces
 * pass state to each other through the preference keys alarmAt, alarmSound and creatineTakenAt.
 * The tests read Robolectric shadows of AlarmManager, the application, MediaPlayer, Vibrator and
 * PowerManager to see what was scheduled, started, played or held.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** The alarm broadcast, the ringing service, the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Page.prefs();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theAlarmRingsSchedulesTomorrowStartsTheServiceAndOpensTheScreen() {
        // The alarm time is set one hour in the past, as if it had just fired; the receiver is
        // expected to move it forward by exactly INTERVAL_DAY, which stores at + 86 400 000 ms.
        long at = System.currentTimeMillis() - 3_600_000L;
        prefs.edit().putLong("alarmAt", at).apply();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        assertEquals(at + AlarmManager.INTERVAL_DAY, prefs.getLong("alarmAt", 0));
        // The reschedule goes through an alarm clock, so the scheduled alarm carries
        // AlarmClockInfo with the new trigger time.
        assertEquals(at + AlarmManager.INTERVAL_DAY,
            shadowOf(alarms).getNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
        // One ring both starts the sound service and opens the full-screen alarm screen.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A snooze rings without moving the daily alarm.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("snooze", true));
        assertEquals(at + AlarmManager.INTERVAL_DAY, prefs.getLong("alarmAt", 0));
        // getNextScheduledAlarm already took the daily alarm off the shadow's list above, so null
        // here means the snooze ring queued no new alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopMarksTakenAndSnoozeRingsAgainInTenMinutes() {
        // The stop intent carries only the action, with no component, so the receiver tells the
        // cases apart by action.
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_STOP));
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs.getLong("creatineTakenAt", 0) > 0);

        // Clearing the key lets the next checks show that a snooze records no dose.
        prefs.edit().remove("creatineTakenAt").apply();
        long before = System.currentTimeMillis();
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_SNOOZE));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.contains("creatineTakenAt"));
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger time is bracketed between before + 600 000 ms and now + 600 000 ms, that is
        // ten minutes after the call, because the exact clock reading inside the receiver is
        // unknown.
        assertTrue(snooze.getTriggerAtMs() >= before + 600_000L && snooze.getTriggerAtMs() <= System.currentTimeMillis() + 600_000L);
        // The snooze PendingIntent has its own request code, and its intent carries snooze=true,
        // so the next ring takes the path that does not reschedule, as shown in the first test.
        assertEquals(4243, shadowOf(snooze.operation).getRequestCode());
        assertTrue(shadowOf(snooze.operation).getSavedIntent().getBooleanExtra("snooze", false));
    }

    @Test
    public void theServiceRingsInTheForegroundUntilItStopsItselfAfterTenMinutes() {
        // A channel under an older id is created first so the test can check that the service
        // deletes it.
        notifications.createNotificationChannel(
            new NotificationChannel("creatina_alarma_v2", "old", NotificationManager.IMPORTANCE_HIGH));
        Uri sound = Uri.parse("file:///data/so_1");
        prefs.edit().putString("alarmSound", sound.toString()).apply();
        // Media info is registered for the sound's data source so the shadow player can prepare
        // it; its duration is 3 600 000 ms, so playback is still running when it is checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the MediaPlayer the service builds, because the service
        // does not expose it.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);

        // startCommand(0, 1) delivers flags 0 and start id 1.
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        AlarmService service = controller.get();

        assertEquals(AlarmReceiver.NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(AlarmReceiver.CHANNEL, n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals(2, n.actions.length);
        // The alarm channel itself has no sound; the tone comes from the MediaPlayer, not from the
        // notification.
        assertNull(notifications.getNotificationChannel(AlarmReceiver.CHANNEL).getSound());
        assertNull(notifications.getNotificationChannel("creatina_alarma_v2"));

        // The player must use the uri stored under alarmSound and loop it.
        assertEquals(sound, shadowOf(player[0]).getSourceUri());
        assertTrue(player[0].isLooping() && player[0].isPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Ten minutes of main-looper time reach the service's self-stop timeout; destroy must then
        // release the wake lock and cancel the vibration.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
