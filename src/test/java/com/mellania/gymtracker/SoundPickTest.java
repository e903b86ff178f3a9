/*
 * Tests the two ways the page picks an alarm tone: pickSound opens the system ringtone picker and
 * pickSoundFile opens the document picker. pickTone and pickFile play the page's call, catch the
 * picker intent that was started, answer it through receiveResult and return the reply that
 * reaches the page. answerPermission completes a pending audio-permission request the same way.
 * Copied tones are stored under filesDir/alarm, and each chosen uri is checked against the
 * alarmSound preference that AlarmService plays.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** The alarm tone from the system picker or from a file. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copied tones are stored in this directory; tests seed it with so_1 to see whether older
     * copies are replaced or kept.
     */
    private final File alarmDir = new File(app.getFilesDir(), "alarm");

    @Test
    public void pickSoundKeepsASystemToneCopiesOthersAndAnswersCancel() throws Exception {
        MainActivity activity = Page.start();
        // A uri from the internal media store is kept as it is, with no copy made.
        Uri system = Uri.parse("content://media/internal/audio/media/7");
        JSONObject kept = pickTone(activity, system);
        assertEquals(system.toString(), kept.getString("uri"));
        assertEquals(system.toString(), alarmSound());

        Uri other = Uri.parse("content://com.example.tones/tone/1");
        // A tone from another provider is copied: the shadow resolver serves three bytes, and the
        // file behind the returned uri must hold exactly those bytes.
        shadowOf(app.getContentResolver()).registerInputStream(other, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        String copy = pickTone(activity, other).getString("uri");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(Uri.parse(copy).getPath()).toPath()));
        assertEquals(copy, alarmSound());

        // A result with no picked uri is reported to the page as cancelled.
        assertTrue(pickTone(activity, null).getBoolean("cancelled"));
    }

    @Test
    public void aToneThatCannotBeCopiedAsksForAudioAccess() throws Exception {
        MainActivity activity = Page.start();
        Uri tone = Uri.parse("content://com.example.tones/tone/2");
        // No stream is registered for this uri, so opening it fails and the plugin asks for
        // READ_MEDIA_AUDIO instead of replying.
        pickTone(activity, tone);
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granted: the copy is tried again.
        shadowOf(app.getContentResolver()).registerInputStream(tone, new ByteArrayInputStream(new byte[] {4}));
        // The permission is also granted in the shadow, so a permission check agrees with the
        // result passed below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        JSONObject granted = answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(granted.getString("uri").startsWith("file:"));
        assertEquals(granted.getString("uri"), alarmSound());

        // Refused: the page is told to offer a file instead.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // A new uri with no stream, so the copy fails again and another permission request is
        // made.
        pickTone(activity, Uri.parse("content://com.example.tones/tone/3"));
        JSONObject refused = answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.getBoolean("needsFile"));
        assertTrue(refused.has("title"));
        // The failed pick leaves the tone chosen earlier in place.
        assertEquals(granted.getString("uri"), alarmSound());
    }

    @Test
    public void pickSoundFileCopiesTheFileAndNamesItAfterIt() throws Exception {
        MainActivity activity = Page.start();
        // This earlier copy must be deleted when a new file is picked.
        File old = new File(alarmDir, "so_1");
        alarmDir.mkdirs();
        Files.write(old.toPath(), new byte[] {9});
        Uri doc = Uri.parse("content://com.example.docs/doc/9");
        shadowOf(app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(new byte[] {5, 6}));
        // The cursor answers the display-name query; the title drops only the last extension, so
        // my.tone.mp3 becomes my.tone.
        shadowOf(app.getContentResolver()).setCursor(doc, new NameCursor("my.tone.mp3"));

        JSONObject data = pickFile(activity, doc).getJSONObject("data");
        assertEquals("my.tone", data.getString("title"));
        assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(new File(Uri.parse(data.getString("uri")).getPath()).toPath()));
        assertEquals(data.getString("uri"), alarmSound());
        assertFalse(old.exists());
    }

    @Test
    public void pickSoundFileRejectsUnreadableAndOversizedFilesAndKeepsTheLastCopy() throws Exception {
        MainActivity activity = Page.start();
        alarmDir.mkdirs();
        File old = new File(alarmDir, "so_1");
        Files.write(old.toPath(), new byte[] {9});

        // A cancelled document pick is reported as cancelled, not as an error.
        assertTrue(pickFile(activity, null).getJSONObject("data").getBoolean("cancelled"));
        // No stream is registered for this uri, so reading it fails.
        JSONObject unreadable = pickFile(activity, Uri.parse("content://com.example.docs/doc/10"));
        assertEquals("No s'ha pogut llegir l'arxiu", unreadable.getJSONObject("error").getString("message"));

        Uri big = Uri.parse("content://com.example.docs/doc/11");
        // 30 * 1024 * 1024 + 1 bytes is one byte over 30 MiB, and the file is rejected.
        shadowOf(app.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[30 * 1024 * 1024 + 1]));
        assertFalse(pickFile(activity, big).getBoolean("success"));
        // Both failures leave so_1 as the only file, so an existing copy is replaced only after a
        // successful read.
        assertArrayEquals(new String[] {"so_1"}, alarmDir.list());
    }

    private String alarmSound() {
        return Page.prefs().getString("alarmSound", null);
    }

    /** The page calls pickSound; the system picker answers with picked (null: closed without a pick). */
    private static JSONObject pickTone(MainActivity activity, Uri picked) throws Exception {
        Page.call(activity, "pickSound", "{}");
        // getNextStartedActivityForResult takes the recorded start off the shadow's list, so each
        // pick sees its own picker intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        Intent result = new Intent();
        if (picked != null) result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked);
        // Closing without a pick is sent as RESULT_OK with no picked uri, so the plugin has to
        // check the extra rather than the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        Page.idle();
        JSONObject reply = Page.lastReply(activity);
        // Replies without data, such as a pick left waiting on a permission request, give an empty
        // object.
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    private static JSONObject answerPermission(MainActivity activity, int result) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity callback is called directly with the recorded request code so the plugin
        // can match it to its pending call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        Page.idle();
        return Page.lastReply(activity).getJSONObject("data");
    }

    /** The page calls pickSoundFile; the document picker answers with picked (null: cancelled). */
    private static JSONObject pickFile(MainActivity activity, Uri picked) throws Exception {
        Page.call(activity, "pickSoundFile", "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("audio/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent,
            picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked != null ? new Intent().setData(picked) : null);
        Page.idle();
        return Page.lastReply(activity);
    }

    /** What the documents provider answers for the display name. */
    private static final class NameCursor extends BaseCursor {
        private final String name;
        NameCursor(String name) { this.name = name; }
        /**
         * moveToFirst always reports a row and getString returns the name for any column; all
         * other BaseCursor methods keep their defaults.
         */
        @Override public boolean moveToFirst() { return true; }
        @Override public String getString(int column) { return name; }
        @Override public void close() {}
    }

}
