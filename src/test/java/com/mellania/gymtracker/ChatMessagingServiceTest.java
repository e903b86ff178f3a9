/*
 * Feeds ChatMessagingService a token callback and data-only messages built with
 * RemoteMessage.Builder, then inspects the notifications posted through the shadow
 * NotificationManager. Chat notifications are looked up by channel and by the sender uid's
 * hashCode as the notification id, so messages from one sender share one slot. The page side is
 * reached through Page.call, which posts GymNative bridge messages to a started MainActivity.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** What FCM hands to ChatMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void aNewTokenIsSavedAndGetPushTokenRejectsWithoutFirebase() throws Exception {
        // onNewToken stores the token in the plugin preferences under fcmToken.
        Robolectric.setupService(ChatMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", Page.prefs().getString("fcmToken", null));
        // Firebase is not set up in this test environment, so getPushToken answers with an error
        // instead of a token.
        JSONObject reply = Page.call(Page.start(), "getPushToken", "{}");
        assertEquals("Firebase Messaging no està disponible", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void aChatMessageNotifiesAndOpensThatChatUnlessItIsOpenInFront() throws Exception {
        MainActivity activity = Page.start();
        // Marking u1 as the active chat makes the first message below stay silent.
        Page.call(activity, "setActiveChat", "{\"uid\":\"u1\"}");
        // None of these three posts a notification: the first sender's chat is the active one, the
        // second message has no sender, and the third is not of type chat.
        receive("type", "chat", "sender", "u1", "name", "Anna", "text", "hola");
        receive("type", "chat", "text", "no sender");
        receive("type", "like", "sender", "u2");
        assertTrue(notifications.getAllNotifications().isEmpty());

        receive("type", "chat", "sender", "u2", "name", "Bru", "text", "ei");
        // The id is String.hashCode of the sender uid, so a later message from the same sender
        // replaces this notification.
        Notification n = notifications.getNotification(ChatMessagingService.CHANNEL, "u2".hashCode());
        assertEquals(ChatMessagingService.CHANNEL, n.getChannelId());
        assertEquals("Bru", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ei", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent reopens MainActivity with the sender uid in EXTRA_OPEN_CHAT, which
        // MainActivityTest shows reaching the page through consumeOpenChat.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u2", open.getStringExtra(MainActivity.EXTRA_OPEN_CHAT));

        // A sticker message with no name or text falls back to a fixed title and a fixed sticker
        // line.
        receive("type", "chat", "sender", "u3", "sticker", "1");
        Notification sticker = notifications.getNotification(ChatMessagingService.CHANNEL, "u3".hashCode());
        assertEquals("prspotter", sticker.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("T'ha enviat un sticker", sticker.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNoticeWithATitleNotifiesAndOpensTheApp() {
        // A notice without a title is dropped.
        receive("type", "notice", "body", "sense títol");
        assertTrue(notifications.getAllNotifications().isEmpty());
        receive("type", "notice", "title", "Nou rànquing", "body", "Ja és aquí");
        Notification n = notifications.getAllNotifications().get(0);
        // Notices use their own channel, separate from chat.
        assertEquals(ChatMessagingService.NOTICE_CHANNEL, n.getChannelId());
        assertEquals("Nou rànquing", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    /** Hands a data message to the started service as FCM does. */
    private static void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm");
        // data holds alternating keys and values; an odd length makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Each call sets up a new service instance, so only what the service stores outside itself
        // carries over between messages.
        Robolectric.setupService(ChatMessagingService.class).onMessageReceived(message.build());
    }
}
