package com.mellania.gymtracker;

import android.content.Context;

import org.json.JSONObject;

/**
 * Les etiquetes ja traduïdes per la web, perquè els textos natius es mostrin en
 * l'idioma triat. En no haver-n'hi cap, queda el text per defecte.
 */
final class Labels {

    private Labels() {}

    /**
     * This returns the fallback when there are no labels, the JSON cannot be parsed, the key is
     * missing or the value is empty. It never throws.
     */
    static String get(Context ctx, String key, String fallback) {
        try {
            String raw = ctx.getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE)
                .getString("labels", null);
            if (raw == null) return fallback;
            String v = new JSONObject(raw).optString(key, "");
            return v.isEmpty() ? fallback : v;
        } catch (Exception e) {
            return fallback;
        }
    }
}
