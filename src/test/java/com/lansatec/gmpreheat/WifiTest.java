/*
 * Exercises the Wi-Fi link against a local adapter on loopback: connecting, polling and loss
 * detection, and rejection of an unknown adapter identification. It also covers the reconnect
 * button, with and without a remembered device, and checks that SocketClient delivers each read to
 * its handler as a separate message.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obdstub.WifiObdAdapter;

public class WifiTest extends AppTestBase {
    @Test
    public void connectsChecksSupportPollsAndNoticesLoss() throws Exception {
        GMRCMainActivity a = connectWifi();
        assertEquals("Connected to Wifi", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wifi", prefs.getString("lastdev", ""));
        // The adapter records every line it receives, so seeing AT shows the app went on sending
        // commands after the connection was set up.
        waitFor(() -> obd.lines.contains("AT"));
        // Closing the adapter drops the socket from its side, and the app must notice the loss on
        // its own.
        obd.close();
        waitFor(() -> "Connection lost".equals(toast()));
        assertEquals(View.VISIBLE, a.reconnectButton.getVisibility());
    }

    @Test
    public void unsupportedAdapterStopsTheLink() throws Exception {
        // This adapter answers at@1 with an identification other than
        // WifiObdAdapter.IDENTIFICATION, which the app must reject.
        startAdapter(0, "ELM327 v2.1");
        GMRCMainActivity a = startMain();
        menu(a, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> obd.lines.contains("at@1"));
        // Idles after at@1 arrives, so the reply is read and judged before the toast and link
        // state are checked.
        idle(3000);
        assertEquals("You device is not supported!", toast());
        assertFalse(app.tcpSession.isConnected());
        assertEquals(View.VISIBLE, a.reconnectButton.getVisibility());
    }

    @Test
    public void reconnectButtonRetriesTheRememberedAdapter() throws Exception {
        int port = freePort();
        // Nothing listens on this free port yet, so the first attempt fails; the small
        // reconnect_time keeps the next try within reach of waitFor.
        prefs.edit().putString("wifi_port", Integer.toString(port)).putString("lastdev", "Wifi")
                .putString("reconnect_time", "1").commit();
        GMRCMainActivity a = startMain();
        a.reconnectButton.performClick();
        waitFor(() -> "Connection fail".equals(toast()));
        // The adapter starts only now, with no further click, so the later success shows the app
        // retries the remembered adapter by itself.
        startAdapter(port, WifiObdAdapter.IDENTIFICATION);
        waitFor(() -> "Connected to Wifi".equals(toast()));
    }

    @Test
    public void reconnectButtonWithoutDeviceOpensMenu() {
        GMRCMainActivity a = startMain();
        a.reconnectButton.performClick();
        // With no lastdev stored there is no device to retry, so the click must open timeoutDialog
        // instead.
        idle(200);
        assertTrue(a.timeoutDialog.isShowing());
    }

    @Test
    public void eachReadKeepsItsBytesAndTheAdapterClosingEndsTheLink() throws Exception {
        List<String> received = new ArrayList<>();
        SocketClient client = new SocketClient(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what 2 are collected; arg1 gives how many bytes of obj were
                // read, so the string is cut to that length.
                if (msg.what == 2) received.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        });
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.connect("127.0.0.1", server.getLocalPort());
            try (Socket adapter = server.accept()) {
                OutputStream out = adapter.getOutputStream();
                out.write("OBDSTUB v1.0\r\r>".getBytes());
                // The pauses keep the two writes apart, so the client sees them as separate reads.
                Thread.sleep(300);
                out.write("OK\r\r>".getBytes());
                Thread.sleep(300);
            }
        }
        // Waits up to 100 × 20 ms = 2 s for the client to notice that the adapter closed the
        // socket.
        for (int i = 0; i < 100 && client.isConnected(); i++) Thread.sleep(20);
        assertFalse(client.isConnected());
        // Idling lets the main looper deliver the posted messages before the list is checked.
        idle(1);
        // If both messages shared one buffer, the first entry would show the second read's bytes,
        // so this equality proves each message keeps its own copy.
        assertEquals(Arrays.asList("OBDSTUB v1.0\r\r>", "OK\r\r>"), received);
    }
}
