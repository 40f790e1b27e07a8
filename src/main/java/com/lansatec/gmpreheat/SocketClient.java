/*
 * Keeps one TCP connection and reports traffic to a Handler. Incoming bytes arrive as message 2
 * from a background reader thread, and each sent string is echoed as message 3. connect opens the
 * socket and starts the reader, send writes on the caller's thread, and disconnect closes
 * everything. The volatile connected flag is the state these threads share.
 */
package com.lansatec.gmpreheat;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class SocketClient implements Runnable
{
    private Handler handler;
    private Socket socket;
    private volatile boolean connected;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Upper bound for each read, so one message 2 carries at most 8192 bytes.
     */
    private int bufferSize=1024*8;
    public SocketClient(Handler handler)
    {
        this.handler=handler;
        connected=false;
    }
    /**
     * Does nothing when already connected. It waits at most 5000 ms; on failure the new socket is
     * closed and the exception is rethrown, leaving connected false.
     */
    public void connect(String host, int port)
            throws IOException
    {
        if (!connected)
        {
            Log.d("TCP", "connecting-"+host + ":" + Integer.toString(port));
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port),5000);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            if (!socket.isConnected())
                throw new SocketTimeoutException("Socket connection timeout");
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // The flag is set before the reader starts because run loops only while it is true.
            connected = true;
            new Thread(this).start();
        }
    }
    public void disconnect()
    {
        Log.e("TCP Client", "disconect");
        // Clearing the flag first and then closing the input makes a blocked read in run fail,
        // which ends the reader thread.
        connected = false;
        if (this.input != null)
        {
            try
            {
                this.input.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        input = null;
        output = null;
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
        socket = null;
    }
    public boolean isConnected()
    {
        return connected;
    }
    public void send(String message)
            throws IOException
    {
        if (!connected) {
            throw new IOException("Not connected to server");
        }
        try
        {
            output.write(message.getBytes());
            // arg1 is the string's char count, while obj holds getBytes() in the platform charset,
            // whose length can differ for non-ASCII text.
            handler.sendMessage(handler.obtainMessage(3, message.length(), -1, message.getBytes()));
            this.output.flush();
        }
        catch (IOException e)
        {
            Log.e("TCP Client", "disc by send mess");
            disconnect();
        }
    }
    public void run()
    {
        byte[] buffer = new byte[bufferSize];
        // A local copy of the stream keeps this loop working after disconnect nulls the field.
        DataInputStream in = this.input;
        try
        {
            while (connected)
            {
                int count = in.read(buffer);
                // -1 means the peer closed the stream; the finally block then clears connected, so
                // later send calls throw.
                if (count < 0) break;
                if (count > 0) {
                    handler.sendMessage(handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)));
                }
                TimeUnit.MILLISECONDS.sleep(10);
            }
        }
        catch (IOException e)
        {
        } catch (InterruptedException e) {
            Log.e("TCP Client", "disc by read");
        }
        finally
        {
            Log.e("TCP Client", "finally");
            connected = false;
        }
    }
}
