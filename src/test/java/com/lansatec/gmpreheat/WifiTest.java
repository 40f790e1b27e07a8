package com.lansatec.gmpreheat;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import obdstub.WifiObdAdapter;

public class WifiTest extends AppTestBase {
    @Test
    public void connectsChecksSupportPollsAndNoticesLoss() throws Exception {
        GMRCMainActivity a = connectWifi();
        assertEquals("Connected to Wifi", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wifi", prefs.getString("lastdev", ""));
        waitFor(() -> obd.lines.contains("AT"));
        obd.close();
        waitFor(() -> "Connection lost".equals(toast()));
        assertEquals(View.VISIBLE, a.rcButton.getVisibility());
    }

    @Test
    public void unsupportedAdapterStopsTheLink() throws Exception {
        startAdapter(0, "ELM327 v2.1");
        GMRCMainActivity a = startMain();
        menu(a, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> obd.lines.contains("at@1"));
        idle(3000);
        assertEquals("You device is not supported!", toast());
        assertFalse(app.tcpSession.isConnected());
        assertEquals(View.VISIBLE, a.rcButton.getVisibility());
    }

    @Test
    public void reconnectButtonRetriesTheRememberedAdapter() throws Exception {
        int port = freePort();
        prefs.edit().putString("wifi_port", Integer.toString(port)).putString("lastdev", "Wifi")
                .putString("reconnect_time", "1").commit();
        GMRCMainActivity a = startMain();
        a.rcButton.performClick();
        waitFor(() -> "Connection fail".equals(toast()));
        startAdapter(port, WifiObdAdapter.IDENTIFICATION);
        waitFor(() -> "Connected to Wifi".equals(toast()));
    }

    @Test
    public void reconnectButtonWithoutDeviceOpensMenu() {
        GMRCMainActivity a = startMain();
        a.rcButton.performClick();
        idle(200);
        assertTrue(a.timeoutDialog.isShowing());
    }
}
