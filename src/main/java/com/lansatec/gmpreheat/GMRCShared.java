/*
 * Keeps the app-wide link to a remote serial device, over a Bluetooth RFCOMM socket or a TCP
 * session, and feeds it a paced queue of text commands. Callers pick a transport with
 * connectByName or connectTcp, then call sendCommand, sendCommandByName or runCommandByName.
 * enqueueCommands splits the text into the paired commandQueue and delayQueue. sendNextCommand
 * sends the head and arms a CommandTimer whose finish sends the next one. Received bytes from
 * either transport reach uiHandler as message 2, and connection changes pass through setState
 * under the instance lock. onCreate opens the SQLite database and restores it from a bundled asset
 * when the cars table is empty or missing.
 */
package com.lansatec.gmpreheat;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GMRCShared extends Application {
	// UUIDs:
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * One-shot pacing timer whose whole duration is one command's delay; the tick interval equals
	 * the duration, so only onFinish does any work.
	 */
	public class CommandTimer extends CountDownTimer {

		public CommandTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Each send arms a new timer, so this chain is what walks a multi-line command through
			// the queue one entry per delay.
			if (commandQueue.size()>0)
			{
				sendNextCommand();
			}
			else
			{
				// The queue has drained, so the reply sequence the caller flagged is over.
				pendingReply = false;
			}			
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	
	/**
	 * Decrypts the ccom column read in sendCommandByName and runCommandByName, using the key
	 * string returned by NativeFunc.
	 */
	private CryptoUtil commandDecoder= new CryptoUtil(); // for command decoding

	/**
	 * writeLog returns at once unless this is true.
	 */
	public boolean debugLog = false;
	/**
	 * Set by initBluetooth; startAccept does nothing while it is false.
	 */
	boolean listenEnabled = false;
	/**
	 * copyDatabase sets this to true; only the asset restore in onCreate clears it again.
	 */
	public boolean dbRestoring =false;
	/**
	 * Selects the transport: connectTcp sets it and connectByName clears it, and sendNextCommand,
	 * enqueueCommands, sendCommand and stopAll branch on it.
	 */
	public boolean tcpMode = false;
	
	/**
	 * Built in onCreate around tcpReadHandler and handed to ConnectTask by connectTcp.
	 */
	public SocketClient tcpSession = null;
	private ConnectTask tcpConnectTask = null;

	// Intent request codes
	public final Integer REQUESTENABLEBT = 1;

	// Member fields

	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Listening side of Bluetooth; at most one accept loop is kept, and onSocketConnected cancels
	 * it once a link exists.
	 */
	private AcceptThread acceptThread;
	/**
	 * Outgoing connect attempt in progress; it clears itself under the lock before handing its
	 * socket on.
	 */
	private ConnectThread connectThread;
	/**
	 * Thread owning the live Bluetooth socket; this and the two fields above are read and replaced
	 * under the GMRCShared instance lock.
	 */
	private ConnectedThread connectedThread;
	/**
	 * Holds one of STATE_NONE to STATE_CONNECTED. It is normally written through setState, but
	 * startAccept writes it directly, so that path does not cancel the disconnect timer.
	 */
	public int state;

	/**
	 * Rebuilt from the bonded devices by refreshPairedDevices.
	 */
	public List<String> pairedDeviceNames = new ArrayList<String>();

	DbHelper databaseHelper = null;
	SQLiteDatabase database = null;

	// prefs
	public int delay = 100;
	public boolean plandEnabled = false;
	public int conDelay = 1000;
	public boolean fpMode = false;

	public boolean keepScreen = true;
	public boolean btVisible = false;

	/**
	 * Set by sendCommandByName from its caller and cleared once the queue runs empty.
	 */
	public boolean pendingReply = false;

	// wifi settings
	public String wifiIp = "";
	/**
	 * Replaced by loadPreferences. Text that does not parse becomes 0.
	 */
	public int wifiPort = 23;

	/**
	 * loadPreferences falls back to 60 when the stored value parses to zero or less.
	 */
	public int reconnectTime = 60;
	/**
	 * Minutes of idle time before DisconnectTimer closes the link; loadPreferences falls back to
	 * 10 for values of zero or less.
	 */
	public int disconnectTime = 10; // min
	/**
	 * Parsed from a string preference, so text that is not a number gives 0.
	 */
	public int selectedCar = 1;
	/**
	 * When set, sendCommand and sendCommandByName drop their input; runCommandByName does not
	 * check it.
	 */
	public boolean	commandsLocked = false;
	
	/**
	 * connectByName stores the requested name here only when no adapter has been fetched yet, and
	 * clears it on every other call.
	 */
	public String targetDeviceName = "";

	/**
	 * Parallel to delayQueue: index i of both describes one command. enqueueCommands adds pairs,
	 * sendNextCommand removes the head pair, and stopAll(true) clears both, so the two lists must
	 * stay the same length.
	 */
	public List<String> commandQueue = new ArrayList<String>();
	List<Integer> delayQueue = new ArrayList<Integer>();

	/**
	 * At most one is active; cancelResponseTimer runs before each new one is created.
	 */
	CommandTimer responseTimer = null;
	DisconnectTimer disconnectTimer = null;

	/**
	 * Must be assigned by the UI before any connect, stop or notify call, since each posts to it.
	 * The message codes are 2 for bytes received, 3 for bytes written, 4 for connected with
	 * device_name, 5 for a failed connect, 6 for a disconnect, 7 when listening starts, 8 when the
	 * paired list is refreshed, 15 when sendCommand queued while unlinked, and 16 after stopAll.
	 */
	public Handler uiHandler;
	private SubscriptionManager cache;

	/**
	 * Passed to ConnectTask. On message 4 it starts sending whatever was queued while the TCP
	 * session was down.
	 */
	private final Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4) // connected event
			{
				Log.e("TTT", "conn post");
				sendNextCommand();
			}
		}
	};

	public SubscriptionManager getCache() {
		return cache;
	}

	// our tcp read pipe
	private Handler tcpReadHandler;

	/**
	 * Makes an outgoing RFCOMM connection: the constructor creates the socket, and run blocks in
	 * connect, then hands the socket to onSocketConnected.
	 */
	private class ConnectThread extends Thread {

		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		public ConnectThread(BluetoothDevice dev) {
			BluetoothSocket tmp = null;
			if (dev == null)
				Log.i("EML", "device == NULL");
			device = dev;

			// If creation fails, socket stays null and run reports connectionFailed instead of
			// connecting.
			try {
				tmp = dev.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e("EML", "create() failed", e);
			}
			socket = tmp;
		}

		@Override
		public void run() {
			Log.i("EML", "BEGIN mConnectThread");
			setName("ConnectThread");
			if (socket == null) {
				Log.d("EML", "mm NULL");
				connectionFailed();
				return;
			}

			if (bluetoothAdapter == null) {
				Log.d("EML", "bta NULL");
				connectionFailed();
				return;
			}

			// An active discovery scan slows RFCOMM connects, so it is stopped first.
			bluetoothAdapter.cancelDiscovery();
			Log.d("EML", "cr1");
			try {
				// Blocks until the link is made or fails; cancel closing the socket from another
				// thread also makes it throw.
				socket.connect();
				Log.d("EML", "cr2");
			} catch (IOException e) {

				Log.d("EML", "cr3");
				connectionFailed();
				try {
					Log.d("EML", "cr4");
					socket.close();
				} catch (IOException e2) {
					Log.e("EML",
							"unable to close() socket during connection failure",
							e2);
				}
				return;
			}
			Log.d("EML", "cr55");

			// The field is cleared under the lock first; otherwise onSocketConnected would call
			// cancel on this thread and close the socket that was just connected.
			synchronized (GMRCShared.this) {
				connectThread = null;
			}
			Log.d("EML", "cr56");
			onSocketConnected(socket, device);
		}

		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e("EML", "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Owns a connected Bluetooth socket: run loops on reads and posts them to the UI, and write
	 * sends bytes from the caller's thread.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		public ConnectedThread(BluetoothSocket sock) {
			Log.d("EML", "create ConnectedThread");
			socket = sock;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = sock.getInputStream();
				tmpOut = sock.getOutputStream();
			} catch (IOException e) {
				Log.e("EML", "temp sockets not created", e);
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		@Override
		public void run() {
			Log.i("EML", "BEGIN mConnectedThread");
			// Each message 2 carries its own copy of the bytes read, arg1 long.
			byte[] buffer = new byte[1024];
			int bytes;

			while (true) {
				try {
					// An IOException here, including one from cancel closing the socket, ends the
					// thread through connectionLost, unless a newer link is made or being made.
					bytes = inputStream.read(buffer);
					Log.d("EML", "on read=" + new String(buffer, 0, bytes));
					uiHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes))
							.sendToTarget();
				} catch (IOException e) {
					Log.e("EML", "disconnected", e);
					synchronized (GMRCShared.this) {
						// After a plain stopAll all three fields are null, so the condition is
						// false and connectionLost still runs, which posts message 6 even for a
						// deliberate stop.
						if (connectedThread != this && (connectedThread != null || connectThread != null)) break;
					}
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Message 3 is posted only after a successful write; a failed write is only logged, so the
		 * caller is not told.
		 */
		public void write(byte[] buffer) {
			try {
				outputStream.write(buffer);
				uiHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e("EML", "Exception during write", e);
			}
		}

		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e("EML", "close() of connect socket failed", e);
			}
		}

	}

	/**
	 * Server side: listens on SPP_UUID and takes incoming links until state reaches
	 * STATE_CONNECTED.
	 */
	private class AcceptThread extends Thread {

		private final BluetoothServerSocket serverSocket;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;

			try {
				tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(
						"EML bluetooth talk", SPP_UUID);
			} catch (IOException e) {
				Log.e("EML", "listen() failed", e);
			}
			serverSocket = tmp;
		}

		@Override
		public void run() {

			Log.d("EML", "BEGIN mAcceptThread" + this);
			setName("AcceptThread");
			BluetoothSocket socket = null;

			// Listen to the server socket if we're not connected
			while (state != STATE_CONNECTED) {
				try {
					Log.d("EML", "aa1");
					socket = serverSocket.accept();
					Log.d("EML", "aa2");
				} catch (IOException e) {
					Log.e("EML", "accept() failed", e);
					// cancel closes serverSocket, which makes accept throw; this break is how the
					// loop is stopped.
					break;
				}

				// If a connection was accepted
				if (socket != null) {
					// state is checked under the same lock that connectDevice and
					// onSocketConnected hold, so an accepted socket cannot race an outgoing
					// connect.
					synchronized (GMRCShared.this) {
						switch (state) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							Log.d("EML", "aa3");
							// onSocketConnected cancels this thread's server socket and sets
							// STATE_CONNECTED, so the outer loop ends after this pass.
							onSocketConnected(socket, socket.getRemoteDevice());
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							// Either not ready or already connected. Terminate
							// new socket.
							try {
								Log.d("EML", "aa4");
								socket.close();
							} catch (IOException e) {
								Log.e("EML", "Could not close unwanted socket",
										e);
							}
							break;
						}
					}
				}
			}
			Log.i("EML", "END mAcceptThread");

		}

		public void cancel() {
			Log.d("EML", "cancel " + this);
			try {
				serverSocket.close();
			} catch (IOException e) {
				Log.e("EML", "close() of server failed", e);
			}
		}
	}

	/**
	 * Every transition cancels the idle disconnect timer, so no armed timer outlives a connection
	 * change.
	 */
	private synchronized void setState(int newState) {
		cancelDisconnectTimer();
		Log.d("EML", "setState() " + state + " -> " + newState);
		state = newState;
	}

	/**
	 * The net result is STATE_NONE, because stopAll overrides the LISTEN set here. The queue is
	 * cleared, and messages 16 then 5 are posted.
	 */
	private void connectionFailed() {

		setState(STATE_LISTEN);
		Log.d("EML", "Connection FAIL");
		stopAll(true);
		Message msg = uiHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Same teardown as connectionFailed, but the UI gets message 16 followed by message 6.
	 */
	private void connectionLost() {
		setState(STATE_LISTEN);
		Log.d("EML", "Connection LOST");
		stopAll(true);
		notifyDisconnect();
	}

	/**
	 * A pending connect is cancelled only while STATE_CONNECTING, and any live link is always
	 * closed; the accept thread keeps running until a link completes.
	 */
	public synchronized void connectDevice(BluetoothDevice device) {
		Log.d("EML", "connect to: " + device);

		if (state == STATE_CONNECTING) // Cancel any thread attempting to make a
										// connection
		{
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}

		if (connectedThread != null) // Cancel any thread currently running a
										// connection
		{
			connectedThread.cancel();
			connectedThread = null;
		}

		connectThread = new ConnectThread(device); // Start the thread to
													// connect with the given
													// device
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Reached from both ConnectThread and AcceptThread. It replaces every other thread with one
	 * ConnectedThread, posts message 4 with the device name, and sets the state last.
	 */
	public synchronized void onSocketConnected(BluetoothSocket socket,
			BluetoothDevice device) {
		Log.d("EML", "connected");

		// Cancel the thread that completed the connection
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Cancel the accept thread because we only want to connect to one
		// device
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		// Send the name of the connected device back to the UI Activity

		Message msg = uiHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		uiHandler.sendMessage(msg);

		// Until this point sendBytes drops data, since it checks for STATE_CONNECTED.
		setState(STATE_CONNECTED);
	}

	/**
	 * Needs bluetoothAdapter to be set, since refreshPairedDevices uses it. Posts message 8 and
	 * then message 7.
	 */
	public void startAccept() {
		if (!listenEnabled)
			return;
		state = STATE_LISTEN;
		refreshPairedDevices();

		acceptThread = new AcceptThread();
		acceptThread.start();

		Message msg = uiHandler.obtainMessage(7);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		uiHandler.sendMessage(msg);

	}

	public void cancelDisconnectTimer() {
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}
	}

	/**
	 * Idle timeout: when it runs out, stopAll(true) drops the link and every queued command.
	 */
	public class DisconnectTimer extends CountDownTimer {

		public DisconnectTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Log.e("DSC", "end discon timer");
			stopAll(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	public void startDisconnectTimer() {
		cancelDisconnectTimer();
		// For example, 10 minutes gives 600000 ms; values above 35791 minutes overflow int.
		int millis = disconnectTime * 60 * 1000;
		disconnectTimer = new DisconnectTimer(millis, 1000);
		disconnectTimer.start();
		Log.e("DSC", "start discon timer " + Integer.toString(disconnectTime));
	}

	/**
	 * With clearPending false the queues survive, so connectByName and connectTcp can carry queued
	 * commands into a new link. The method always ends in STATE_NONE and posts message 16.
	 */
	public synchronized void stopAll(boolean clearPending) {
		if (clearPending) {
			commandQueue.clear();
			delayQueue.clear();
		}
		cancelResponseTimer();
		Log.d("EML", "stop");
		if (tcpMode)
			tcpSession.disconnect();

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}

		setState(STATE_NONE);
		Message msg = uiHandler.obtainMessage(16);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		uiHandler.sendMessage(msg);

	}

	public void cancelResponseTimer() {
		if (responseTimer != null) {
			responseTimer.cancel();
			responseTimer = null;
		}
	}

	// methods
	public void loadPreferences() {
		// Most numeric settings are stored as strings and go through parseIntSafe, so bad text
		// becomes 0. Because one catch covers everything, an exception leaves the fields assigned
		// before it updated and the rest unchanged.
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			delay = prefs.getInt("delay", 100);

			wifiIp = prefs.getString("wifi_ip", getBaseContext().getString(R.string.pref_wip_def));
			wifiPort = parseIntSafe(prefs.getString("wifi_port", getBaseContext().getString(R.string.pref_wport_def)) );

			int delayAT = parseIntSafe( prefs.getString("atsp_delay", getBaseContext().getString(R.string.pref_atspdelay_def)));
			int statDelay = parseIntSafe( prefs.getString("stat_delay",getBaseContext().getString(R.string.pref_sdelay_def)));

			btVisible = prefs.getBoolean("bt_visibility", false);
			keepScreen = prefs.getBoolean("keep_screen", false);
			plandEnabled = prefs.getBoolean("pland", false);
			selectedCar = parseIntSafe( prefs.getString("selected_car", "1"));
			reconnectTime = parseIntSafe(prefs.getString("reconnect_time", "60"));
			
			disconnectTime = parseIntSafe(prefs.getString("disconnect_time", "10"));
			
			if (reconnectTime<=0)reconnectTime=60;
			if (disconnectTime<=0)disconnectTime=10;
			
			// Unlike the value of 100 used for delay, this default is the string "1".
			conDelay = parseIntSafe(prefs.getString("con_delay", "1"));
			int signalTime = parseIntSafe(prefs.getString("sstop_time", "15"));
			fpMode = prefs.getBoolean("fpmode",false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * connectedThread is copied under the lock and written outside it, so a slow socket write does
	 * not block other synchronized methods. Without a link the bytes are silently dropped.
	 */
	public void sendBytes(byte[] buff) {

		ConnectedThread r;
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			r = connectedThread;
		}
		r.write(buff);

	}

	/**
	 * Any parse failure gives 0: for example "abc", " 42" and null, since Integer.parseInt throws
	 * NumberFormatException for null.
	 */
	public int parseIntSafe(String val) {
		int result = 0;
		try {
			result = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	// bt stuff

	public void initBluetooth(AppCompatActivity activity,boolean listenBT) {
		// If the adapter is off, the method only asks the activity to enable it under
		// REQUESTENABLEBT, and listening waits for a later call. Without an adapter, nothing
		// happens.
		listenEnabled = listenBT;
		// Get local Bluetooth

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean enabled = false;
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableIntent, REQUESTENABLEBT);
			} else {
				enabled = true;
			}
		}
		if (enabled) {
			startAccept();
		}

	}

	/**
	 * Values of state. AcceptThread keeps accepting while it is not STATE_CONNECTED.
	 */
	final static int STATE_NONE = 0;

	final static int STATE_LISTEN = 1; // we listen

	final static int STATE_CONNECTING = 2; // BT device connection in
	// pending state
	final static int STATE_CONNECTED = 3;

	/**
	 * Stops the current link first, which leaves STATE_NONE. If no adapter was fetched yet, it
	 * only remembers the name and initialises Bluetooth. Otherwise it connects to the first bonded
	 * device whose name matches exactly; with no match, nothing is started and no message is
	 * posted.
	 */
	public void connectByName(String targetName,AppCompatActivity activity, boolean stopall) {
		stopAll(stopall);
		tcpMode = false;
		targetDeviceName = "";
		if (bluetoothAdapter == null) {

			targetDeviceName = targetName;
			initBluetooth(activity,true);
			return;
		}

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			if (device.getName().equals(targetName)) {

				connectDevice(device);
				break;
			}
		}
	}

	public void connectTcp(boolean stopall) {
		stopAll(stopall);
		tcpMode = true;
		tcpConnectTask = new ConnectTask();
		// From API 11 the plain execute runs AsyncTasks one at a time, so the pool executor keeps
		// the connect from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tcpConnectTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					tcpSession, 
					wifiIp,
					wifiPort,
					tcpConnectTask,
					getBaseContext(),
					uiHandler,
					commandHandler
					);
		} else {

			tcpConnectTask.execute(
					tcpSession, 
					wifiIp,
					wifiPort,
					tcpConnectTask,
					getBaseContext(),
					uiHandler,
					commandHandler);
		}
	}

	/**
	 * Returns carname from every row of cars in query order, or an empty list when there are none.
	 */
	public List<String> loadCarNames() {
		List<String> allvalues = new ArrayList<String>();
		Cursor cr = database.query("cars", null, null, null, null, null, null);
		if (cr.moveToFirst()) {
			int carnameindex = cr.getColumnIndex("carname");
			do {

				allvalues.add(cr.getString(carnameindex));

			} while (cr.moveToNext());

		}
		cr.close();
		return allvalues;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		databaseHelper = new DbHelper(getApplicationContext());
		database = databaseHelper.getWritableDatabase();
		cache = new SubscriptionManager(getApplicationContext());

		boolean tableExists = false;
		try {
			Cursor cr = database.query("cars", null, null, null, null, null,
					null);
			// An empty table is treated the same as a missing one; both trigger the asset restore.
			if (cr.getCount() == 0) {
				cr.close();
				tableExists = false;
			}
			else
			{
				cr.close();
				tableExists = true;
			}

		} catch (Exception e) {
			tableExists = false;
		}

		if (!tableExists) {
			// The file is replaced only while no connection holds it open.
			databaseHelper.close();
			copyDatabase(true);
			database = databaseHelper.getWritableDatabase();
			dbRestoring = false;
			
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		delay = prefs.getInt("delay", 100);

		// Reshapes TCP reads to match Bluetooth ones (message 2, arg1 the length, obj the bytes),
		// so the UI handles both transports the same way.
		tcpReadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				byte[] readBuf = (byte[]) msg.obj;
				Log.e("TCPclread", new String(readBuf));
				uiHandler.obtainMessage(2, readBuf.length, -1, readBuf)
						.sendToTarget();

			}
		};
		tcpSession = new SocketClient(tcpReadHandler);


		Log.e("elmShared", "on create");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Tears down any link and queue before closing the database.
		stopAll(true);
		if (database != null)
			database.close();
		if (databaseHelper != null)
			databaseHelper.close();
		Log.e("elmShared", "on terminate");
	}

	// devices stuff
	public boolean refreshPairedDevices() {
		// Needs a non-null bluetoothAdapter. Rebuilds the name list, posts message 8, and returns
		// true when at least one device is bonded.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();
		pairedDeviceNames.clear();
		for (BluetoothDevice dev : pairedDevices) {
			pairedDeviceNames.add(dev.getName());
		}

		Message msg = uiHandler.obtainMessage(8);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		uiHandler.sendMessage(msg);

		return pairedDeviceNames.size() > 0;
	}

	/**
	 * With fromAssets, the bundled elmcom.db is written over the app's elmcom database. Otherwise
	 * the backup under external storage is copied over it and the path is shown. Callers must
	 * close open connections first, and any failure is shown as a toast.
	 */
	public void copyDatabase(boolean fromAssets){
		dbRestoring = true;
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			FileChannel source = null;
			FileChannel destination = null;

			String backupDBPath = "/gmpreheatbkp/elmcom";
			File currentDB = new File(data, "//data//com.lansatec.gmpreheat//databases//elmcom");
			File backupDB = new File(sd, backupDBPath);

			String state = Environment.getExternalStorageState();
			// Even the asset restore needs external storage mounted; when it is not, nothing is
			// copied and onCreate reopens the old file.
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				if (fromAssets) {

					InputStream myInput = getBaseContext().getAssets().open(
							"elmcom.db");

					File df = new File("//data//com.lansatec.gmpreheat//databases//elmcom");
					if (!df.exists()){
						df.mkdir();
					}
					
					// Open the empty db as the output stream
					OutputStream myOutput = new FileOutputStream(getDatabasePath("elmcom"));
					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at end of stream, which ends the copy.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					// Close the streams
					myOutput.flush();
					myInput.close();
					myOutput.close();

				} else {

					source = new FileInputStream(backupDB).getChannel();
					destination = new FileOutputStream(currentDB)
							.getChannel();
					destination.transferFrom(source, 0, source.size());
					source.close();
					destination.close();
					Toast.makeText(getBaseContext(),
							currentDB.toString(), Toast.LENGTH_LONG)
							.show();
				}
			}
		} catch (Exception e) {

			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
					.show();

		}

	}

	public void writeLog (String mess)
	{
		// Appends one line of the form yyyyMMdd_HHmmss:message to gmrclog.txt at the external
		// storage root, creating the file when needed.
		if (!debugLog)return;
		String dir = Environment.getExternalStorageDirectory().getPath()+"/";
		
		try
		{
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String ctime = s.format(new Date());
						
			File file = new File(dir+"gmrclog.txt");
			
			if (!file.exists()) {
				file.createNewFile();
			}

			BufferedWriter wloger= new BufferedWriter
					(new FileWriter(file,true));

			wloger.append(ctime+":"+mess);
			wloger.newLine();
			wloger.flush();
			wloger.close();
					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return;
	}
	
	public void sendNextCommand()
	{
		// Pops the head pair, appends a CR, sends it and arms a timer for that command's delay.
		// For example, queues ["ATZ","010C"] and [100,500] send ATZ, wait 100 ms, send 010C, wait
		// 500 ms, then clear pendingReply.
		if (commandQueue.size()==0)
		{
			pendingReply = false;
			return;
		}
		
		int cdelay = delayQueue.get(0);
		
		String command = commandQueue.get(0)+"\r";
		// The added CR does not affect this prefix test.
		boolean supportCheck = command.startsWith("at@1");
		commandQueue.remove(0);
		delayQueue.remove(0);

		if( tcpMode )
		{
			if( tcpSession.isConnected())
			{
				
				 try {
					 tcpSession.send(command);
					 
					 // On TCP the idle timer restarts only for commands not starting with AT whose
					 // length with the CR is not 3. For example, "01\r" and "ATZ\r" skip it, while
					 // "0100\r" restarts it.
					 if (!command.startsWith("AT"))
					  if (command.length() != 3) startDisconnectTimer();
				} catch (IOException e) {
					e.printStackTrace();
					notifyDisconnect();
					stopAll(true);
						
				}
			}
			// Checked after the send so that a throw or a dropped session both end in
			// notifyDisconnect and stopAll.
			if (!tcpSession.isConnected())
			{
				notifyDisconnect();
				stopAll(true);
			}
			
		}
		else
		if (state == STATE_CONNECTED)
		{
			Log.e("TTT","send="+command);
			// Bluetooth restarts the idle timer for every command, unlike the TCP branch.
			sendBytes(command.getBytes());
			startDisconnectTimer();
		}
	
		cancelResponseTimer();

		// "at@1" commands get no response timer unless fpMode is set
		boolean needSetTimer = (!supportCheck ) | fpMode;
		// When no timer is armed the chain stops, and the rest of the queue waits for another
		// sendNextCommand call.
		if ( needSetTimer ){
			responseTimer  = new CommandTimer(cdelay,cdelay);
			responseTimer.start();
		}

	}
	
	/**
	 * Splits the text at newlines and strips CR and LF. Each line may end in #ms to set its own
	 * delay. For example, "ATZ#500\r\nATE0\n010C" queues (ATZ,500), (ATE0,delay), (010C,delay). A
	 * blank line inside the text queues an empty command. Nothing is sent here, and with
	 * needconnected and no link nothing is queued.
	 */
	public void enqueueCommands(String commands,boolean needconnected)
	{
		if (needconnected)
		{
			if (tcpMode )
			{
				if(!tcpSession.isConnected())
					return;
			}
			else
			if (state !=STATE_CONNECTED)
				return;
		}
		if (commands.equals(""))
        	return;
	
		// The pacing chain pauses while lines are added; the caller's sendNextCommand or the
		// connect message starts it again.
		cancelResponseTimer();
		
		
		String rem,one;
        while (commands.length()>0)
		{
			if (commands.contains("\n"))
			{
				one = commands.substring(0,
						commands.indexOf("\n")+1) ;
				rem = commands.substring(
						commands.indexOf("\n")+1, commands.length());
				
				commands = one;
			}
			else
			{
				rem = "";
				
				
			}
						
			if (commands.contains("\n"))
			 commands = commands.replace("\n", "");
			
			if (commands.contains("\r"))
				commands = commands.replace("\r", "");
			
			//check suffix
			if (commands.contains("#"))
			{
				// Only the first # splits the line: "AT#1#2" gives AT with delay text "1#2", which
				// parses to 0, so the default delay is used.
				String com = commands.substring(0,commands.indexOf("#") );
				String delayText = commands.substring(commands.indexOf("#")+1); 
		
				commandQueue.add(com);
				int commandDelay = parseIntSafe(delayText);
				if (commandDelay==0)
					commandDelay = delay;
				delayQueue.add(commandDelay);
			}
			else
			{
				commandQueue.add(commands);
				delayQueue.add(delay);
			}
			commands = rem;
			
		}
		
	}
	
	public void sendCommand(String commands)
	{
		if (commandsLocked)
		{
			
			return;
		}
		// Only the Bluetooth state is checked here, even in TCP mode. When it is not CONNECTED,
		// the text is queued and message 15 is posted for the UI.
		boolean doconnect = (state != STATE_CONNECTED );
		if ( doconnect){			
			enqueueCommands(commands,false);
			notifyUi(15,"","");
			return;
		}
		
		boolean conn = state==STATE_CONNECTED;
		if (tcpMode)
			conn = tcpSession.isConnected();
		
		if( conn )
		{
			enqueueCommands(commands,true);
			sendNextCommand();
			
		}
		else
		{
			// The TCP link ended under a connected state.
			notifyDisconnect();
			stopAll(true);
		}
	}
	
	public void sendCommandByName(int carid, String commandName,boolean pending)
	{
		
		if (commandsLocked){
			return;
		}
		// Logged only after the lock check, so locked calls leave no trace.
		writeLog("send com fdb-"+commandName);
		if (carid<=0)
			return;
		// If several rows share the name and car id, only the first is used.
		Cursor c =database.rawQuery("select * from commands where (cname = ?)and(carid=?) ;", new String[]{ commandName,Integer.toString(carid) });
		if (c.getCount()==0)
		{
			Toast.makeText(getBaseContext(),"Command with this name not found!", Toast.LENGTH_LONG).show();
			c.close();
			return;
		}
		c.moveToFirst();
		String com="";
		int colIdx=c.getColumnIndex("ccom");
		try{
			com=c.getString(colIdx);
			// The stored command text is ciphertext; the key comes from the native call, and any
			// failure is logged and the command dropped.
			String fd = NativeFunc.invokeNativeFunction();
			com = commandDecoder.decrypt(fd, com);
			
		}
		  catch(Exception e)
		  {
			  Log.e("MDERR1",e.getMessage());
			  c.close();
			  return;
		  }
		c.close();
		// Set before sending, so CommandTimer clears it only once this command's queue runs out.
		pendingReply=pending;	
		sendCommand(com);	
	}
	
	/**
	 * Performs the same lookup and decryption as sendCommandByName, but ignores commandsLocked,
	 * writes no log, always clears pendingReply, and repeats sendCommand's send logic inline.
	 */
	public void runCommandByName(int carid, String commandName)
	{
		
		if (carid<=0)
			return;
		Cursor c =database.rawQuery("select * from commands where (cname = ?)and(carid=?) ;", new String[]{ commandName,Integer.toString(carid) });
		if (c.getCount()==0)
		{
			Toast.makeText(getBaseContext(),"Command with this name not found!", Toast.LENGTH_LONG).show();
			c.close();
			return;
		}
		c.moveToFirst();
		String com="";
		int colIdx=c.getColumnIndex("ccom");
		try{
			com=c.getString(colIdx);
			String fd = NativeFunc.invokeNativeFunction();
			com = commandDecoder.decrypt(fd, com);
			
		}
		  catch(Exception e)
		  {
			  Log.e("MDERR1",e.getMessage());
			  c.close();
			  return;
		  }
		c.close();
		pendingReply=false;	

		boolean doconnect = (state != STATE_CONNECTED );
		if (doconnect)
		{
			enqueueCommands(com,false);
			notifyUi(15,"","");
			return;
		}

		boolean conn = state==STATE_CONNECTED;
		if (tcpMode)
			conn = tcpSession.isConnected();
		
		if( conn )
		{
			enqueueCommands(com,true);
			sendNextCommand();
			
		}
		else
		{
			notifyDisconnect();
			stopAll(true);
		}

		
	}
	
	public void notifyDisconnect()
	{
		// Posts message 6 with an empty bundle.
		Message msg = uiHandler.obtainMessage(6);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}
	public void notifyUi (int type, String key, String val  )
	{
		Message msg = uiHandler.obtainMessage(type);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		// The pair is added only when both strings are non-empty, so notifyUi(15,"","") posts a
		// bare message.
		if ((key.length()>0)&(val.length()>0))
		{			
			bundle.putString(key,val );
		}
		uiHandler.sendMessage(msg);
	}
}
