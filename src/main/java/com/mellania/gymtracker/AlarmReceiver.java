package com.mellania.gymtracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/**
 * Receiver de l'alarma de creatina.
 * <p>
 * El disparador de l'alarma arrenca l'AlarmService i llança l'AlarmActivity a pantalla completa
 * (sobre la lock-screen). També gestiona les accions de la notificació:
 *   • "Ja me l'he presa" (Stop) → atura l'alarma i {@link #markTaken} escriu {@code creatineTakenAt}.
 *   • "Posposar 10 min" (Snooze) → atura l'alarma i la reprograma d'aquí a 10 minuts.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /** Identificador del canal de la notificació. */
    static final String CHANNEL = "creatina_alarma_v3";

    /** Identificador únic de la notificació de l'alarma. */
    static final int NOTIF_ID = 777;

    /** Acció de la notificació: l'usuari ha confirmat que s'ha pres la creatina. */
    static final String ACTION_STOP = "com.mellania.gymtracker.ALARM_STOP";

    /** Acció de la notificació: l'usuari ha demanat posposar l'alarma 10 min. */
    static final String ACTION_SNOOZE = "com.mellania.gymtracker.ALARM_SNOOZE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        // Botons de la notificació: aturen el so i apliquen la decisió.
        if (ACTION_STOP.equals(action)) {
            AlarmService.stop(ctx);
            markTaken(ctx);
            return;
        }
        if (ACTION_SNOOZE.equals(action)) {
            AlarmService.stop(ctx);
            snooze(ctx);
            return;
        }

        // Disparador de l'alarma: engega el so + pantalla completa.
        SharedPreferences p = ctx.getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE);
        // 0 means no daily alarm is stored, so nothing is rescheduled.
        long at = p.getLong("alarmAt", 0);

        // Reprogramar la repetició de demà (l'alarma és diària). Els posposaments no l'avancen.
        if (at > 0 && !intent.getBooleanExtra("snooze", false)) {
            long next = at;
            while (next <= System.currentTimeMillis()) next += AlarmManager.INTERVAL_DAY;
            // Saved before scheduling, so the stored time is already advanced even if
            // setAlarmClock throws.
            p.edit().putLong("alarmAt", next).apply();
            try {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                PendingIntent show = PendingIntent.getActivity(ctx, 1,
                        new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(next, show), GymNativePlugin.alarmIntent(ctx));
            } catch (SecurityException ignored) {
            }
        }

        // The sound starts before the activity is launched, so it still plays if the launch below
        // fails.
        AlarmService.start(ctx);
        try {
            Intent full = new Intent(ctx, AlarmActivity.class);
            full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            ctx.startActivity(full);
        } catch (Exception ignored) {
        }
    }

    /** Font de so de l'alarma (la que triï l'usuari, o l'alarma per defecte, o el to de trucada). */
    static Uri soundUri(String uri) {
        Uri u = (uri == null || uri.isEmpty()) ? null : Uri.parse(uri);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        return u;
    }

    /**
     * Crea el canal d'alarma EN SILENCI — el so el posa {@code AlarmService} — i esborra
     * els canals d'alarma d'altres versions. Retorna l'ID del canal.
     */
    static String ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Retirar canals d'alarma antics si existeixen
        for (NotificationChannel c : nm.getNotificationChannels()) {
            String cid = c.getId();
            if (cid.startsWith("creatina_alarma") && !cid.equals(CHANNEL)) {
                nm.deleteNotificationChannel(cid);
            }
        }

        // Created only when absent, which keeps any changes the user made to the channel.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, Labels.get(ctx, "chName", "Alarma de creatina"), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(Labels.get(ctx, "chDesc", "Alarma a pantalla completa per recordar la creatina"));
            ch.setSound(null, null); // en silenci: el so el porta AlarmService
            ch.enableVibration(false);
            ch.setBypassDnd(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        return CHANNEL;
    }

    /** Notificació d'alarma: bloc "Creatina!" amb les accions "Ja me l'he presa" i "Posposar". */
    static Notification buildNotification(Context ctx) {
        String channel = ensureChannel(ctx);
        Intent full = new Intent(ctx, AlarmActivity.class);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fullPi = PendingIntent.getActivity(ctx, 2, full,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(Labels.get(ctx, "notifTitle", "Creatina!"))
                .setContentText(Labels.get(ctx, "notifText", "És l'hora de prendre't la creatina"))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false)
                .setContentIntent(fullPi)
                .setFullScreenIntent(fullPi, true)
                .addAction(0, Labels.get(ctx, "notifDone", "Ja me l'he presa"), actionIntent(ctx, ACTION_STOP, 3))
                .addAction(0, Labels.get(ctx, "notifSnooze", "Posposar 10 min"), actionIntent(ctx, ACTION_SNOOZE, 4))
                .build();
    }

    /** Desa l'instant en què s'ha pres la creatina. */
    static void markTaken(Context ctx) {
        ctx.getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong("creatineTakenAt", System.currentTimeMillis())
                .apply();
    }

    /** PendingIntent d'acció (Stop/Snooze) que torna a {@code AlarmReceiver}. */
    static PendingIntent actionIntent(Context ctx, String action, int req) {
        Intent i = new Intent(ctx, AlarmReceiver.class).setAction(action);
        // Request codes 4255 and 4256 keep the two actions apart from each other and from snooze's
        // 4243.
        return PendingIntent.getBroadcast(ctx, req + 4252, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Treu la notificació d'alarma. */
    static void cancelNotification(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
    }

    /** Reprograma l'alarma d'aquí a 10 min (exacta si es pot, si no aproximada). */
    static void snooze(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // 10 × 60,000 = 600,000 ms.
        long at = System.currentTimeMillis() + 10 * 60_000;
        Intent si = new Intent(ctx, AlarmReceiver.class).putExtra("snooze", true);
        // A fixed request code with UPDATE_CURRENT makes a repeated snooze replace the pending one
        // instead of adding a second.
        PendingIntent sp = PendingIntent.getBroadcast(ctx, 4243, si,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, sp);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, sp);
        }
    }
}
