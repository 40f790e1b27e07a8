/*
 * On any broadcast it receives, logs a message and starts GMRCService with the application
 * context, whatever the intent's action.
 */
package com.lansatec.gmpreheat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GMRC", "Restart received");

        Intent serviceIntent = new Intent(context.getApplicationContext(), GMRCService.class);
        context.startService(serviceIntent);
    }
}
