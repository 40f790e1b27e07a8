package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BluetoothTest extends AppTestBase {
    final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void pickerConnectsOverRfcommPassesSupportCheckAndDisconnects() throws Exception {
        bt.enable();
        BluetoothDevice dev = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("OBDII");
        shadowOf(bt).setBondedDevices(Collections.singleton(dev));
        GMRCMainActivity a = startMain();
        menu(a, 0);
        idle(1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OBDII", picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        waitFor(() -> "Connected to OBDII".equals(toast()));
        assertEquals("OBDII", prefs.getString("lastdev", ""));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor(() -> available(sink) >= 5);
        byte[] sent = new byte[5];
        sink.read(sent);
        assertEquals("at@1\r", new String(sent));
        shadowOf(socket).getInputStreamFeeder().write("OBDSTUB v1.0\r\r>".getBytes());
        waitFor(() -> a.supportCheckTimer == null);

        menu(a, 2);
        assertEquals(0, app.state);
        assertEquals(View.VISIBLE, a.rcButton.getVisibility());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenFindsNoPairedDevices() {
        bt.disable();
        GMRCMainActivity a = startMain();
        menu(a, 0);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        bt.enable();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(1);
        assertEquals("No paired devices!", toast());
    }

    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
