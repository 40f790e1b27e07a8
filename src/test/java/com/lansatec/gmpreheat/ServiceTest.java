/*
 * Tests GMRCService: a scheduled entry that launches the app and then sends start and later stop,
 * an entry at midnight, the missing-subscription offer, the always-on relaunch, and Bluetooth
 * visibility with a restart after the task is removed. startService runs create and then
 * startCommand, and stopService destroys whatever service the test started. Scheduled tests insert
 * rows into the scheduler table directly and then wait on the real clock, because the service
 * measures real time.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ServiceTest extends AppTestBase {
    ServiceController<GMRCService> service;

    /** Started as Android starts a service: onCreate, then onStartCommand. */
    GMRCService startService() {
        // Start id 1 with no flags, the arguments a first start would carry.
        service = Robolectric.buildService(GMRCService.class).create().startCommand(0, 1);
        return service.get();
    }

    void subscribe() {
        // A granted purchase, so scheduled sends are allowed.
        app.getCache().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase("monthsub3", "token", Purchase.PurchaseState.PURCHASED, true)));
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void scheduledMinuteLaunchesAppThenStartAndLaterStopAreSent() throws Exception {
        connectWifi();
        subscribe();
        Calendar now = Calendar.getInstance();
        // Away from a minute's end and from midnight, so the coming minute is still ahead when the service loads it.
        while (now.get(Calendar.SECOND) > 55 || now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        // The entry is set to the next whole minute, which begins between 5 and 60 s from now; the
        // 75 s wait below covers that.
        now.add(Calendar.MINUTE, 1);
        ContentValues entry = new ContentValues();
        entry.put("son", 1);
        entry.put("stime", DateUtils.toTimeInt(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        entry.put("days", "0000000");
        entry.put("sdate", DateUtils.getTodayDate());
        entry.put("stype", 0);
        app.database.insert("scheduler", null, entry);
        startService();
        // Drops the lines from connectWifi, so the checks below see only what the scheduled run
        // sends.
        obd.lines.clear();

        waitFor(this::launchedMain, 75000);
        waitFor(() -> obd.lines.contains("ATSH7E1"));
        idle(300);
        waitFor(() -> obd.lines.contains("31 01 01"));
        // Advances 20 minutes of looper time, after which the stop command is expected.
        idle(20 * 60 * 1000);
        waitFor(() -> obd.lines.contains("31 01 00"));
    }

    @Test
    public void entryAtMidnightFiresAfterTheDateChange() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone whose clock shows 23:59:52 now, so the service's ticks cross midnight.
            long offset = Math.floorMod((23 * 3600 + 59 * 60 + 52) * 1000L - System.currentTimeMillis(), 86400000L);
            // Example: at 10:00:00 UTC the offset is 13:59:52, which is over 12 h, so it becomes
            // −10:00:08 and the local clock reads 23:59:52; folding keeps every offset within ±12
            // h.
            TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000 ? offset - 86400000 : offset), "late"));
            ContentValues entry = new ContentValues();
            entry.put("son", 1);
            entry.put("stime", DateUtils.toTimeInt(0, 0));
            entry.put("days", "0000000");
            entry.put("sdate", 0);
            entry.put("stype", 0);
            app.database.insert("scheduler", null, entry);
            startService();
            // Midnight comes about 8 s in, and 40 s leaves room for the service's tick after it.
            waitFor(this::launchedMain, 40000);
        } finally {
            // Restored in finally, so a timeout does not leave later tests in the shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void scheduledStartWithoutSubscriptionShowsTheOfferAndSendsNothing() {
        GMRCMainActivity a = startMain();
        // The scheduled-send broadcast without a subscription shows a popup instead of pressing
        // start or queuing a command.
        app.sendBroadcast(new Intent("com.lansatec.gmpreheat.broadcastmess.schedsend"));
        idle(1);
        PopupWindow offer = shadowOf(app).getLatestPopupWindow();
        assertTrue(offer.isShowing());
        assertFalse(a.startStopButton.isSelected());
        assertTrue(app.commandQueue.isEmpty());
        // The popup closes by itself within 10 s of looper time.
        idle(10000);
        assertFalse(offer.isShowing());
    }

    @Test
    public void alwaysOnRelaunchesAppAfter30sWithoutPing() {
        prefs.edit().putBoolean("always_on", true).commit();
        startService();
        // No ping is ever sent here, so after 30 s of looper time the service relaunches the main
        // activity.
        idle(31000);
        waitFor(this::launchedMain);
    }

    @Test
    public void btVisibilityMakesAdapterDiscoverableAndTaskRemovalRestarts() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        bt.enable();
        prefs.edit().putBoolean("bt_visibility", true).commit();
        GMRCService s = startService();
        // bt_visibility is read when the service starts, which makes the adapter discoverable.
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, bt.getScanMode());

        // Removing the task schedules an alarm whose PendingIntent starts GMRCService again.
        s.onTaskRemoved(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(GMRCService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }
}
