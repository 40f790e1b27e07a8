/*
 * Retries a connection through a shared SocketClient off the UI thread, then reports the outcome
 * to two Handlers. onPostExecute runs on the UI thread and sends message code 4 to both handlers
 * when the client is connected, and 5 otherwise.
 */
package com.lansatec.gmpreheat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class ConnectTask extends AsyncTask<Object, Integer, Boolean>
{

    private Handler uiHandler,otherHandler;
    private SocketClient socketClient;
    private String host;
    private Integer port;

    /**
     * Arguments are positional: the client at 0, host at 1, port at 2 and the handlers at 5 and 6.
     * Indexes 3 and 4 are not read, but at least seven arguments must still be passed.
     */
    @Override
    protected Boolean doInBackground(Object... objects)
    {
        socketClient = (SocketClient)objects[0];
        host = (String)objects[1];
        port = (Integer)objects[2];
        uiHandler = (Handler)objects[5];
        otherHandler = (Handler)objects[6];
        Boolean success=false;
        int count=0;
        // At most 30 attempts with 100 ms pauses, stopping early on cancellation. Each connect may
        // block for up to 5 s, so a run where every attempt times out takes about two and a half
        // minutes.
        while (count < 30)
        {
            if (isCancelled())break;
            count++;
            try
            {
                Log.d("CCC","con try = "+Integer.toString(count));
                socketClient.connect(host, port);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            if (socketClient.isConnected())
            {
                success=true;
                break;
            }
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        Bundle uiBundle = new Bundle();
        Bundle otherBundle = new Bundle();
        int state=5;
        // The code is chosen from the client's current state, not from ok, and only the UI bundle
        // carries a device name. AsyncTask calls onCancelled instead of this method after
        // cancellation.
        if (socketClient.isConnected())
        {
            uiBundle.putString("device_name", "Wifi");
            state=4;
        }
        Message msg = uiHandler.obtainMessage(state);
        msg.setData(uiBundle);
        uiHandler.sendMessage(msg);
        msg = otherHandler.obtainMessage(state);
        msg.setData(otherBundle);
        otherHandler.sendMessage(msg);
        super.onPostExecute(ok);
    }
    protected void onCancelled()
    {
        Log.e("CCC", "cancelled");
        super.onCancelled();
    }
}
