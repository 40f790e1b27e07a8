/*
 * Preferences screen that checks three timing values as they change, shows the app version and
 * offers a test Unlock command. It publishes a static instance so the test-button preference can
 * reach sendUnlockCommand. While the screen exists, it broadcasts a ping on a repeating timer. On
 * pause and on resume it broadcasts an activity-state extra of "1" and "0" respectively.
 */
package com.lansatec.gmpreheat;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private BluetoothAdapter bluetoothAdapter;

    protected GMRCShared shared = null;

    /**
     * Set in onCreate and read by TestButton to send the test command.
     */
    public static SettingsActivity instance;
    SharedPreferences prefs;

    public void sendUnlockCommand(){
        // The car number comes from the selected_car preference, which is stored as a string and
        // defaults to "1".
        int selectedCar = shared.parseIntSafe(prefs.getString("selected_car", "1"));
        Log.e("SET", Integer.toString(selectedCar));

        shared.runCommandByName(selectedCar, "Unlock");
        Toast.makeText(SettingsActivity.this, "Command Unlock sent!", 4000).show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTheme(android.R.style.Theme_Holo_NoActionBar);

        shared = (GMRCShared) getApplication();
        shared.loadCarNames();
        instance = this;

        addPreferencesFromResource(R.layout.settings);

        prefs = getPreferenceScreen().getSharedPreferences();
        // Registered here and unregistered in onDestroy, so the checks run only while this screen
        // exists.
        prefs.registerOnSharedPreferenceChangeListener(this);

        setTheme(R.style.PrefTheme);

        Preference prefversion = findPreference("eversion");
        if(prefversion!=null){
            try {
                // The version summary comes from the installed package info; if the package is not
                // found, a fallback text is shown.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                prefversion.setSummary(version);
            } catch (PackageManager.NameNotFoundException e) {
                prefversion.setSummary("Can't read version");
            }
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The first ping goes out one second after creation, and each run then schedules the next.
        handler.postDelayed(pingRunnable, 1000);

    }

    @Override
    protected void onDestroy() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Removing the callback ends the ping chain, which otherwise keeps rescheduling itself
        // through the handler.
        handler.removeCallbacks(pingRunnable);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Intent intent = new Intent("com.lansatec.gmpreheat.broadcastmess.activitystate");
        intent.putExtra("astate", "1");
        sendBroadcast(intent);
        super.onPause();
    }


    @Override
    protected void onResume() {
        Intent intent = new Intent("com.lansatec.gmpreheat.broadcastmess.activitystate");
        intent.putExtra("astate", "0");
        sendBroadcast(intent);
        super.onResume();
    }

    final Handler handler = new Handler();

    Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // send broadcast message
            Intent intent = new Intent("com.lansatec.gmpreheat.broadcastmess.activityping");
            sendBroadcast(intent);
            // re-run code after 10 seconds
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Matching uses contains, so any key containing this text is checked. Values outside 5 to
        // 60 are reset to 15; for example, 90 becomes 15.
        if(key.contains("sstop_time")){
            int sstop = shared.parseIntSafe(sharedPreferences.getString("sstop_time", "15"));
            if(sstop<5 || sstop>60){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sstop_time", "15");
                // Writing the default back triggers this listener again, but the new value is in
                // range, so it stops there.
                editor.apply();
                Toast.makeText(SettingsActivity.this, "BT search max time must be from 5 to 60 sec!", 5000).show();

                EditTextPreference field = (EditTextPreference)findPreference("sstop_time");
                // Updates the preference widget so its shown text matches the reset value.
                field.setText("15");

            }
        }

        if(key.contains("reconnect_time")){
            int stime = shared.parseIntSafe(sharedPreferences.getString("reconnect_time", "60"));
            // Zero or negative values are reset to 60; there is no upper limit.
            if(stime<=0){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("reconnect_time", "60");
                editor.apply();
                Toast.makeText(SettingsActivity.this, "Reconnect time must be at least 1 sec!", 5000).show();

                EditTextPreference field = (EditTextPreference)findPreference("reconnect_time");
                field.setText("60");

            }
        }

        if(key.contains("disconnect_time")){
            int stime = shared.parseIntSafe(sharedPreferences.getString("disconnect_time", "10"));
            // Same rule as reconnect_time, with 10 as the reset value.
            if(stime<=0){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("disconnect_time", "10");
                editor.apply();
                Toast.makeText(SettingsActivity.this, "Disconnect time must be at least 1 min!", 5000).show();

                EditTextPreference field = (EditTextPreference)findPreference("disconnect_time");
                field.setText("10");

            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
