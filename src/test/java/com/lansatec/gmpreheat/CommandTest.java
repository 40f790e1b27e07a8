/*
 * Drives command sending over the Wi-Fi adapter: the start/stop button, a start pressed before any
 * link exists, an unknown command name, the lock while settings are in front, and the car wizard.
 * Each test checks the lines that obd received. Several tests idle the main looper between steps,
 * because the app sends commands after delays posted on it.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import obdstub.WifiObdAdapter;

public class CommandTest extends AppTestBase {
    @Test
    public void startStopSendsTheSelectedCarsCommandsThenIdlesOut() throws Exception {
        GMRCMainActivity a = connectWifi();
        press(a.startStopButton);
        assertTrue(a.startStopButton.isSelected());
        waitFor(() -> obd.lines.contains("ATSH7E1"));
        // The command does not go out with the header line; it waits until the 300 ms idle below.
        assertFalse(obd.lines.contains("31 01 01"));
        idle(300);
        waitFor(() -> obd.lines.contains("31 01 01"));
        press(a.startStopButton);
        assertFalse(a.startStopButton.isSelected());
        idle(300);
        waitFor(() -> obd.lines.contains("31 01 00"));
        // Ten minutes of looper time with no further command lets the app's idle timeout close the
        // TCP session.
        idle(10 * 60 * 1000);
        assertFalse(app.tcpSession.isConnected());
    }

    @Test
    public void startWhileDisconnectedIsQueuedAndSentAfterReconnect() throws Exception {
        startAdapter(0, WifiObdAdapter.IDENTIFICATION);
        // With lastdev set to Wifi and no connect from the menu, the press comes before any link;
        // the test expects the command to be held and sent once the app connects.
        prefs.edit().putString("lastdev", "Wifi").commit();
        GMRCMainActivity a = startMain();
        press(a.startStopButton);
        waitFor(() -> obd.lines.contains("31 01 01"));
        // The header line must reach the adapter before the queued command.
        assertTrue(obd.lines.indexOf("ATSH7E1") < obd.lines.indexOf("31 01 01"));
    }

    @Test
    public void unknownCommandIsReported() {
        startMain();
        // A name that the selected car's command set lacks only produces a toast.
        app.sendCommandByName(1, "Defrost", false);
        assertEquals("Command with this name not found!", toast());
    }

    @Test
    public void settingsInFrontLocksCommandsAndSendsTestUnlock() throws Exception {
        GMRCMainActivity a = connectWifi();
        menu(a, 4);
        Intent next = shadowOf(a).getNextStartedActivity();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        // Opening settings sets commandsLocked, and a command sent while it is set is dropped
        // rather than queued.
        assertTrue(app.commandsLocked);
        obd.lines.clear();
        app.sendCommandByName(1, "Start", false);
        assertTrue(app.commandQueue.isEmpty());

        TestButton car = (TestButton) c.get().findPreference("selected_car");
        // Builds the preference row by hand; the test button is the first child of its widget
        // frame.
        View row = car.getView(null, new LinearLayout(c.get()));
        ViewGroup frame = row.findViewById(android.R.id.widget_frame);
        ((Button) frame.getChildAt(0)).performClick();
        assertEquals("Command Unlock sent!", toast());
        idle(300);
        waitFor(() -> obd.lines.contains("31 01 05"));

        // Pausing settings clears the lock once the looper runs.
        c.pause();
        idle(1);
        assertFalse(app.commandsLocked);
    }

    @Test
    public void carWizardUnlocksEachSetInTurn() throws Exception {
        GMRCMainActivity a = connectWifi();
        menu(a, 5);
        assertEquals(View.VISIBLE, a.wizardPanel.getVisibility());
        // The wizard sends its first try only after a delay, and 9 s of looper time reaches it.
        idle(9000);
        waitFor(() -> obd.lines.contains("ATSH7E1"));
        idle(300);
        waitFor(() -> obd.lines.contains("31 01 05"));
        // No moves on to the next set, again repeats the current one, and yes saves it; after one
        // no, the saved car is therefore 2.
        a.nobutclick(null);
        idle(9300);
        waitFor(() -> obd.lines.contains("31 02 05"));
        obd.lines.clear();
        a.againbutclick(null);
        idle(9300);
        waitFor(() -> obd.lines.contains("31 02 05"));
        a.yesbutclick(null);
        assertEquals("2", prefs.getString("selected_car", ""));
        assertEquals(2, app.selectedCar);
        assertEquals(View.GONE, a.wizardPanel.getVisibility());
    }
}
