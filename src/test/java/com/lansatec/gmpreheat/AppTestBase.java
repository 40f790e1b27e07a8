/*
 * Gives every test class a Robolectric-run app whose preferences send Wi-Fi connections to
 * 127.0.0.1. It also offers helpers to start a WifiObdAdapter, open the main activity, drive its
 * action menu, send touches and wait. setUpApp runs before each test and closeAdapter after it, so
 * an adapter started through startAdapter or connectWifi never outlives its test. A test that
 * talks to the adapter must call startAdapter before startMain, because the port preference is
 * written only once the adapter reports its port. waitFor links the socket threads, which run on
 * the real clock, to the paused main looper by sleeping and idling in turn.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
    /**
     * Set by setUpApp for each test; the cast requires the application Robolectric creates to be a
     * GMRCShared.
     */
    GMRCShared app;
    SharedPreferences prefs;
    WifiObdAdapter obd;

    @Before
    public void setUpApp() {
        app = (GMRCShared) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes the value at once, so it is in place before any activity reads it.
        prefs.edit().putString("wifi_ip", "127.0.0.1").commit();
    }

    @After
    public void closeAdapter() throws IOException {
        // obd stays null in tests that never start an adapter, so this check keeps teardown from
        // failing there.
        if (obd != null) obd.close();
    }

    void startAdapter(int port, String identification) throws IOException {
        obd = new WifiObdAdapter(port, identification);
        obd.start();
        // The port is read back from obd rather than taken from the argument, so the preference
        // matches the adapter's real port even when 0 is passed.
        prefs.edit().putString("wifi_port", Integer.toString(obd.getPort())).commit();
    }

    static int freePort() throws IOException {
        // Binding port 0 makes the system pick an unused port; the socket is closed before the
        // number is returned.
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
        // Waits first for the adapter to log the app's opening request, then for the support check
        // timer to be cleared; connectWifi treats that point as connected.
        waitFor(() -> obd.lines.contains("at@1"));
        waitFor(() -> a.supportCheckTimer == null);
        return a;
    }

    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at (1,1) inside the view, which gives a short tap rather
        // than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs everything that falls due,
        // with no real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Threads and sockets run on the real clock: poll, letting the main looper run between. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Each pass sleeps 20 ms of real time and advances the looper 10 ms, so with the default
        // of 20000 the test fails with "timed out" after about 20 s of real time.
        long end = System.currentTimeMillis() + timeoutMs;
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

    /** Whether the app's launcher activity was started since the last call. */
    boolean launchedMain() {
        // Takes intents off the started-activity queue until it is empty, so a second call returns
        // false unless another launch happened; intents for other activities are dropped along the
        // way.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GMRCMainActivity.class.getName())) return true;
        }
        return false;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
