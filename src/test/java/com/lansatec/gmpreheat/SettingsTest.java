/*
 * Checks the range checks that SettingsActivity runs on three number preferences, the car picker,
 * and the two receivers that open the app or start the service. The range checks run when a
 * preference changes, so a bad value written by the test is replaced at once and a toast names the
 * limit.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {
    @Test
    public void outOfRangeValuesResetWithAToastAndCarSetReachesMainScreen() {
        GMRCMainActivity main = startMain();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0", s.findPreference("eversion").getSummary());

        // Example: sstop_time 3 is below 5 and is reset to 15; in the same way, reconnect_time 0
        // becomes 60 and disconnect_time 0 becomes 10.
        prefs.edit().putString("sstop_time", "3").commit();
        assertEquals("15", prefs.getString("sstop_time", ""));
        assertEquals("BT search max time must be from 5 to 60 sec!", toast());
        prefs.edit().putString("reconnect_time", "0").commit();
        assertEquals("60", prefs.getString("reconnect_time", ""));
        assertEquals("Reconnect time must be at least 1 sec!", toast());
        prefs.edit().putString("disconnect_time", "0").commit();
        assertEquals("10", prefs.getString("disconnect_time", ""));
        assertEquals("Disconnect time must be at least 1 min!", toast());
        // Values inside the ranges are kept, including 60, the top of the sstop_time range, and 1,
        // the least disconnect time.
        prefs.edit().putString("sstop_time", "60").putString("reconnect_time", "5").putString("disconnect_time", "1").commit();
        assertEquals("60", prefs.getString("sstop_time", ""));
        assertEquals("5", prefs.getString("reconnect_time", ""));
        assertEquals("1", prefs.getString("disconnect_time", ""));

        TestButton car = (TestButton) s.findPreference("selected_car");
        car.getView(null, new LinearLayout(s)).performClick();
        // Item 2 of the list is stored as car 3, so the preference holds the position plus one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The list closes itself with a post on its window's decor view, which Robolectric leaves pending.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(1);
        assertEquals("3", prefs.getString("selected_car", ""));
        assertEquals(3, app.selectedCar);
    }

    @Test
    public void bootOpensAppOnlyWhenStartBootIsSet() {
        // Without start_boot, a boot broadcast opens nothing; launchedMain also clears any earlier
        // launches from its queue.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        assertFalse(launchedMain());
        prefs.edit().putBoolean("start_boot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        assertTrue(launchedMain());
    }

    @Test
    public void restartReceiverStartsTheService() {
        // Called directly with an empty intent, which shows the receiver needs no action set to
        // start GMRCService.
        new RestartReceiver().onReceive(app, new Intent());
        assertEquals(GMRCService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
