/*
 * Runs a foreground alarm that loops a sound and a vibration pattern until it is stopped or a
 * ten-minute limit passes. The static start and stop helpers send intents to the service. Each
 * start command raises the foreground notification, starts sound only if none is playing, takes a
 * timed wake lock and resets the auto-stop timer. startSound tries a looping MediaPlayer on each
 * candidate URI, then falls back to a Ringtone. onDestroy undoes all of this and removes the
 * notification, whether the stop came from stop() or from the timer.
 */
package com.mellania.gymtracker;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;

// Servicio en primer plano: enciende el foreground con una notificación y arranca
// sonido en BUCLE + vibración, hasta que lo pares o pase el tiempo máximo.
public class AlarmService extends Service {

    /**
     * 10 * 60 * 1000 = 600000 ms; this bounds both the auto-stop delay and the wake lock timeout.
     */
    private static final long MAX_RING_MS = 10 * 60 * 1000L;

    /**
     * At most one of player or ringtone is set by startSound; both null means no sound is playing.
     */
    private MediaPlayer player;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    /**
     * Bound to the main looper so the delayed stopSelf runs on the same thread as the lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * startForegroundService obliges onStartCommand to call startForeground soon after, which it
     * does first thing.
     */
    static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, AlarmService.class));
    }

    /**
     * stopService triggers onDestroy, which also cancels the notification; cancelling here as well
     * clears it when the service was not running.
     */
    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, AlarmService.class));
        AlarmReceiver.cancelNotification(ctx);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = AlarmReceiver.buildNotification(this);
        // On API 29 and above the three-argument form declares the media-playback foreground type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(AlarmReceiver.NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(AlarmReceiver.NOTIF_ID, n);
        }
        // Guards against repeated start commands stacking players; if every source failed earlier,
        // a new start tries again.
        if (player == null && ringtone == null) startSound();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gymtracker:alarma");
            // Timeout is 600000 + 5000 = 605000 ms, so the lock outlives the auto-stop callback by
            // five seconds.
            wakeLock.acquire(MAX_RING_MS + 5000);
        }
        // Auto-apagado a los 10 min por si nadie para la alarma.
        handler.removeCallbacksAndMessages(null);
        // The removeCallbacksAndMessages just above drops any earlier timer, so each new start
        // restarts the full ten minutes.
        handler.postDelayed(this::stopSelf, MAX_RING_MS);
        // Not sticky: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    private void startSound() {
        // Uso ALARM. Candidatos: MediaPlayer en bucle → Ringtone como alternativa.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        SharedPreferences prefs = getSharedPreferences(GymNativePlugin.PREFS, MODE_PRIVATE);
        // An empty value means no custom sound was chosen, and it maps to a null URI below.
        String customSound = prefs.getString("alarmSound", "");

        // Fuentes posibles (el sonido elegido va primero cuando se configuró).
        Uri defAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Uri defRing  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Uri custom   = customSound.isEmpty() ? null : Uri.parse(customSound);
        // Order sets priority: custom sound, then default alarm, then default ringtone; null
        // entries are skipped.
        Uri[] uris = { custom, defAlarm, defRing };

        // 1) MediaPlayer en bucle.
        for (Uri u : uris) {
            if (u == null) continue;
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(attrs);
                mp.setDataSource(this, u);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                player = mp;
                break;
            } catch (Exception e) {
                // Any failure in setup or prepare releases this player and falls through to the
                // next URI.
                if (mp != null) mp.release();
                player = null; // prueba la siguiente fuente
            }
        }
        // 2) Fallback: Ringtone en bucle.
        if (player == null) {
            try {
                // The fallback only tries the default alarm URI, not the custom or ringtone ones.
                ringtone = RingtoneManager.getRingtone(this, defAlarm);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(attrs);
                    // Looping is set only on API 28 and above; on older versions the ringtone
                    // plays once.
                    if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                    ringtone.play();
                }
            } catch (Exception e) { ringtone = null; }
        }

        // Vibración a ratos, en bucle.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Pattern {0, 800, 600} with repeat index 0 means no delay, 800 ms on, 600 ms off,
            // then repeat from the start indefinitely.
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 600}, 0));
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // stop is wrapped because it can throw if the player is in an invalid state; release still
        // runs afterwards.
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} player.release(); player = null; }
        if (ringtone != null) { try { ringtone.stop(); } catch (Exception ignored) {} ringtone = null; }
        if (vibrator != null) vibrator.cancel();
        // isHeld is checked because the timed lock may already have expired, and releasing an
        // unheld lock throws.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        AlarmReceiver.cancelNotification(this);
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
