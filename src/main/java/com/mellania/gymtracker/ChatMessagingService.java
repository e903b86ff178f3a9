/*
 * Handles Firebase Cloud Messaging data messages and turns them into local notifications. It also
 * stores each new device token in shared preferences. Messages of type "notice" become general
 * notices on their own channel. Messages of type "chat" become per-sender chat notifications that
 * open that chat. The chat notification is skipped when the app is in the foreground with the same
 * sender's chat open. Each chat notification ensures its channel exists before posting, and a
 * missing notification permission is silently ignored.
 */
package com.mellania.gymtracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Recibe los mensajes push del xat (FCM, tipo "data") y muestra la notificación nativa,
// construida y lanzada desde el servicio.
public class ChatMessagingService extends FirebaseMessagingService {

    /**
     * Channel id, also used as the notify tag for chat notifications.
     */
    static final String CHANNEL = "xat";
    static final String NOTICE_CHANNEL = "avisos";

    @Override
    public void onNewToken(String token) {
        // Guarda el token del dispositivo.
        getSharedPreferences(GymNativePlugin.PREFS, MODE_PRIVATE).edit().putString("fcmToken", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        // Notices are routed before the chat type check; any other type is dropped.
        if ("notice".equals(d.get("type"))) { showNotice(d); return; }
        if (!"chat".equals(d.get("type"))) return;       // solo mensajes del xat
        String sender = d.get("sender");
        // The sender is required because it keys the pending intent, the notification id and the
        // open-chat extra.
        if (sender == null || sender.isEmpty()) return;

        // Si el xat es el que tenemos delante, no notificamos.
        SharedPreferences prefs = getSharedPreferences(GymNativePlugin.PREFS, MODE_PRIVATE);
        // Suppressed only when both conditions hold; a message from another sender while the app
        // is open still notifies.
        if (MainActivity.inForeground && sender.equals(prefs.getString("activeChat", ""))) return;

        String name = d.get("name");
        if (name == null || name.isEmpty()) name = "prspotter";
        // A sticker flag of "1" replaces the text with a localized label; otherwise a missing text
        // falls back to an empty string.
        String text = "1".equals(d.get("sticker")) ? Labels.get(this, "chatSticker","T'ha enviat un sticker") : d.get("text");
        if (text == null) text = "";

        ensureChannel(this);
        Intent open = new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_CHAT, sender)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code sender.hashCode() keeps one pending intent per sender, so
        // FLAG_UPDATE_CURRENT does not overwrite another sender's open-chat extra.
        PendingIntent pi = PendingIntent.getActivity(this, sender.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setColor(Color.parseColor("#FF48B0"))
                .setContentTitle(name)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        try {
            // Tag plus sender.hashCode() as id means a new message from the same sender replaces
            // that sender's previous notification instead of stacking.
            NotificationManagerCompat.from(this).notify(CHANNEL, sender.hashCode(), b.build());
        } catch (SecurityException e) { /* sin permiso de notificaciones */ }
    }

    // Aviso recibido por push: se muestra como notificación nativa.
    private void showNotice(Map<String, String> d) {
        String title = d.get("title");
        String body = d.get("body");
        // A notice without a title is dropped; a missing body becomes empty text.
        if (title == null || title.isEmpty()) return;
        if (body == null) body = "";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(NOTICE_CHANNEL,
                Labels.get(this,"noticeChName","Avisos del rànked"), NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel that already exists does not reset user settings, so this is repeated
        // on every notice.
        nm.createNotificationChannel(ch);
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request code 7001: all notices share one pending intent, which just opens the main
        // activity.
        PendingIntent pi = PendingIntent.getActivity(this, 7001, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setColor(Color.parseColor("#FF48B0"))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // The id is current millis modulo 100000, so it is in 0..99999. For example, 1234567
            // ms gives 34567, so successive notices usually get distinct ids and stack.
            NotificationManagerCompat.from(this).notify("avis", (int)(System.currentTimeMillis() % 100000), b.build());
        } catch (SecurityException e) { /* sin permiso de notificaciones */ }
    }

    /**
     * Shared so other code can create the chat channel; high importance with vibration lets chat
     * messages show as heads-up notifications.
     */
    static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL, Labels.get(ctx,"chatChName","Missatges del xat"),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(Labels.get(ctx,"chatChDesc","Avisos quan un amic t'escriu"));
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }
}
