/*
 * Launches the app's own launch activity in a new task once boot completes, but only when the
 * "start_boot" preference is true.
 */
package com.lansatec.gmpreheat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.e("GMRC","Boot start 1");
        boolean start = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_boot", false);
    	Log.e("GMRC","Boot start="+Boolean.toString(start));

        if (start && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent mainActivity = context.getPackageManager().getLaunchIntentForPackage("com.lansatec.gmpreheat"); //Launch application package
            // Starting an activity from a receiver's context, which has no activity task, needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity); //Launching the package when boot is finished.
        }
    }

}
