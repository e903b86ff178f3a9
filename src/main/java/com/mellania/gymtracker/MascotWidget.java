/*
 * Renders a home-screen widget showing the user's streak, a status line, a value, a PR badge and a
 * mascot image, all read from shared preferences and from a PNG in the app's files directory. Both
 * update and resize callbacks go through render, which decodes the mascot once and builds the
 * views for the three layouts. On API 31 and later it hands the launcher one view per size so the
 * launcher can switch between them itself. On older versions it reads the widget's current size
 * and builds only one layout. Tapping the widget opens MainActivity.
 */
package com.mellania.gymtracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Widget de la mascota con tres tamaños:
 *
 *   · SMALL  — número de ratxa y una sola línea de texto.
 *   · MEDIUM — número, línea de estado, valor, PR y puntos.
 *   · WIDE   — igual que MEDIUM, con la etiqueta de ratxa y los puntos juntos.
 */
public class MascotWidget extends AppWidgetProvider {

    /**
     * Layout selectors passed to build, which uses them to choose the layout resource and which
     * text fields to fill.
     */
    private static final int SMALL = 0, MEDIUM = 1, WIDE = 2;
    /**
     * In pixels.
     */
    private static final int MAX_IMAGE = 360; // ancho máximo del bitmap

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) render(ctx, mgr, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                          int id, Bundle newOptions) {
        // On older APIs this is what re-picks the layout after the user resizes the widget.
        render(ctx, mgr, id);
    }

    static void render(Context ctx, AppWidgetManager mgr, int id) {
        Bitmap bmp = loadMascot(ctx); // se decodifica UNA vez y se reutiliza
        RemoteViews views;
        // RemoteViews(Map<SizeF, RemoteViews>) exists from API 31. The launcher shows the entry
        // that best fits the widget's current size in dp.
        if (Build.VERSION.SDK_INT >= 31) {
            Map<SizeF, RemoteViews> map = new HashMap<>();
            map.put(new SizeF(110f, 40f), build(ctx, bmp, SMALL));
            map.put(new SizeF(110f, 110f), build(ctx, bmp, MEDIUM));
            map.put(new SizeF(220f, 100f), build(ctx, bmp, WIDE));
            views = new RemoteViews(map);
        } else {
            Bundle opt = mgr.getAppWidgetOptions(id);
            int w = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
            int h = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
            // Height is checked first: 250x90 gives SMALL, 180x110 gives MEDIUM, and 250x110 gives
            // WIDE. If the options are missing, the 110 defaults give MEDIUM.
            int layout = h < 100 ? SMALL : (w < 220 ? MEDIUM : WIDE);
            views = build(ctx, bmp, layout);
        }
        mgr.updateAppWidget(id, views);
    }

    private static RemoteViews build(Context ctx, Bitmap bmp, int layout) {
        int res = layout == SMALL ? R.layout.widget_mascot_small
                : layout == WIDE ? R.layout.widget_mascot_wide : R.layout.widget_mascot;
        RemoteViews views = new RemoteViews(ctx.getPackageName(), res);

        SharedPreferences prefs = ctx.getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE);
        // An empty streak means no data has been stored yet, and it triggers the empty state
        // below.
        String streak = prefs.getString("widgetStreak", "");
        boolean one = prefs.getBoolean("widgetStreakOne", false);
        String kind = prefs.getString("widgetKind", "lift");
        boolean swim = "swim".equals(kind);
        // Swim entries show a fixed "this month" label instead of the stored line.
        String line = swim ? Labels.get(ctx, "widgetThisMonth", "Aquest mes") : prefs.getString("widgetLine", "");
        String value = prefs.getString("widgetValue", "");
        boolean pr = prefs.getBoolean("widgetPr", false);
        String prLabel = Labels.get(ctx, "widgetPR", "PR");
        // The singular or plural form comes from a stored flag, not from the streak text.
        String pts = one ? Labels.get(ctx, "widgetPoint", "punt") : Labels.get(ctx, "widgetPoints", "punts");
        boolean empty = streak.isEmpty();
        // In the empty state the streak shows 0, the line becomes the placeholder message, the
        // value is cleared and the PR badge is hidden.
        if (empty) {
            streak = "0"; line = Labels.get(ctx, "widgetEmpty", "Obre l'app per veure la mascota");
            value = ""; pr = false;
        }

        views.setTextViewText(R.id.widget_num, streak);
        views.setTextViewText(R.id.widget_num_shadow, streak);

        if (layout == SMALL) {
            // Packs everything into one line, such as "punts · 12 kg · PR". In the empty state the
            // placeholder is shown instead.
            StringBuilder sb = new StringBuilder(pts);
            if (!value.isEmpty()) sb.append(" · ").append(value);
            if (pr) sb.append(" · ").append(prLabel);
            views.setTextViewText(R.id.widget_line, empty ? line : sb.toString());
        } else {
            views.setTextViewText(R.id.widget_line, line);
            views.setTextViewText(R.id.widget_value, value);
            views.setTextViewText(R.id.widget_pr, prLabel);
            // GONE also frees the badge's space in the layout.
            views.setViewVisibility(R.id.widget_pr, pr ? View.VISIBLE : View.GONE);
            if (layout == MEDIUM) {
                views.setTextViewText(R.id.widget_pts, pts);
            } else {
                views.setTextViewText(R.id.widget_label,
                        Labels.get(ctx, "widgetStreak", "Ratxa") + " · " + pts);
            }
        }

        // Builds text such as "5 punts, Aquest mes 3". The line and value are left out when the
        // value is empty.
        views.setContentDescription(R.id.widget_root,
                streak + " " + pts + (value.isEmpty() ? "" : ", " + line + " " + value));

        // With no decoded image, the image view keeps whatever the layout defines.
        if (bmp != null) views.setImageViewBitmap(R.id.widget_image, bmp);

        Intent open = new Intent(ctx, MainActivity.class);
        // FLAG_IMMUTABLE is required when targeting API 31 or later. FLAG_UPDATE_CURRENT reuses an
        // existing matching PendingIntent and replaces its extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);
        return views;
    }

    /** Decodifica el PNG de la mascota con submuestreo y lo reduce a MAX_IMAGE de ancho como máximo. */
    private static Bitmap loadMascot(Context ctx) {
        File f = new File(ctx.getFilesDir(), "mascot_widget.png");
        if (!f.exists()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image dimensions into bounds, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= MAX_IMAGE) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        if (bmp != null && bmp.getWidth() > MAX_IMAGE) {
            // Keeps the aspect ratio: 375x500 scales by 0.96 to 360x480.
            int h = Math.round(bmp.getHeight() * (MAX_IMAGE / (float) bmp.getWidth()));
            bmp = Bitmap.createScaledBitmap(bmp, MAX_IMAGE, h, true);
        }
        return bmp;
    }
}
