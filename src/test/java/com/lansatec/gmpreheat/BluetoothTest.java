/*
 * Runs the app's Bluetooth paths against Robolectric's shadow adapter: picking a paired device and
 * exchanging bytes through the shadow RFCOMM socket, asking the user to turn Bluetooth on, keeping
 * an incoming link, and replacing one link with another. To reach the socket the app opened, a
 * test asks the same device for an RFCOMM socket with the same UUID, because Robolectric returns
 * one shared socket per device. The app's state field is compared by number: 0 after a disconnect,
 * 3 while a link is kept.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.UUID;

public class BluetoothTest extends AppTestBase {
    /**
     * The shadowed default adapter, shared by the helper and the tests; each test turns it on or
     * off itself.
     */
    final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void pickerConnectsOverRfcommPassesSupportCheckAndDisconnects() throws Exception {
        BluetoothDevice dev = pairOBDII();
        GMRCMainActivity a = startMain();
        menu(a, 0);
        idle(1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists paired devices by name, and item 0 is the only device that pairOBDII
        // registered.
        assertEquals("OBDII", picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        // This is not a new socket: Robolectric returns the one the app already opened for this
        // device, so its streams are the app's own.
        BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        waitFor(() -> "Connected to OBDII".equals(toast()));
        assertEquals("OBDII", prefs.getString("lastdev", ""));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The app writes five bytes, "at@1" and a carriage return; waiting for all five avoids
        // reading a partial command.
        waitFor(() -> available(sink) >= 5);
        byte[] sent = new byte[5];
        sink.read(sent);
        assertEquals("at@1\r", new String(sent));
        // Sends a reply that ends in the '>' prompt, after which the support check completes and
        // clears its timer.
        shadowOf(socket).getInputStreamFeeder().write("OBDSTUB v1.0\r\r>".getBytes());
        waitFor(() -> a.supportCheckTimer == null);

        // Menu item 2 disconnects; afterwards state must be 0 and the reconnect button must show.
        menu(a, 2);
        assertEquals(0, app.state);
        assertEquals(View.VISIBLE, a.reconnectButton.getVisibility());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenFindsNoPairedDevices() {
        bt.disable();
        GMRCMainActivity a = startMain();
        menu(a, 0);
        // With Bluetooth off, the app starts the enable request for a result instead of listing
        // devices; the test enables the adapter itself before returning RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        bt.enable();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(1);
        // No bonded devices were set in this test, so the list is empty and the app reports that.
        assertEquals("No paired devices!", toast());
    }

    @Test
    public void listeningKeepsAnIncomingLink() throws Exception {
        bt.enable();
        BluetoothDevice phone = bt.getRemoteDevice("00:11:22:33:44:66");
        app.initBluetooth(startMain(), true);
        // Reaches the private accept thread and its server socket by reflection, so renaming
        // either field breaks this test.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "acceptThread"), "serverSocket");
        shadowOf(server).deviceConnected(phone);
        // Polls real time for up to about 2 s (100 × 20 ms), because the accept runs on its own
        // thread and not on the looper.
        for (int i = 0; i < 100 && app.state != 3; i++) Thread.sleep(20);
        assertEquals(3, app.state);
    }

    @Test
    public void theOldLinksReaderLeavesANewLinkUp() throws Exception {
        BluetoothDevice dev = pairOBDII();
        prefs.edit().putBoolean("fpmode", true).commit();
        GMRCMainActivity a = startMain();
        menu(a, 0);
        idle(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        BluetoothSocket old = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        waitFor(() -> "Connected to OBDII".equals(toast()));
        idle(100);
        // Robolectric hands every device one socket; the next connect gets a fresh one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // Clears the first "Connected to OBDII" toast so that the next wait can only match the
        // second connection's toast.
        ShadowToast.reset();
        menu(a, 0);
        idle(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "Connected to OBDII".equals(toast()));
        idle(100);
        // The old socket's reader fails once the thread that fed it has ended.
        Thread feeder = new Thread(() -> {
            try {
                shadowOf(old).getInputStreamFeeder().write('>');
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        feeder.start();
        feeder.join();
        // Gives the old reader about 4 s of real time to fail and react; state must still be 3,
        // which means the new link stayed up.
        Thread.sleep(4000);
        assertEquals(3, app.state);
    }

    /** Bluetooth on, with one paired device named OBDII. */
    BluetoothDevice pairOBDII() {
        bt.enable();
        BluetoothDevice dev = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("OBDII");
        // Bonding the device to the adapter is what makes the picker list it.
        shadowOf(bt).setBondedDevices(Collections.singleton(dev));
        return dev;
    }

    /**
     * Wraps available() so that lambdas passed to waitFor, which cannot throw IOException, can use
     * it.
     */
    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
