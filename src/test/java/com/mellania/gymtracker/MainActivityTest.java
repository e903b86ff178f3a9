package com.mellania.gymtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBridgeAndGymNativeAnswersThePage() throws Exception {
        MainActivity activity = Page.start();
        assertNotNull(activity.getBridge().getPlugin("GymNative"));
        JSONObject reply = Page.call(activity, "consumeCreatineTaken", "{}");
        assertTrue(reply.getBoolean("success"));
    }
}
