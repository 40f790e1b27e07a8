package com.lansatec.gmpreheat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import obdstub.WifiObdAdapter;

/** Starts the app as Android does, with the Wi-Fi settings pointed at an adapter stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    GMRCShared app;
    SharedPreferences prefs;
    WifiObdAdapter obd;

    @Before
    public void setUpApp() {
        app = (GMRCShared) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("wifi_ip", "127.0.0.1").commit();
    }

    @After
    public void closeAdapter() throws IOException {
        if (obd != null) obd.close();
    }

    WifiObdAdapter startAdapter(int port, String identification) throws IOException {
        obd = new WifiObdAdapter(port, identification);
        obd.start();
        prefs.edit().putString("wifi_port", Integer.toString(obd.getPort())).commit();
        return obd;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    GMRCMainActivity startMain() {
        return Robolectric.buildActivity(GMRCMainActivity.class).setup().get();
    }

    /** Opens the action menu with the options button and picks an item. */
    static void menu(GMRCMainActivity a, int item) {
        a.optButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Menu item 1 up to an accepted support check. */
    GMRCMainActivity connectWifi() throws IOException {
        startAdapter(0, WifiObdAdapter.IDENTIFICATION);
        GMRCMainActivity a = startMain();
        menu(a, 1);
        waitFor(() -> obd.lines.contains("at@1"));
        waitFor(() -> a.supportCheckTimer == null);
        return a;
    }

    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Threads and sockets run on the real clock: poll, letting the main looper run between. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(10);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
