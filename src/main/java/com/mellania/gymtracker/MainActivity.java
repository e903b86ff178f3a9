package com.mellania.gymtracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Cert mentre l'activitat és en primer pla. */
    static volatile boolean inForeground = false;

    /** Extra amb l'uid del xat obert des d'una notificació. */
    static final String EXTRA_OPEN_CHAT = "openChat";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The uid from the launch intent is stored before the bridge starts, so the web can
        // collect it with consumeOpenChat.
        rememberOpenChat(getIntent());
        // El plugin s'ha de registrar abans de super.onCreate().
        registerPlugin(GymNativePlugin.class);
        super.onCreate(savedInstanceState);

        // El gest “enrere” demana primer a la web; si no el gestiona, l'app passa a segon pla.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = bridge != null ? bridge.getWebView() : null;
                if (web == null) {
                    moveTaskToBack(true);
                    return;
                }
                web.evaluateJavascript(
                    "(window.__gymBack && window.__gymBack()) ? 'y' : 'n'",
                    value -> {
                        // evaluateJavascript returns the result as JSON, so 'y' arrives quoted as
                        // "\"y\"". Any other value, including a missing __gymBack, sends the app
                        // to the background.
                        if (!"\"y\"".equals(value)) moveTaskToBack(true);
                    });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The uid is stored before super.onNewIntent, which passes the intent on to the plugin's
        // handleOnNewIntent, so the uid is already saved when the web receives openChat.
        rememberOpenChat(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is volatile because it may be read outside the main thread.
        inForeground = true;
    }

    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }

    private void rememberOpenChat(Intent intent) {
        String uid = intent != null ? intent.getStringExtra(EXTRA_OPEN_CHAT) : null;
        if (uid == null || uid.isEmpty()) return;
        getSharedPreferences(GymNativePlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putString(EXTRA_OPEN_CHAT, uid).apply();
    }
}
