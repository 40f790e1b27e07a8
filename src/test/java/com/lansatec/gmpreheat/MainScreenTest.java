/*
 * Checks the main screen: the action menu and its three ways to open, the lock panel after idle
 * time, the six-tap switch for the file log, window settings taken from preferences, and the
 * back-press rule. Every delay is advanced with idle, so no test waits on the real clock. Menu
 * labels and toasts are compared as exact text.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class MainScreenTest extends AppTestBase {
    @Test
    public void actionMenuOpensThreeWaysAndClosesItselfAfter15s() {
        GMRCMainActivity a = startMain();
        // A long click on hcenterpan0 is the first way in; the options button and the menu key
        // follow further down.
        a.findViewById(R.id.hcenterpan0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String[] items = {"Connect to BT-OBD", "Connect to Wifi-OBD", "Disconnect", "Scheduler", "System settings", "Car wizard"};
        assertEquals(items.length, menu.getListView().getAdapter().getCount());
        for (int i = 0; i < items.length; i++) assertEquals(items[i], menu.getListView().getAdapter().getItem(i));
        // After 15 s of looper time the menu must have dismissed itself.
        idle(15000);
        assertFalse(menu.isShowing());

        a.optButton.performClick();
        // Assigns the new dialog to menu inside the check, which proves that each opening builds a
        // fresh dialog instead of showing the old one again.
        assertNotSame(menu, menu = ShadowAlertDialog.getLatestAlertDialog());
        menu.dismiss();
        // A full down-and-up pair of the menu key, dispatched through the decor view the way
        // hardware keys arrive.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotSame(menu, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lockPanelCoversAfter120sIdleAndASwipeOpensIt() {
        GMRCMainActivity a = startMain();
        // At 119 s the panel is still hidden; one more second shows it.
        idle(119000);
        assertEquals(View.GONE, a.lockPanel.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, a.lockPanel.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 400 to x 100 at a fixed y, 100 px per step, which the panel takes
        // as the swipe that hides it.
        a.lockPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        a.lockPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
        a.lockPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        a.lockPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(View.GONE, a.lockPanel.getVisibility());
    }

    @Test
    public void lockPanelCoversAfterAConnectAnd120sIdle() throws Exception {
        // Connecting must not hold off the idle timer: 120 s after the connect, the panel covers
        // the screen.
        GMRCMainActivity a = connectWifi();
        idle(120000);
        assertEquals(View.VISIBLE, a.lockPanel.getVisibility());
    }

    @Test
    public void sixQuickLogoTapsToggleTheFileLog() throws Exception {
        GMRCMainActivity a = startMain();
        View logo = a.findViewById(R.id.imageView11);
        // The six taps share one uptime timestamp, because the looper clock is not advanced
        // between them.
        for (int i = 0; i < 6; i++) press(logo);
        assertEquals("Log to file enabled!", toast());
        // With logging on, a sent command is written to gmrclog.txt in external storage.
        app.sendCommandByName(1, "Start", false);
        File log = new File(Environment.getExternalStorageDirectory(), "gmrclog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("send com fdb-Start"));
        for (int i = 0; i < 6; i++) press(logo);
        assertEquals("Log to file disabled!", toast());
        assertFalse(app.debugLog);
    }

    @Test
    public void keepScreenAndLandscapeSettingsApply() {
        prefs.edit().putBoolean("keep_screen", true).putBoolean("pland", true).commit();
        GMRCMainActivity a = startMain();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The flag clears without restarting the activity, so the activity must react to
        // preference changes while it runs.
        prefs.edit().putBoolean("keep_screen", false).commit();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backWarnsFirstClosesWizardAndSecondPressFinishes() {
        GMRCMainActivity a = startMain();
        // The wizard is made visible directly; the first back press hides it and only warns.
        a.wizardPanel.setVisibility(View.VISIBLE);
        a.onBackPressed();
        assertEquals("Press back again to close app", toast());
        assertEquals(View.GONE, a.wizardPanel.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
