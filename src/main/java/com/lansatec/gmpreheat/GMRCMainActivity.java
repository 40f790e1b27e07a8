/*
 * Runs the main screen of an app that sends named car commands such as Start, Stop and Unlock
 * through an OBD adapter reached over Bluetooth or TCP, with all link work done by the application
 * object GMRCShared. GMRCShared reports link events as messages to connectHandler, which onCreate
 * installs as sharedState.uiHandler. A "connected" message leads to finishConnectSetup, which
 * queues a first command and starts a support check and, in TCP mode, a keep-alive poll; replies
 * come back through handleResponse, which releases the rest of the queue. Beside this, an idle
 * handler covers the screen with a lock panel after two minutes without input, a three-step wizard
 * sends Unlock to a chosen car slot, and broadcast receivers react to schedule events by sending
 * Start, arming a delayed Stop and refreshing the next-event label read from the SQLite
 * "scheduler" table. onCreate must run first, because every other method reads sharedState and the
 * views it looks up.
 */
package com.lansatec.gmpreheat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the preference listener so that values written by this screen, the settings screen or
 * the wizard are reloaded into sharedState as soon as they change.
 */
public class GMRCMainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to this instance in onResume and back to null in onPause, so it is non-null only while
     * this screen is in the foreground.
     */
    public static GMRCMainActivity current;
    TextView wizardLabel;
    Button optButton;
    Button reconnectButton;
    FrameLayout lockPanel;
    FrameLayout wizardPanel;
    TextView eventText = null;
    ImageView logoImage;
    Handler delayHandler = new Handler();
    /**
     * While true, the idle lock does not cover the screen but restarts its two-minute wait;
     * showConnectDialog and showDevicePicker set it, their dismissal paths and onResume clear it.
     */
    public boolean dialogShowing = false;
    boolean resumingFromSettings;
    View.OnTouchListener buttonTouchListener = null;
    /**
     * Used once in onCreate to encrypt a MAC address so it can be compared with the stored
     * registration code.
     */
    private CryptoUtil keyHelper = new CryptoUtil();
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show the hint.
     */
    private long lastBackPress = 0;
    DbHelper dbHelper = null;
    SQLiteDatabase database = null;
    ProgressDialog connectDialog = null;
    protected GMRCShared sharedState = null;
    Button startStopButton = null;
    /**
     * Set on ACTION_DOWN so that an ACTION_UP reaching the start button without a matching press
     * in this listener does not toggle it.
     */
    boolean touchStarted = false;
    /**
     * Tells the device picker's cancel listener whether a device was chosen; menu item 0 resets it
     * to false before the picker opens.
     */
    boolean userSelectedDevice = false;
    /**
     * True from showConnectDialog until the link is up or the user presses Cancel; a failure
     * message only arms the retry timer while it is true.
     */
    boolean connecting = false;
    /**
     * Car slot used by the unlock wizard, cycling 1, 2, 3 and back to 1; it receives the Unlock
     * command and yesbutclick stores it as the selected car.
     */
    int carIndex = 1;
    /**
     * True when the stored registration code matches the encrypted Bluetooth or Wi-Fi MAC, as
     * worked out in onCreate.
     */
    boolean keyVerified = false;
    /**
     * Holds the action menu dialog so dismissDialogTask can close it 15 s after it opens.
     */
    Dialog timeoutDialog = null;
    Handler dialogHandler = new Handler();
    Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            Log.e("GMpreheat", "DM Handler");
            if (timeoutDialog != null) {
                if (timeoutDialog.isShowing()) {
                    timeoutDialog.dismiss();
                }
            }
        }
    };

    final Handler pingHandler = new Handler();

    /**
     * Broadcasts a ping tagged "main" and posts itself again 10 s later, so pings keep going every
     * 10 s from the first run one second after onCreate until onDestroy removes the task.
     */
    Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            Intent sendIntent = new Intent("com.lansatec.gmpreheat.broadcastmess.activityping");
            sendIntent.putExtra("atype", "main");
            sendBroadcast(sendIntent);
            pingHandler.postDelayed(this, 10000);
        }
    };

    Handler idleHandler = new Handler();
    /**
     * Posted by resetIdleTimer to fire 120 s after the last interaction; instead of locking over
     * the wizard or a dialog it restarts the wait, otherwise it closes the device dialog and shows
     * the lock panel on top.
     */
    Runnable showLockRunnable = new Runnable() {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wizardPanel.getVisibility() == View.VISIBLE || dialogShowing) {
                        resetIdleTimer();
                        return;
                    }
                    if (deviceDialog != null) {
                        if (deviceDialog.isShowing()) {
                            deviceDialog.dismiss();
                        }
                    }
                    lockPanel.setVisibility(View.VISIBLE);
                    lockPanel.bringToFront();
                }
            });

        }
    };
    /**
     * Current wizard countdown; null when none is running.
     */
    UnlockCountdown unlockTimer = null;
    AlertDialog deviceDialog = null;
    NullTimer idleTimer;
    /**
     * Name of the last device that connected, saved under "lastdev"; empty means none remembered,
     * and "wifi" makes reconnectLast use the TCP link.
     */
    String lastDevice = "";
    /**
     * Counts logo taps for the hidden log toggle; tapResetTask clears it when 2 s pass after a tap
     * with no new press.
     */
    int logTapCount = 0;
    Handler tapHandler = new Handler();
    Runnable tapResetTask = new Runnable() {
        @Override
        public void run() {
            logTapCount = 0;
        }
    };

    public void initLayout() {

    }

    public void eventclick(View v) {
        openScheduler();
    }

    public void wbutclick(View v) {

    }

    public void optbutclick(View v) {
        showActionMenu();
    }

    /**
     * Opens the system request to ignore battery optimizations for this package only when the
     * package is not already exempt; any exception, for example when no screen handles that
     * action, is swallowed so startup continues. onCreate calls it one second after creation.
     */
    private void requestBatteryExemption() {
        try {
            String pkg = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(pkg)) {
                Intent i = new Intent();
                i.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                i.setData(Uri.parse("package:" + pkg));
                startActivity(i);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the idle timer and any Bluetooth discovery before leaving, and flags the trip so
     * onResume can clear it on return.
     */
    private void openScheduler() {
        resumingFromSettings = true;
        cancelIdleTimer();
        if (sharedState.bluetoothAdapter != null) {
            sharedState.bluetoothAdapter.cancelDiscovery();
        }
        Intent intent = new Intent(this, GMSchedActivity.class);
        startActivity(intent);
    }

    /**
     * Same preparation as openScheduler, then opens the settings screen; onResume reloads
     * preferences when the user comes back.
     */
    private void openSettings() {
        resumingFromSettings = true;
        cancelIdleTimer();
        if (sharedState.bluetoothAdapter != null) {
            sharedState.bluetoothAdapter.cancelDiscovery();
        }
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Reads every row of the "scheduler" table, works out the next time each enabled row will fire
     * as a string from DateUtils.formatDateTime, sorts those strings and writes the earliest into
     * eventText. The current time and each row's stime are compared as plain ints, and the three
     * row types are daily (0), weekly (1) and one date only (2); other types add nothing.
     */
    private void refreshNextEvent() {
        ArrayList<String> alarms = new ArrayList<String>();
        int todayDate = DateUtils.getTodayDate();
        Cursor cursor = database.query("scheduler", null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("ID");
            int sonIndex = cursor.getColumnIndex("son");
            int stimeIndex = cursor.getColumnIndex("stime");
            int daysIndex = cursor.getColumnIndex("days");
            int sdateIndex = cursor.getColumnIndex("sdate");
            int stypeIndex = cursor.getColumnIndex("stype");
            do {
                ScheduleItem item = new ScheduleItem();
                item.setId(cursor.getInt(idIndex));
                item.setEnabled(cursor.getInt(sonIndex) == 1);
                item.setTime(cursor.getInt(stimeIndex));
                item.setDays(cursor.getString(daysIndex));
                item.setDate(cursor.getInt(sdateIndex));
                item.setType(cursor.getInt(stypeIndex));
                if (item.isEnabled()) {
                    String event = "";
                    int now = DateUtils.getCurrentTimeInt();
                    int type = item.getType();
                    // Daily: today at stime if that time has not passed yet, otherwise tomorrow at
                    // the same time.
                    if (type == 0) {
                        if (now < item.getTime()) {
                            event = DateUtils.formatDateTime(todayDate, item.getTime());
                        } else {
                            event = DateUtils.formatDateTime(DateUtils.addDays(todayDate, 1), item.getTime());
                        }
                        alarms.add(event);
                    } else if (type == 1) {
                        int i;
                        // Calendar day of week mapped to 0 = Monday ... 6 = Sunday
                        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        // Sunday (1) becomes 6 and Monday (2) becomes 0, so day indexes straight
                        // into the seven-character days string, Monday first.
                        if (day == 1) {
                            day = 6;
                        } else {
                            day -= 2;
                        }
                        String days = item.getDays();
                        // A days string that is not exactly seven characters gives no event for
                        // this row.
                        if (days.length() == 7) {
                            boolean found = false;
                            // Scans from today to Sunday for the first '1'. Today counts only if
                            // stime is still ahead; otherwise the loop moves on to later days.
                            // Example: on Wednesday (day 2) with days "1000100", index 4 is the
                            // first hit, so the event is two days ahead, on Friday.
                            for (i = day; i < 7; i++) {
                                if (days.substring(i, i + 1).equals("1")) {
                                    int date = DateUtils.addDays(todayDate, i - day);
                                    if (date == todayDate) {
                                        if (now < item.getTime()) {
                                            event = DateUtils.formatDateTime(todayDate, item.getTime());
                                            alarms.add(event);
                                            found = true;
                                            break;
                                        }
                                    } else if (date > todayDate) {
                                        event = DateUtils.formatDateTime(date, item.getTime());
                                        alarms.add(event);
                                        found = true;
                                        break;
                                    } else {
                                        continue;
                                    }
                                }
                            }
                            // With "1000100" on a Sunday after stime, nothing is left this week,
                            // so the loop below takes index 0 with offset (6-6)+0+1 = 1, which is
                            // the next day, Monday.
                            if (!found) {
                                // nothing left this week, look at next week
                                for (i = 0; i < 7; i++) {
                                    if (days.substring(i, i + 1).equals("1")) {
                                        // The offset first reaches next Monday with (6 - day) + 1,
                                        // then adds i. Example: Wednesday (2) with only Monday set
                                        // gives 4 + 0 + 1 = 5 days ahead; with only Wednesday set
                                        // and stime already passed, i = 2 gives 7, the same
                                        // weekday next week.
                                        int date = DateUtils.addDays(todayDate, ((6 - day) + i) + 1);
                                        if (date > todayDate) {
                                            event = DateUtils.formatDateTime(date, item.getTime());
                                            alarms.add(event);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (type == 2) {
                        // One date only: shown if its date is later than today, or is today with
                        // stime still ahead; past events are dropped.
                        if (todayDate == item.getDate()) {
                            if (now < item.getTime()) {
                                event = DateUtils.formatDateTime(todayDate, item.getTime());
                                alarms.add(event);
                            }
                        } else if (todayDate < item.getDate()) {
                            event = DateUtils.formatDateTime(item.getDate(), item.getTime());
                            alarms.add(event);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // With no upcoming events the label keeps whatever text it had before.
        if (alarms.size() > 0) {
            int i;
            for (i = 0; i < alarms.size(); i++) {
                Log.e("GMpreheat", "EWA-" + alarms.get(i));
            }
            // The strings sort as text, which gives time order only because each one has the same
            // fixed width with the year first, so element 0 is the earliest.
            Collections.sort(alarms);
            for (i = 0; i < alarms.size(); i++) {
                Log.e("GMpreheat", "SWA-" + alarms.get(i));
            }
            String s = alarms.get(0);
            // Reads characters 0-3 as year, 4-5 month, 6-7 day, 8-9 hour and 10-11 minute, turning
            // a string of form YYYYMMDDhhmm into "DD/MM/YYYY  hh:mm:00".
            s = s.substring(6, 8) + "/" + s.substring(4, 6) + "/" + s.substring(0, 4) + "  " + s.substring(8, 10) + ":" + s.substring(10, 12) + ":00";
            s = "Next event : " + s;
            if (eventText != null) {
                eventText.setText(s);
            }
            Log.e("GMpreheat", s);
        }
    }

    /**
     * Run by stopHandler 20 minutes after a scheduled Start: clears the button, sends Stop to the
     * selected car and drops any other pending stops; with no remembered device it runs the
     * reconnect button handler, which opens the action menu.
     */
    Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            startStopButton.setSelected(false);
            startStopButton.invalidate();
            sharedState.sendCommandByName(sharedState.selectedCar, "Stop", false);
            stopHandler.removeCallbacksAndMessages(null);
            if (lastDevice.length() == 0) {
                rcbutclick(reconnectButton);
            }
        }
    };

    private BroadcastReceiver scheduleSendReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Log.e("GMpreheat", "GET SEND BROADCAST");
            // Start is sent only while subscribed. Otherwise the user sees the popup
            // warning instead.
            if (sharedState.getCache().hasSubscription) {
                startStopButton.setSelected(true);
                startStopButton.invalidate();
                sharedState.sendCommandByName(sharedState.selectedCar, "Start", false);
                // 1,200,000 ms is 20 minutes, after which stopTask stops the car again.
                stopHandler.postDelayed(stopTask, 1200000);
            } else {
                showCustomToast();
            }
            // Always refreshes the label, because the event that just fired is now in the past.
            refreshNextEvent();
        }
    };

    /**
     * Fires when the schedule is edited; recomputes the next event and, for users with no
     * subscription, shows the warning popup.
     */
    private BroadcastReceiver scheduleChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.e("GMpreheat", "GET CHANGE BROADCAST");
            refreshNextEvent();
            showCustomToast();
        }
    };

    /**
     * Shows the custom_toast layout in a PopupWindow at the top centre and closes it from a
     * CountDownTimer's onFinish after 10 s; with a subscription nothing is shown.
     */
    private void showCustomToast() {

        if (!sharedState.getCache().hasSubscription) {
            LayoutInflater inflater = (LayoutInflater) getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.custom_toast, null);

            final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            pw.showAtLocation(layout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    pw.dismiss();
                }
            }.start();
        }

    }

    /**
     * Waits conDelay ms after connecting, then puts "at@1" at the head of commandQueue and
     * sharedState.delay at the head of delayQueue, keeping the two lists aligned index by index.
     * It then sends the next queued command and starts the support check and the TCP poll.
     */
    public void finishConnectSetup() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sharedState.commandQueue.add(0, "at@1");
                sharedState.delayQueue.add(0, sharedState.delay);
                if (sharedState.commandQueue.size() > 0) {
                    sharedState.sendNextCommand();
                    Log.e("TTT", "WAS SOL");
                }
                startSupportWatch();
                startPolling();
            }
        }, sharedState.conDelay);
    }

    public void reconnectLast(boolean notifyFailure) {
        Log.e("EML", "con last dev 0");
        // Does nothing unless the link is idle (STATE_NONE) and a device is remembered. The stored
        // name "wifi", in any case, selects the TCP link instead of Bluetooth.
        if (sharedState.state != GMRCShared.STATE_NONE) {
            return;
        }
        Log.e("EML", "con last dev 1");
        if (lastDevice.equals("")) {
            return;
        }
        // Reloads preferences first so connection settings changed on another screen are used for
        // this attempt.
        sharedState.loadPreferences();
        // The connect dialog sets connecting, so a failure reported by message 5 arms the retry
        // timer.
        showConnectDialog();
        if (lastDevice.toLowerCase().equals("wifi")) {
            sharedState.connectTcp(notifyFailure);
        } else {
            sharedState.connectByName(lastDevice, this, notifyFailure);
        }
    }

    /**
     * Below API 23 asks the default adapter for its address; from API 23 reads the
     * "bluetooth_address" secure setting instead. Returns "" when there is no adapter, no address,
     * or an exception.
     */
    public String getBluetoothAddress() {
        String mac = "";
        if (Build.VERSION.SDK_INT < 23) {
            try {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    return mac;
                }
                String address = mBluetoothAdapter.getAddress();
                if (address == null) {
                    return mac;
                }
                return address;
            } catch (Exception ex) {
                return mac;
            }
        }
        String s = Settings.Secure.getString(getContentResolver(), "bluetooth_address");
        if (s != null) {
            mac = s;
        }
        return mac;
    }

    /**
     * Prefers the Bluetooth address and falls back to the Wi-Fi MAC when that is empty; onCreate
     * warns the user when both are empty.
     */
    public String getDeviceAddress() {
        String device_id = getBluetoothAddress();
        if (device_id.equals("")) {
            return getWifiMacAddress();
        }
        return device_id;
    }

    /**
     * Below API 23 asks WifiManager; from API 23 walks the network interfaces for one named wlan0
     * and formats its hardware bytes itself. Returns "" when nothing is found or an exception
     * occurs.
     */
    public String getWifiMacAddress() {
        String mac = "";
        if (Build.VERSION.SDK_INT < 23) {
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifiManager == null) {
                    return mac;
                }
                String wifiAdress = wifiManager.getConnectionInfo().getMacAddress();
                if (wifiAdress == null) {
                    return mac;
                }
                return wifiAdress;
            } catch (Exception ex) {
                return mac;
            }
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    int length = macBytes.length;
                    for (int i = 0; i < length; i++) {
                        // Masking with 255 turns the signed byte -1 into 255, giving "FF" rather
                        // than a negative value; a single digit such as "A" is padded to "0A", so
                        // the bytes 0x0A and 0xFF become "0A:FF".
                        String hex = Integer.toHexString(macBytes[i] & 255).toUpperCase();
                        if (hex.length() == 0) {
                            hex = "00";
                        } else if (hex.length() == 1) {
                            hex = "0" + hex;
                        }
                        sb.append(hex + ":");
                    }
                    // Drops the trailing colon added after the last byte.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    mac = sb.toString();
                }
            }
            return mac;
        } catch (Exception e2) {
            return mac;
        }
    }

    /**
     * Also clears dialogShowing so the idle lock can fire again.
     */
    public void dismissConnectDialog() {
        if (this.connectDialog != null) {
            this.connectDialog.dismiss();
            this.connectDialog = null;
            this.dialogShowing = false;
        }
    }

    /**
     * Receives link events from GMRCShared: 2 is received data, 4 connected, 5 connection failed,
     * 6 connection lost, 7 Bluetooth turned on, 15 a request to reconnect to the last device, 16 a
     * request to stop polling. Other codes are ignored.
     */
    private final Handler connectHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Only the first arg1 bytes of the buffer are valid; they are decoded with the
                    // platform default charset.
                    String s = new String((byte[]) msg.obj, 0, msg.arg1);
                    handleResponse(s);
                    return;
                case 4:
                    // Stops a pending retry so it cannot reconnect over the link that just opened.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                        connectTimer = null;
                    }
                    connecting = false;
                    dismissConnectDialog();
                    Bundle extras = msg.getData();
                    String deviceName = extras.getString("device_name");
                    // Remembered and saved so reconnectLast and the reconnect button can reach the
                    // same device later.
                    lastDevice = deviceName;
                    saveLastDevice();
                    // The retry timer, wizard and reconnect button all test for STATE_CONNECTED.
                    sharedState.state = GMRCShared.STATE_CONNECTED;
                    showToast("Connected to " + deviceName, Toast.LENGTH_SHORT);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reconnectButton.setVisibility(View.GONE);
                        }
                    });
                    finishConnectSetup();
                    return;
                case 5:
                    dismissConnectDialog();
                    showToast("Connection fail", Toast.LENGTH_SHORT);
                    // Retries only while an attempt is still wanted; after Cancel, connecting is
                    // false and the button is shown with no retry.
                    if (connecting) {
                        startRetryTimer();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reconnectButton.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                case 6:
                    dismissConnectDialog();
                    showToast("Connection lost", Toast.LENGTH_SHORT);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reconnectButton.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                case 7:
                    Log.e("GMRC", "BT STARTED- run disc code");
                    // Bluetooth has just come on: the adapter is made discoverable if the
                    // preference asks for it, and the paired list is refreshed. The target device
                    // is then connected to if one is configured; otherwise the user picks one.
                    enableDiscoverable();
                    sharedState.refreshPairedDevices();
                    if (!sharedState.targetDeviceName.equals("")) {
                        sharedState.connectByName(sharedState.targetDeviceName, GMRCMainActivity.this, false);
                        return;
                    } else {
                        showDevicePicker();
                        return;
                    }
                case 15:
                    reconnectLast(false);
                    return;
                case 16:
                    cancelPolling();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * With keepScreen set, adds the keep-on, show-when-locked, turn-on and dismiss-keyguard flags;
     * otherwise clears the same four. Called at startup and on every preference change.
     */
    public void applyWindowFlags() {
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        if (this.sharedState.keepScreen) {
            getWindow().addFlags(flags);
        } else {
            getWindow().clearFlags(flags);
        }
    }

    /**
     * Does anything only while the support check is running. When the lower-cased reply contains
     * the string returned by NativeFunc.invokeNativeFunctionAD, or fpMode is on, the check ends
     * and the queued commands go on.
     */
    public void handleResponse(String response) {
        if (this.supportCheckTimer == null) {
            return;
        }
        String appDetectResp = NativeFunc.invokeNativeFunctionAD();
        if (response.toLowerCase().contains(appDetectResp) || this.sharedState.fpMode) {
            cancelSupportWatch();
            this.sharedState.sendNextCommand();
        }
    }

    /**
     * An "astate" extra of "0" blocks commands through commandsLocked; any other value allows
     * them.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra("astate");
            GMRCMainActivity.this.sharedState.commandsLocked = extra.equals("0");
            Log.e("INSETTINGS0", extra);
            Log.e("INSETTINGS1", Boolean.toString(GMRCMainActivity.this.sharedState.commandsLocked));
        }
    };

    ConnectRetryTimer connectTimer = null;
    Timer pollTimer = null;
    SupportCheckTimer supportCheckTimer = null;
    Handler stopHandler = new Handler();

    /**
     * Single-shot timer whose tick does nothing. When it ends it calls reconnectLast(true) unless
     * the link is already up; if that attempt fails while connecting is still true, message 5 arms
     * a new timer, so retries repeat every reconnectTime seconds.
     */
    public class ConnectRetryTimer extends CountDownTimer {

        public ConnectRetryTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            if (sharedState.state != GMRCShared.STATE_CONNECTED) {
                reconnectLast(true);
            }
        }

        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Gives the first reply three seconds to match the expected string. In fpMode the watch ends
     * and the queue goes on; otherwise the device is reported as unsupported, every link is
     * stopped and the reconnect button is shown.
     */
    public class SupportCheckTimer extends CountDownTimer {
        public SupportCheckTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            if (sharedState.fpMode) {
                GMRCMainActivity.this.cancelSupportWatch();
                GMRCMainActivity.this.sharedState.sendNextCommand();
                return;
            }
            GMRCMainActivity.this.showToast("You device is not supported!", 5000);
            GMRCMainActivity.this.sharedState.stopAll(true);
            GMRCMainActivity.this.reconnectButton.setVisibility(View.VISIBLE);
        }

        public void onTick(long millisUntilFinished) {
        }
    }

    public void startRetryTimer() {
        // reconnectTime is in seconds; for example 10 becomes a 10,000 ms countdown with
        // one-second ticks.
        this.connectTimer = new ConnectRetryTimer(this.sharedState.reconnectTime * 1000, 1000);
        this.connectTimer.start();
    }

    /**
     * commit writes synchronously and triggers onSharedPreferenceChanged, which reads "lastdev"
     * back into lastDevice.
     */
    public void saveLastDevice() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("lastdev", this.lastDevice);
        editor.commit();
    }

    /**
     * Stops every link, lists paired Bluetooth devices and opens a chooser; with no paired devices
     * it shows a toast and opens nothing. Each row view is reused through a RowHolder kept in its
     * tag, so the title view is looked up only once per inflated row.
     */
    public void showDevicePicker() {
        sharedState.stopAll(true);
        sharedState.refreshPairedDevices();
        if (sharedState.pairedDeviceNames.size() == 0) {
            showToast("No paired devices!", 5000);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(GMRCMainActivity.this);
        builder.setTitle("Select device to connect");
        final ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_row, sharedState.pairedDeviceNames) {
            RowHolder holder;

            class RowHolder {
                TextView titleView;

                RowHolder() {
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row, null);

                    holder = new RowHolder();
                    holder.titleView = convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (RowHolder) convertView.getTag();
                }
                holder.titleView.setText(
                        sharedState.pairedDeviceNames.get(position));
                return convertView;
            }
        };
        // If the dialog closes with no choice, the reconnect button comes back so the user has a
        // way to try again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!userSelectedDevice) {
                    reconnectButton.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Opens the connect dialog before connecting so that connecting is already true
                // when a failure message arrives; the chosen name is also saved as the last
                // device.
                showConnectDialog();
                final String deviceName = adapter.getItem(item).toString();
                Log.e("CBD", deviceName);
                lastDevice = deviceName;
                saveLastDevice();
                sharedState.connectByName(deviceName, GMRCMainActivity.this, true);
                userSelectedDevice = true;
                dialog.dismiss();
                dialogShowing = false;
                resetIdleTimer();
            }
        });
        builder.show();
        // Marks a dialog as open so the idle lock waits while the user chooses.
        dialogShowing = true;
        resetIdleTimer();
    }

    /**
     * Zero-length countdown whose callbacks do nothing; cancelIdleTimer cancels it when one is
     * set.
     */
    public class NullTimer extends CountDownTimer {
        protected NullTimer() {
            super(0, 0);
        }

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
        }
    }

    public void toggleStartStop(Button b) {
        // Whether the engine is running is tracked only by startStopButton's selected state. Start and
        // Stop simply follow it.
        if (this.startStopButton.isSelected()) {
            this.startStopButton.setSelected(false);
            this.sharedState.sendCommandByName(this.sharedState.selectedCar, "Stop", false);
        } else {
            // Its only caller, handleButtonRelease, passes the touched view, which is
            // startStopButton, so b and the field point at the same button.
            b.setSelected(true);
            this.sharedState.sendCommandByName(this.sharedState.selectedCar, "Start", false);
        }
    }

    /**
     * Called from the poll Timer's thread, so it moves to the UI thread; "AT\n" is sent only when
     * the queue is empty so the keep-alive never slips between queued commands.
     */
    public void pollAtCommand() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sharedState.commandQueue.size() == 0) {
                    sharedState.sendCommand("AT\n");
                }
            }
        });
    }

    /**
     * Does nothing unless the btVisible preference is on. With the adapter on, it calls the
     * setScanMode method found through BluetoothReflect to make the adapter connectable and
     * discoverable, printing and ignoring reflection errors; with the adapter off it turns
     * Bluetooth on instead.
     */
    public void enableDiscoverable() {
        if (!this.sharedState.btVisible) {
            return;
        }
        if (this.sharedState.bluetoothAdapter != null) {
            if (this.sharedState.bluetoothAdapter.isEnabled()) {
                Log.e("GMRC", "main setBTScan mode");
                Method setScanMode = BluetoothReflect.getSetScanModeMethod();
                try {
                    setScanMode.invoke(this.sharedState.bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                    return;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return;
                }
            }
            this.sharedState.bluetoothAdapter.enable();
        }
    }

    /**
     * Hides the lock panel, clears the start button and sets square padding on the button frame to
     * a quarter of the display width, or of the height in landscape mode or when width exceeds
     * height. Example: a 1080 x 1920 portrait display gives 270 px on every side.
     */
    public void showLockLayout() {
        resetIdleTimer();
        this.lockPanel.setVisibility(View.GONE);
        this.optButton.setVisibility(View.VISIBLE);
        this.startStopButton.setSelected(false);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        SquareLayout buttonFrame = findViewById(R.id.sqobm);
        int widthPadding = width / 4;
        if (this.sharedState.plandEnabled || width > height) {
            widthPadding = height / 4;
        }
        buttonFrame.setPadding(widthPadding, widthPadding, widthPadding, widthPadding);
        // The reconnect button is hidden first and shown again only when not connected.
        reconnectButton.setVisibility(View.GONE);
        resetIdleTimer();
        if (this.sharedState.state != GMRCShared.STATE_CONNECTED) {
            this.reconnectButton.setVisibility(View.VISIBLE);
        }
        resetIdleTimer();
    }

    public void cancelSupportWatch() {
        if (this.supportCheckTimer != null) {
            this.supportCheckTimer.cancel();
            this.supportCheckTimer = null;
        }
    }

    /**
     * Cancels only the idleTimer object; the lock itself is scheduled on idleHandler by
     * resetIdleTimer.
     */
    public void cancelIdleTimer() {
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
        }
    }

    /**
     * TCP mode only: every 2 s, starting after 2 s, the Timer thread calls pollAtCommand;
     * Bluetooth links are not polled.
     */
    public void startPolling() {
        if (this.sharedState.tcpMode) {
            this.pollTimer = new Timer();
            this.pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollAtCommand();
                }
            }, 2000, 2000);
        }
    }

    /**
     * purge drops the cancelled task, and the field is nulled so startPolling can create a fresh
     * Timer.
     */
    public void cancelPolling() {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
        }
    }

    /**
     * Shows the wizard and starts a 9 s countdown with one-second ticks; any earlier countdown is
     * cancelled first so two never run together.
     */
    public void showUnlockCountdown() {
        cancelUnlockCountdown(false);
        this.wizardPanel.setVisibility(View.VISIBLE);
        this.unlockTimer = new UnlockCountdown(9000, 1000);
        this.unlockTimer.start();
    }

    public void cancelUnlockCountdown(boolean hideWindow) {
        if (this.unlockTimer != null) {
            this.unlockTimer.cancel();
            this.unlockTimer = null;
        }
        if (hideWindow) {
            this.wizardPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Drops anything pending on idleHandler, where only showLockRunnable is posted, and posts it
     * again 120,000 ms (two minutes) ahead; every user action calls this.
     */
    public void resetIdleTimer() {
        this.idleHandler.removeCallbacksAndMessages(null);
        this.idleHandler.postDelayed(this.showLockRunnable, 120000);
    }

    /**
     * "Send again": restarts the countdown for the same car slot.
     */
    public void againbutclick(View v) {
        resetIdleTimer();
        showUnlockCountdown();
    }

    /**
     * "No": ignored while a countdown is still running; otherwise moves to the next slot, so 1
     * goes to 2, 2 to 3 and 3 back to 1, and starts a new countdown.
     */
    public void nobutclick(View v) {
        resetIdleTimer();
        if (this.unlockTimer != null) {
            if (this.unlockTimer.isPending()) {
                return;
            }
            cancelUnlockCountdown(false);
        }
        if (this.carIndex == 3) {
            this.carIndex = 1;
        } else {
            this.carIndex++;
        }
        showUnlockCountdown();
    }

    /**
     * The progress dialog cannot be closed with Back; its Cancel button clears connecting, stops
     * any retry timer and shows the reconnect button.
     */
    public void showConnectDialog() {
        this.connecting = true;
        this.connectDialog = new ProgressDialog(GMRCMainActivity.this);
        this.connectDialog.setMessage("Connecting...");
        this.connectDialog.setCancelable(false);
        this.connectDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                connecting = false;
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                dialogShowing = false;
                resetIdleTimer();
                dialog.dismiss();
                connectDialog = null;
                reconnectButton.setVisibility(View.VISIBLE);
            }
        });
        this.connectDialog.show();
        this.dialogShowing = true;
        resetIdleTimer();
    }

    public void showActionMenu() {
        // Item order decides the switch cases below: 0 Bluetooth, 1 Wi-Fi, 2 disconnect, 3
        // scheduler, 4 settings, 5 car wizard.
        String[] items = new String[]{"Connect to BT-OBD", "Connect to Wifi-OBD", "Disconnect", "Scheduler", "System settings", "Car wizard"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myAlertDialog));
        builder.setTitle("Select action");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        boolean isBTenabled = false;
                        userSelectedDevice = false;
                        sharedState.stopAll(true);
                        reconnectButton.setVisibility(View.GONE);
                        if (sharedState.bluetoothAdapter != null) {
                            if (sharedState.bluetoothAdapter.isEnabled()) {
                                isBTenabled = true;
                            }
                        }
                        // With Bluetooth on, the picker opens at once; otherwise initBluetooth
                        // turns it on, and message 7 later opens the picker or connects to the
                        // target device.
                        if (isBTenabled) {
                            showDevicePicker();
                            return;
                        } else {
                            sharedState.initBluetooth(GMRCMainActivity.this, true);
                            return;
                        }
                    case 1:
                        // Clears the remembered device before the TCP connect; when the link comes
                        // up, message 4 saves the name it reports.
                        lastDevice = "";
                        saveLastDevice();
                        reconnectButton.setVisibility(View.GONE);
                        sharedState.stopAll(true);
                        sharedState.loadPreferences();
                        GMRCMainActivity.this.showConnectDialog();
                        sharedState.connectTcp(true);
                        return;
                    case 2:
                        sharedState.stopAll(true);
                        reconnectButton.setVisibility(View.VISIBLE);
                        return;
                    case 3:
                        openScheduler();
                        return;
                    case 4:
                        openSettings();
                        return;
                    case 5:
                        // The wizard sends Unlock, so it needs a live link; opening it starts at
                        // slot 1, and choosing it while it is already open does nothing.
                        if (sharedState.state != GMRCShared.STATE_CONNECTED) {
                            showToast("Please connect to car first!", 4000);
                            return;
                        } else if (wizardPanel.getVisibility() != View.VISIBLE) {
                            carIndex = 1;
                            showUnlockCountdown();
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            }
        });
        // The menu closes itself after 15 s through dismissDialogTask if the user has not picked
        // anything.
        this.timeoutDialog = builder.show();
        this.dialogHandler.postDelayed(this.dismissDialogTask, 15000);
    }

    /**
     * Posts to the UI thread, so timer threads and handler callbacks can call it.
     */
    public void showToast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(GMRCMainActivity.this,
                        message, duration).show();
            }
        });
    }

    /**
     * Any earlier watch is cancelled. No watch starts in fpMode, since both handleResponse and the
     * timer would let the queue go on anyway.
     */
    public void startSupportWatch() {
        cancelSupportWatch();
        if (!this.sharedState.fpMode) {
            this.supportCheckTimer = new SupportCheckTimer(3000, 3000);
            this.supportCheckTimer.start();
        }
    }

    /**
     * Only the Bluetooth-enable request is handled; on success startAccept runs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.sharedState.REQUESTENABLEBT) {
            return;
        }
        // If the user refuses to enable Bluetooth, the activity closes.
        if (resultCode == RESULT_OK) {
            this.sharedState.startAccept();
            return;
        }
        showToast("Can't enable  bluetooth!", 4000);
        finish();
    }

    public void onBackPressed() {
        // The first press also closes the wizard and stops its countdown.
        if (this.wizardPanel.getVisibility() == View.VISIBLE) {
            cancelUnlockCountdown(true);
        }
        // Closing takes a second back press within 4 s. The first one also closes the wizard.
        if (this.lastBackPress < System.currentTimeMillis() - 4000) {
            Toast.makeText(this,
                    "Press back again to close app", Toast.LENGTH_LONG).show();
            this.lastBackPress = System.currentTimeMillis();
            return;
        }
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the first layout uses it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Reports disk and network access on the main thread to the log only; nothing is stopped.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        this.lastDevice = "";
        // The cast works only while the manifest names GMRCShared as the application class; every
        // other method relies on this field.
        this.sharedState = (GMRCShared) getApplication();
        this.sharedState.loadPreferences();
        applyWindowFlags();
        List<String> permissionsNeeded = new ArrayList<String>();
        // Asks for storage and phone-state access only when not already granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.READ_PHONE_STATE");
        }
        // Request code 9901 asks for all missing permissions at once.
        if (!permissionsNeeded.isEmpty()) {
            String[] permissions = new String[permissionsNeeded.size()];
            int i = 0;
            for (String permission : permissionsNeeded) {
                permissions[i] = permission;
                i++;
            }
            ActivityCompat.requestPermissions(this, permissions, 9901);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Restores the last device so the reconnect button can reach it without the picker.
        this.lastDevice = prefs.getString("lastdev", "");
        this.dbHelper = new DbHelper(getApplicationContext());
        // The database stays open for the activity's lifetime and is closed in onDestroy.
        this.database = this.dbHelper.getWritableDatabase();
        // Called after super.onCreate but before setContentView, so the layout is inflated with
        // this theme.
        setTheme(android.R.style.Theme_Holo_NoActionBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestBatteryExemption();
            }
        }, 1000L);
        // The landscape preference fixes orientation here; showLockLayout uses the same preference
        // for padding.
        if (this.sharedState.plandEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.hcenterpan0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showActionMenu();
                return true;
            }
        });
        this.startStopButton = findViewById(R.id.obmbut);
        this.eventText = findViewById(R.id.tvEvent);
        this.reconnectButton = findViewById(R.id.rcbut);
        this.optButton = findViewById(R.id.opt_but);
        this.lockPanel = findViewById(R.id.lockpan);
        // A left or right swipe on the lock panel unlocks the screen; up and down swipes do
        // nothing.
        this.lockPanel.setOnTouchListener(new SwipeListener(this) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return this.gestureDetector.onTouchEvent(event);
            }

            @Override
            public void onSwipeRight() {
                showLockLayout();
            }

            @Override
            public void onSwipeLeft() {
                showLockLayout();
            }

            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeDown() {

            }

        });
        this.wizardPanel = findViewById(R.id.wizardpan);
        this.wizardLabel = findViewById(R.id.wizLab);
        // Registration check: the value from NativeFunc.invokeNativeFunctionC is encrypted with
        // the Bluetooth MAC and compared to the stored "gmrckey"; if that fails the Wi-Fi MAC is
        // tried. An empty MAC or an empty code never matches.
        String regCode = prefs.getString("gmrckey", "");
        if (getDeviceAddress().length() == 0) {
            showToast("Can't get MAC address! Please enable Wifi!", 4000);
        }
        Log.e("GMRCMAC", "wifi=" + getWifiMacAddress());
        String btMac = getBluetoothAddress();
        Log.e("GMRCMAC", "bt=" + btMac);
        boolean verified = false;
        if (btMac.length() > 0 && regCode.length() > 0 && this.keyHelper.encrypt(NativeFunc.invokeNativeFunctionC(), btMac).equals(regCode)) {
            verified = true;
        }
        this.keyVerified = verified;
        if (!this.keyVerified) {
            String wifiMac = getWifiMacAddress();
            if (wifiMac.length() > 0 && regCode.length() > 0 && this.keyHelper.encrypt(NativeFunc.invokeNativeFunctionC(), wifiMac).equals(regCode)) {
                this.keyVerified = true;
            }
        }
        // Returns false so the button still handles the touch itself; a release toggles start/stop
        // only when it follows a press and the lock panel is not covering the screen.
        this.buttonTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStarted = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!touchStarted) {
                            break;
                        } else if (lockPanel.getVisibility() == View.VISIBLE) {
                            break;
                        } else {
                            GMRCMainActivity.this.handleButtonRelease((Button) v);
                            break;
                        }
                }
                return false;
            }
        };
        this.startStopButton.setOnTouchListener(this.buttonTouchListener);
        this.logoImage = findViewById(R.id.imageView11);
        // more than five quick taps on the logo toggles logging to file
        this.logoImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A DOWN cancels the pending counter reset. Each UP counts, and the sixth UP within
                // 2 s gaps toggles file logging.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resetIdleTimer();
                        tapHandler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP: {
                        resetIdleTimer();
                        logTapCount++;
                        if (logTapCount > 5) {
                            logTapCount = 0;
                            GMRCMainActivity.this.sharedState.debugLog = !sharedState.debugLog;
                            showToast(sharedState.debugLog ? "Log to file enabled!" : "Log to file disabled!", 4000);
                        } else {
                            tapHandler.postDelayed(tapResetTask, 2000);
                        }
                    }
                    break;
                }
                return false;
            }
        });
        // Installed before the service starts so link messages reach this screen from the
        // beginning.
        this.sharedState.uiHandler = this.connectHandler;
        this.reconnectButton.setVisibility(View.VISIBLE);
        resetIdleTimer();
        // All three receivers are registered as not exported, so only broadcasts from this app
        // reach them; onDestroy unregisters each of them.
        ContextCompat.registerReceiver(this, this.stateReceiver, new IntentFilter("com.lansatec.gmpreheat.broadcastmess.activitystate"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.scheduleSendReceiver, new IntentFilter("com.lansatec.gmpreheat.broadcastmess.schedsend"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.scheduleChangeReceiver, new IntentFilter("com.lansatec.gmpreheat.broadcastmess.schedschange"), ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.e("CRT", "done");
        // Hides the lock panel, sets padding and shows the reconnect button while no link is up.
        showLockLayout();
        startService(new Intent(this, GMRCService.class));
        initLayout();
        // The first ping goes out one second after start; pingTask then repeats every 10 s.
        pingHandler.postDelayed(pingTask, 1000);
        refreshNextEvent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        showActionMenu();
        return false;
    }

    /**
     * Undoes onCreate: receivers, handlers, the database and every link are released, the file
     * logger is closed if there is one, and startService is issued again on the way out.
     */
    protected void onDestroy() {
        unregisterReceiver(this.scheduleSendReceiver);
        unregisterReceiver(this.scheduleChangeReceiver);
        this.stopHandler.removeCallbacksAndMessages(null);
        if (!(this.sharedState.getCache() == null || this.sharedState.getCache().logger == null)) {
            this.sharedState.getCache().logger.close();
        }
        cancelIdleTimer();
        if (this.sharedState.bluetoothAdapter != null) {
            this.sharedState.bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(this.stateReceiver);
        if (this.dialogHandler != null) {
            this.dialogHandler.removeCallbacksAndMessages(null);
        }
        this.delayHandler.removeCallbacksAndMessages(null);
        this.idleHandler.removeCallbacksAndMessages(null);
        if (this.database != null) {
            this.database.close();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        this.sharedState.stopAll(true);
        this.pingHandler.removeCallbacks(this.pingTask);
        startService(new Intent(this, GMRCService.class));
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        // Cleared so other code reading current does not reach a screen in the background.
        current = null;
        Log.e("GMpreheat", "pause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void onResume() {
        this.dialogShowing = false;
        current = this;
        this.resumingFromSettings = false;
        Log.e("GMpreheat", "resume");
        // Preferences are reloaded on every return, since the settings or scheduler screen may
        // have changed them.
        this.sharedState.loadPreferences();
        showLockLayout();
        super.onResume();

    }

    /**
     * Any key reloads all preferences and the window flags. A selected_car change also ends a
     * database restore that was flagged by dbRestoring.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.sharedState.loadPreferences();
        this.lastDevice = sharedPreferences.getString("lastdev", "");
        applyWindowFlags();
        if (key.equals("selected_car") && this.sharedState.dbRestoring) {
            this.sharedState.dbRestoring = false;
        }
    }

    /**
     * "Yes": the current wizard slot becomes the selected car and is stored as a string under
     * "selected_car", which also fires onSharedPreferenceChanged.
     */
    public void yesbutclick(View v) {
        resetIdleTimer();
        showToast("GM set " + Integer.toString(this.carIndex) + " selected", 4000);
        cancelUnlockCountdown(true);
        this.sharedState.selectedCar = this.carIndex;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("selected_car", Integer.toString(this.sharedState.selectedCar));
        editor.commit();
    }

    /**
     * With no remembered device it opens the action menu after 200 ms; otherwise it reconnects,
     * reporting any failure.
     */
    public void rcbutclick(View v) {
        this.reconnectButton.setVisibility(View.GONE);
        if (this.lastDevice.equals("")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GMRCMainActivity.this.showActionMenu();
                }
            }, 200L);
        } else {
            reconnectLast(true);
        }
    }

    /**
     * Wizard countdown: pending is true from construction until onFinish has sent Unlock, and
     * nobutclick ignores presses while it is true.
     */
    public class UnlockCountdown extends CountDownTimer {
        private boolean pending = false;

        public UnlockCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.pending = true;
        }

        public boolean isPending() {
            return this.pending;
        }

        public void onFinish() {
            GMRCMainActivity.this.sharedState.sendCommandByName(GMRCMainActivity.this.carIndex, "Unlock", false);
            this.pending = false;
            GMRCMainActivity.this.wizardLabel.setText("Command Unlock sent! Is your car open? Please select Yes,No or Send again.");
        }

        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 8,999 ms remaining shows "8 seconds".
            GMRCMainActivity.this.wizardLabel.setText("First lock car. Command Unlock will be sent after " + Integer.toString(((int) millisUntilFinished) / 1000) + " seconds");
        }
    }

    /**
     * A start/stop press counts as activity, so the idle lock is postponed before the toggle.
     */
    public void handleButtonRelease(Button b) {
        resetIdleTimer();
        toggleStartStop(b);
    }
}
