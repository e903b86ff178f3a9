package com.mellania.gymtracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Funcions natives que necessita l'app:
 *  - Triar el so de l'alarma (tons del sistema o un arxiu propi).
 *  - Programar l'alarma exacta de la creatina com un despertador (AlarmClock).
 *  - Actualitzar el widget i gestionar els avisos de xat.
 */
@CapacitorPlugin(name = "GymNative",
    permissions = {
        @Permission(alias = "audio", strings = { Manifest.permission.READ_MEDIA_AUDIO }),
        @Permission(alias = "audioLegacy", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class GymNativePlugin extends Plugin {

    // Every native class uses this one preferences file for labels, alarm data, widget data and the
    // open chat. Renaming it would leave the data already stored behind.
    static final String PREFS = "gym_native";
    // scheduleAlarm and cancelAlarm both build the PendingIntent through alarmIntent with this
    // code. If it changed, an alarm already scheduled under the old code could no longer be
    // cancelled.
    static final int ALARM_REQUEST = 4242;

    // So triat pendent mentre esperem que l'usuari conceda l'accés als àudios.
    private Uri pendingSound;
    // Only one pick can wait for the permission at a time. A second pick before the callback
    // overwrites both fields.
    private String pendingTitle;

    @PluginMethod
    public void pickSound(PluginCall call) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
            Labels.get(getContext(), "pickTitle", "To de l'alarma de la creatina"));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        String current = call.getString("current");
        if (current != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        startActivityForResult(call, intent, "onSoundPicked");
    }

    @ActivityCallback
    private void onSoundPicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent data = result.getData();
        Uri picked = data != null
            ? data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            : null;
        if (picked == null) { // l'usuari ha tancat sense triar res
            ret.put("cancelled", true);
            call.resolve(ret);
            return;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), picked);
        String title = ringtone != null ? ringtone.getTitle(getContext())
            : Labels.get(getContext(), "customTone", "To personalitzat");

        // Els tons del sistema (content://media/internal/…) es fan servir directament; la resta es copien.
        boolean systemTone = "media".equals(picked.getAuthority())
            && picked.toString().contains("/internal/");
        // Only internal media tones are kept as picked. Anything else must be copied, and null
        // means the copy failed.
        Uri saved = systemTone ? picked : copyToPrivate(picked);

        // Si la còpia falla sense accés als àudios, el demanem i reintentem en concedir-lo.
        if (saved == null && getPermissionState(audioAlias()) != PermissionState.GRANTED) {
            // The pick is kept in fields because the permission callback receives only the call.
            pendingSound = picked;
            pendingTitle = title;
            requestPermissionForAlias(audioAlias(), call, "onAudioPermission");
            return;
        }
        if (saved == null) { // no s'ha pogut copiar l'arxiu
            ret.put("needsFile", true);
            ret.put("title", title);
            call.resolve(ret);
            return;
        }
        saveSound(saved);
        ret.put("uri", saved.toString());
        ret.put("title", title);
        call.resolve(ret);
    }

    // Android 13 té un permís propi per als àudios; abans calia el d'emmagatzematge.
    private static String audioAlias() {
        return Build.VERSION.SDK_INT >= 33 ? "audio" : "audioLegacy";
    }

    @PermissionCallback
    private void onAudioPermission(PluginCall call) {
        JSObject ret = new JSObject();
        Uri picked = pendingSound;
        String title = pendingTitle;
        // The fields are cleared before copying so that a later callback cannot reuse this pick.
        pendingSound = null;
        pendingTitle = null;
        // A denied permission and a missing pending pick both end as needsFile, never as a
        // rejection.
        Uri saved = picked != null && getPermissionState(audioAlias()) == PermissionState.GRANTED
            ? copyToPrivate(picked) : null;
        if (saved == null) {
            ret.put("needsFile", true);
            ret.put("title", title);
            call.resolve(ret);
            return;
        }
        saveSound(saved);
        ret.put("uri", saved.toString());
        ret.put("title", title);
        call.resolve(ret);
    }

    @PluginMethod
    public void pickSoundFile(PluginCall call) {
        // Selector de sistema filtrat als àudios, obert a la carpeta de Ringtones.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3ARingtones"));
        startActivityForResult(call, intent, "onSoundFilePicked");
    }

    @ActivityCallback
    private void onSoundFilePicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent data = result.getData();
        Uri picked = data != null ? data.getData() : null;
        if (picked == null) { // tancat sense triar res
            ret.put("cancelled", true);
            call.resolve(ret);
            return;
        }
        Uri saved = copyToPrivate(picked);
        if (saved == null) {
            // Unlike pickSound, a failed copy here rejects the call instead of returning
            // needsFile.
            call.reject("No s'ha pogut llegir l'arxiu");
            return;
        }
        String title = Labels.get(getContext(), "ownFile", "Arxiu propi");
        try (Cursor c = getContext().getContentResolver()
                .query(picked, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                // This strips only the last extension: "my.tone.mp3" gives "my.tone", a name
                // without a dot stays as it is, and ".mp3" gives an empty title.
                if (name != null) title = name.replaceAll("\\.[^.]+$", "");
            }
        } catch (Exception ignored) {}
        saveSound(saved);
        ret.put("uri", saved.toString());
        ret.put("title", title);
        call.resolve(ret);
    }

    private void saveSound(Uri sound) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("alarmSound", sound.toString()).apply();
    }

    /** Còpia l'arxiu triat a l'emmagatzematge privat i esborra els anteriors. Fins a 30 MB. */
    private Uri copyToPrivate(Uri source) {
        Context ctx = getContext();
        File dir = new File(ctx.getFilesDir(), "alarm");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // Every copy gets a new timestamped name, so the stored URI changes each time a file is
        // chosen.
        File out = new File(dir, "so_" + System.currentTimeMillis());
        try (InputStream is = ctx.getContentResolver().openInputStream(source);
             FileOutputStream os = new FileOutputStream(out)) {
            if (is == null) return null;
            byte[] buffer = new byte[64 * 1024];
            long total = 0L;
            int read;
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                total += read;
                // The limit is 30 × 1024 × 1024 = 31,457,280 bytes. It is checked after the write,
                // and the exception sends the partial file to the catch below.
                if (total > 30L * 1024 * 1024) throw new IOException("massa gran");
            }
        } catch (Exception e) {
            // This deletes the partial or oversized file. Callers treat null as "could not copy".
            out.delete();
            return null;
        }
        // Older sounds are deleted only after a successful copy, so a failed copy keeps the
        // previous file.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) if (!f.equals(out)) f.delete();
        }
        return Uri.fromFile(out);
    }

    @PluginMethod
    public void scheduleAlarm(PluginCall call) {
        // This is a wall-clock time in epoch milliseconds, as AlarmClockInfo expects.
        Long at = call.getLong("at");
        if (at == null) {
            call.reject("Falta l'hora");
            return;
        }
        Context ctx = getContext();
        // This is stored before the exact-alarm check, so a NO_EXACT_ALARM rejection still leaves
        // alarmAt and the sound saved. A missing sound overwrites alarmSound with "".
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("alarmSound", call.getString("sound", ""))
            .putLong("alarmAt", at)
            .apply();

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Sense permís d'alarmes exactes no es pot programar l'alarma.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            call.reject("NO_EXACT_ALARM");
            return;
        }
        // En tocar l'alarma des del sistema s'obre l'app.
        PendingIntent show = PendingIntent.getActivity(ctx, 1,
            new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // setAlarmClock with an equal PendingIntent replaces the previously scheduled alarm
        // instead of adding a second one.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), alarmIntent(ctx));
        call.resolve();
    }

    @PluginMethod
    public void cancelAlarm(PluginCall call) {
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches the same component and request code. The chosen sound stays stored,
        // and only alarmAt is removed.
        am.cancel(alarmIntent(ctx));
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("alarmAt").apply();
        call.resolve();
    }

    @PluginMethod
    public void openAlarmPermission(PluginCall call) {
        // Below API 31 no permission is needed, and the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    /**
     * Entrega a la web l'instant desat en què s'ha marcat la creatina com a presa,
     * i l'esborra perquè només es reculli una vegada.
     */
    @PluginMethod
    public void consumeCreatineTaken(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long at = p.getLong("creatineTakenAt", 0L);
        // A value of 0 means nothing is pending, so the key is removed only when a time was
        // stored.
        if (at > 0) p.edit().remove("creatineTakenAt").apply();
        JSObject ret = new JSObject();
        if (at > 0) ret.put("at", at);
        call.resolve(ret);
    }

    /**
     * Rep les etiquetes ja traduïdes per la web i les desa per als textos que es
     * mostren des del codi natiu.
     */
    @PluginMethod
    public void setLabels(PluginCall call) {
        JSObject labels = call.getObject("labels");
        if (labels != null) {
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("labels", labels.toString()).apply();
        }
        call.resolve();
    }

    /**
     * Estat dels tres permisos que necessita l'alarma: notificacions, pantalla completa
     * i alarmes exactes.
     */
    @PluginMethod
    public void alarmStatus(PluginCall call) {
        Context ctx = getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        JSObject ret = new JSObject();
        ret.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        boolean fullScreen = true;
        // Below API 34 no permission is needed, so the result is reported as granted.
        if (Build.VERSION.SDK_INT >= 34) fullScreen = nm.canUseFullScreenIntent();
        ret.put("fullScreen", fullScreen);
        boolean exact = true;
        if (Build.VERSION.SDK_INT >= 31) exact = am.canScheduleExactAlarms();
        ret.put("exact", exact);
        call.resolve(ret);
    }

    /** Obre la configuració de pantalla completa. A les versions noves necessita permís,
     *  a les antigues s'obre la configuració de notificacions. */
    @PluginMethod
    public void openFullScreenPermission(PluginCall call) {
        Context ctx = getContext();
        Intent intent;
        if (Build.VERSION.SDK_INT >= 34) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + ctx.getPackageName()));
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        }
        // NEW_TASK is set because the context is not guaranteed to be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        }
        catch (Exception e) {
            // Si l'entrada concreta no es pot obrir, s'obre la fitxa general de l'app.
            Intent app = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName()));
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(app);
        }
        call.resolve();
    }

    /**
     * Obre Google Play a la fitxa d'un paquet perquè l'usuari l'instal·li ell mateix.
     * Només porta a la botiga: no descarrega ni instal·la res.
     * Si Google Play no es pot obrir, es cau a la web.
     */
    @PluginMethod
    public void openPlayStore(PluginCall call) {
        String pkg = call.getString("package");
        if (pkg == null) {
            call.reject("Falta el paquet");
            return;
        }
        Context ctx = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
            .setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(web);
        }
        call.resolve();
    }

    static PendingIntent alarmIntent(Context ctx) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        // This PendingIntent carries no extras. UPDATE_CURRENT reuses the existing one, so
        // schedule and cancel refer to the same alarm.
        return PendingIntent.getBroadcast(ctx, ALARM_REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Actualitza el widget de la mascota a la pantalla d'inici i en desa les dades
     * perquè Android el pugui tornar a pintar sol.
     */
    @PluginMethod
    public void updateWidget(PluginCall call) {
        Context ctx = getContext();

        // La imatge arriba ja renderitzada (data URL o base64) i es desa com a fitxer per al widget.
        String png = call.getString("png");
        if (png != null) {
            try {
                // This drops the data URL header: "data:image/png;base64,AAAA" becomes "AAAA".
                // Plain base64 has no "data:" prefix and passes through unchanged.
                if (png.startsWith("data:")) png = png.substring(png.indexOf(',') + 1);
                byte[] data = Base64.decode(png, Base64.DEFAULT);
                try (FileOutputStream os = new FileOutputStream(new File(ctx.getFilesDir(), "mascot_widget.png"))) {
                    os.write(data);
                }
            } catch (Exception e) {
                // This returns before the preferences are edited, so a bad image leaves the widget
                // text unchanged too.
                call.reject("No s'ha pogut desar la imatge", e);
                return;
            }
        }

        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();

        ed.putString("widgetStreak", call.getString("streak", ""));
        // Boolean.TRUE.equals turns a null value into false.
        ed.putBoolean("widgetStreakOne", Boolean.TRUE.equals(call.getBoolean("one", false)));
        ed.putString("widgetKind", call.getString("kind", "lift"));
        ed.putString("widgetLine", call.getString("line", ""));
        ed.putString("widgetValue", call.getString("value", ""));
        ed.putBoolean("widgetPr", Boolean.TRUE.equals(call.getBoolean("pr", false)));
        // Es retiren també els antics widgetTitle/widgetSubtitle.
        ed.remove("widgetTitle").remove("widgetSubtitle");
        ed.apply();

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(
            new ComponentName(ctx, MascotWidget.class));
        // When no widget is placed, ids is empty and nothing is drawn.
        for (int id : ids) MascotWidget.render(ctx, mgr, id);
        call.resolve();
    }

    /** Token de FCM d'aquest dispositiu. */
    @PluginMethod
    public void getPushToken(PluginCall call) {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // isSuccessful is checked first because getResult throws on a failed task.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        call.reject("No s'ha pogut obtenir el token", task.getException());
                        return;
                    }
                    JSObject ret = new JSObject();
                    ret.put("token", task.getResult());
                    call.resolve(ret);
                });
        } catch (Exception e) {
            call.reject("Firebase Messaging no està disponible", e);
        }
    }

    /** Marca quin xat és el que l'usuari està mirant ara mateix (o "" en sortir-ne). */
    @PluginMethod
    public void setActiveChat(PluginCall call) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("activeChat", call.getString("uid", "")).apply();
        call.resolve();
    }

    /** Recull el xat obert des d'una notificació i l'esborra perquè només es reculli una
     *  vegada. És el mateix patró que al creatineTakenAt. */
    @PluginMethod
    public void consumeOpenChat(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = p.getString(MainActivity.EXTRA_OPEN_CHAT, "");
        // An empty string means no chat is pending.
        if (!uid.isEmpty()) p.edit().remove(MainActivity.EXTRA_OPEN_CHAT).apply();
        JSObject ret = new JSObject();
        if (!uid.isEmpty()) ret.put("uid", uid);
        call.resolve(ret);
    }

    /** Si l'activitat ja era oberta, avisa la web perquè reculli el xat desat. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent != null && intent.hasExtra(MainActivity.EXTRA_OPEN_CHAT)) {
            // The last argument keeps the event until a listener is registered, so it is not lost
            // if the web has not subscribed yet.
            notifyListeners("openChat", new JSObject(), true);
        }
    }
}
