/*
 * Covers MascotWidget from both ends. The page's updateWidget call stores streak and text fields
 * in the plugin preferences and a mascot PNG under the files directory, and the widget's onUpdate
 * turns those preferences into RemoteViews. draw inflates those views at a chosen SizeF so the
 * layout for that size can be read like ordinary views. save writes the preference keys directly,
 * without going through the page.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The mascot widget. */
@RunWith(RobolectricTestRunner.class)
public class MascotWidgetTest {

    /**
     * Sizes in dp passed to RemoteViews.apply; each one selects a different layout.
     */
    private static final SizeF SMALL = new SizeF(110f, 40f), MEDIUM = new SizeF(110f, 110f), WIDE = new SizeF(220f, 100f);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateWidgetSavesTheMascotAndRedrawsThePlacedWidgetWhichOpensTheApp() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget registers a placed widget with this layout, so later updates to it can be
        // read back with getViewFor.
        int id = shadowOf(manager).createWidget(MascotWidget.class, R.layout.widget_mascot);
        MainActivity activity = Page.start();
        // The mascot is sent as a data URL holding a blank 1500 by 500 PNG.
        JSONObject reply = Page.call(activity, "updateWidget", new JSONObject().put("png", "data:image/png;base64," + png(1500, 500))
            .put("streak", "12").put("line", "Press banca").put("value", "80 kg").put("pr", true).toString());
        assertTrue(reply.getBoolean("success"));

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("12", text(widget, R.id.widget_num));
        // Here the line joins the points word, the value and a PR marker because pr is true; the
        // exercise name is not shown at this size.
        assertEquals("punts · 80 kg · PR", text(widget, R.id.widget_line));
        Bitmap mascot = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_image)).getDrawable()).getBitmap();
        // The 1500 by 500 image comes back as 360 by 120, scaled down with its 3:1 ratio kept.
        assertEquals(360, mascot.getWidth());
        assertEquals(120, mascot.getHeight());
        widget.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachSizeShowsItsOwnLayout() {
        // Passing true for the streakOne flag selects the singular points word, which is checked
        // in all three sizes below.
        save("7", true, "swim", "Piscina", "2 km", false);
        assertEquals("punt · 2 km", text(draw(SMALL), R.id.widget_line));
        View medium = draw(MEDIUM);
        assertEquals("Aquest mes", text(medium, R.id.widget_line));
        assertEquals("punt", text(medium, R.id.widget_pts));
        // The PR marker is hidden when pr is false.
        assertEquals(View.GONE, medium.findViewById(R.id.widget_pr).getVisibility());
        View wide = draw(WIDE);
        assertEquals("Ratxa · punt", text(wide, R.id.widget_label));

        // An empty streak shows 0 and a prompt to open the app; the value stays empty and the PR
        // marker hidden even though pr is true.
        save("", false, "lift", "Press", "80 kg", true);
        View empty = draw(MEDIUM);
        assertEquals("0", text(empty, R.id.widget_num));
        assertEquals("Obre l'app per veure la mascota", text(empty, R.id.widget_line));
        assertEquals("", text(empty, R.id.widget_value));
        assertEquals(View.GONE, empty.findViewById(R.id.widget_pr).getVisibility());
    }

    @Test
    public void aBadImageIsRejectedAndTheSavedDataStays() throws Exception {
        save("3", false, "lift", "", "", false);
        MainActivity activity = Page.start();
        // The png field is not Base64, so decoding fails; the reply is an error, and neither the
        // streak sent in the same call nor any file is written.
        JSONObject reply = Page.call(activity, "updateWidget", "{\"png\":\"@@not base64@@\",\"streak\":\"99\"}");
        assertEquals("No s'ha pogut desar la imatge", reply.getJSONObject("error").getString("message"));
        assertEquals("3", Page.prefs().getString("widgetStreak", null));
        assertFalse(new File(app.getFilesDir(), "mascot_widget.png").exists());
    }

    private void save(String streak, boolean one, String kind, String line, String value, boolean pr) {
        Page.prefs().edit().putString("widgetStreak", streak)
            .putBoolean("widgetStreakOne", one).putString("widgetKind", kind).putString("widgetLine", line)
            .putString("widgetValue", value).putBoolean("widgetPr", pr).apply();
    }

    /** Calls onUpdate as Android does, then lays out what the launcher would show at that size. */
    private View draw(SizeF size) {
        RemoteViews[] drawn = new RemoteViews[1];
        // A subclass built with a null service captures the RemoteViews that onUpdate passes,
        // instead of sending them to a launcher.
        AppWidgetManager manager = new AppWidgetManager(app, null) {
            @Override public void updateAppWidget(int id, RemoteViews views) { drawn[0] = views; }
        };
        new MascotWidget().onUpdate(app, manager, new int[] {1});
        // Given a size, apply picks the matching layout when the RemoteViews hold one per size,
        // and inflates it into a throwaway parent.
        return drawn[0].apply(app, new FrameLayout(app), (RemoteViews.InteractionHandler) null, size);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static String png(int width, int height) {
        // A real PNG of the given size is built so that the decode and downscale paths get genuine
        // image data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
