/*
 * Smoke tests for startup. The launcher intent must open the main screen over a database seeded
 * with three cars. That screen must show its controls, request a permission, start GMRCService and
 * send activity pings. The schedule and settings screens must also build, and settings must define
 * every expected preference key.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void launcherStartsMainScreenWithSeededDatabase() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GMRCMainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(3, app.loadCarNames().size());
        // A one-element array, so the anonymous receiver below can increment a count that the test
        // reads afterwards; a plain local int would have to be effectively final.
        int[] pings = {0};
        // Registered before the activity is built, so pings sent during startup count too. The
        // action must match exactly, or the count stays at 0 and the last assertion fails.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pings[0]++;
            }
        }, new IntentFilter("com.lansatec.gmpreheat.broadcastmess.activityping"), Context.RECEIVER_NOT_EXPORTED);

        // Built from the launcher intent rather than a bare one, so the activity starts from the
        // same intent a home-screen launch gives.
        GMRCMainActivity a = Robolectric.buildActivity(GMRCMainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.rcbut, R.id.obmbut, R.id.opt_but, R.id.imageView11, R.id.tvEvent}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals(9901, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(a.keyVerified);
        assertEquals(GMRCService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly three pings must have arrived across this idle span, counting any sent while the
        // activity started; more or fewer fails.
        idle(21000);
        assertEquals(3, pings[0]);
    }

    @Test
    public void otherScreensOpen() {
        // These two screens are only driven through setup, so the test passes as long as building
        // them throws nothing.
        Robolectric.buildActivity(GMSchedActivity.class).setup();
        Robolectric.buildActivity(GMSchedItemActivity.class).setup();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each key is passed as the assertion message, so a failure names the preference that
        // settings no longer defines.
        for (String key : new String[]{"wifi_ip", "wifi_port", "atsp_delay", "stat_delay", "con_delay", "reconnect_time",
                "disconnect_time", "sstop_time", "gmrckey", "bt_visibility", "keep_screen", "pland", "fpmode",
                "start_boot", "always_on", "selected_car", "eversion"}) {
            assertNotNull(key, s.findPreference(key));
        }
    }
}
