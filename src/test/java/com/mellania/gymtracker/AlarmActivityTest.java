/*
 * Drives AlarmActivity under Robolectric through its touch, click and back paths, and checks what
 * each one leaves behind: a stop request for AlarmService, a creatineTakenAt timestamp in the
 * preferences returned by Page.prefs(), and a started MainActivity. Views are found by walking the
 * decor view tree with find, matching by drawable resource, visible text or content description
 * rather than by id. swipe builds a down, move and up gesture on the thumb. Robolectric resets the
 * application and its preferences between tests, so each test starts with no taken timestamp.
 */
package com.mellania.gymtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The alarm screen that AlarmReceiver launches. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the app writes under GymNativePlugin.PREFS, and the tests read
     * creatineTakenAt from them.
     */
    private final SharedPreferences prefs = Page.prefs();

    @Test
    public void aFullSwipeStopsMarksTakenAndOpensTheAppOnceUnlocked() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is locked before the screen starts so the test can see the activity wait
        // for an unlock before it opens MainActivity; the assertNull below depends on this.
        shadowOf(keyguard).setKeyguardLocked(true);
        AlarmActivity activity = Robolectric.setupActivity(AlarmActivity.class);

        // A 10 000 px drag is far wider than any track, so the thumb reaches the end and the
        // gesture counts as a full swipe.
        swipe(activity, 10_000f);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs.getLong("creatineTakenAt", 0) > 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Unlocking is the only step between the two checks, so the MainActivity start comes from
        // the keyguard change itself and not from any further call on the activity.
        shadowOf(keyguard).setKeyguardLocked(false);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aShortSwipeAndBackDoNothingWhileSnoozeAndCloseStopTheAlarm() {
        AlarmActivity activity = Robolectric.setupActivity(AlarmActivity.class);
        // A 40 px drag stops short of the confirm point, and back is swallowed; neither of them
        // stops the service, records a dose or finishes the screen.
        swipe(activity, 40f);
        activity.onBackPressed();
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.contains("creatineTakenAt"));
        assertFalse(activity.isFinishing());

        // The snooze control is matched by its exact label text; clicking it stops the service and
        // finishes the screen.
        find(activity.getWindow().getDecorView(), v -> v instanceof TextView && "POSPOSAR 10 MIN".contentEquals(((TextView) v).getText())).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(activity.isFinishing());

        // A new activity is needed because the first one is already finishing.
        AlarmActivity again = Robolectric.setupActivity(AlarmActivity.class);
        // The close control has no text, so it is matched by its content description; unlike a
        // swipe, it stops the alarm without writing creatineTakenAt.
        find(again.getWindow().getDecorView(), v -> "Tancar l'alarma".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.contains("creatineTakenAt"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void withTouchExplorationATapOnTheTrackConfirms() {
        AlarmActivity activity = Robolectric.setupActivity(AlarmActivity.class);
        // The track exposes its label as a content description, which is matched by prefix.
        View track = find(activity.getWindow().getDecorView(), v -> String.valueOf(v.getContentDescription()).startsWith("JA ME L'HE PRESA"));
        // Without touch exploration, a plain click on the track is ignored, so a stray tap cannot
        // confirm.
        track.performClick();
        assertFalse(prefs.contains("creatineTakenAt"));

        // With touch exploration on, a click stands in for the swipe and has the same effect; the
        // keyguard is not locked here, so MainActivity opens at once.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        track.performClick();
        assertTrue(prefs.getLong("creatineTakenAt", 0) > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Drags the thumb by dx pixels and lets it go. */
    private static void swipe(AlarmActivity activity, float dx) {
        // The thumb is the ImageView whose drawable was created from R.drawable.alarm_thumb; the
        // drawable's shadow records that resource id.
        View thumb = find(activity.getWindow().getDecorView(), v -> v instanceof ImageView
            && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.alarm_thumb);
        // All three events share one timestamp and a fixed y; only x changes, from 10 to 10 + dx.
        long t = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10f + dx, 10f, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f + dx, 10f, 0));
        // Advancing the main looper by a second lets any animation or callback posted on release
        // run before the test asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Depth-first, pre-order search: a view is tested before its children, and the first match in
     * child order wins. It returns null when nothing matches, so a caller that chains performClick
     * then fails with a NullPointerException.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
