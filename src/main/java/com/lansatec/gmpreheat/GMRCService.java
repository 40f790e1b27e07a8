/*
 * Keeps the app's launch activity running, starts it at times from the "scheduler" table, and can
 * keep Bluetooth discoverable. A 10-second timer and the "activityping" broadcast both call
 * checkSchedule, which matches the current time against scheduledTimes. loadSchedule rebuilds that
 * list at start, on each new day and on a "schedschange" broadcast. When no ping has arrived for
 * over 30 seconds, the timer relaunches the activity if "always_on" is set. initialize opens the
 * database and prefs the timer and receivers use.
 */
package com.lansatec.gmpreheat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class GMRCService extends Service {
	Timer timer = null;
	private Context context = null;
	
	/**
	 * Uptime in ms of the last ping or relaunch; written by the receiver and read on the timer
	 * thread, hence volatile.
	 */
	private volatile long lastPingTime = 0;
	
	/**
	 * Counts 10-second ticks toward the 60 that reassert discoverability; it drops to 0 when
	 * visibility is off, the timer restarts or scan mode is set.
	 */
	int visibilityTicks = 0;
	
	DbHelper dbHelper = null;
 	SQLiteDatabase database = null;
  	/**
  	 * Times still due today; a fired time is removed so it starts once. Access goes through the
  	 * synchronized checkSchedule and loadSchedule.
  	 */
  	private ArrayList<Integer> scheduledTimes = new ArrayList<Integer>();  	
  	
  	BluetoothAdapter bluetoothAdapter = null;
  	
  	SharedPreferences prefs = null;
  	
	private BroadcastReceiver pingReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			long cTimeMs = SystemClock.uptimeMillis();
			lastActionType = intent.getStringExtra("atype");
			Log.e("GMpreService","got ping, time = "+cTimeMs);
			// The schedule is checked before lastPingTime is stamped, so the timer's 30-second
			// test sees the activity as alive.
			checkSchedule();
			lastPingTime = cTimeMs;
		}
	};
	
	private BroadcastReceiver schedChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) { 
			loadSchedule();
		}
	};
	
	private String lastMessage = "";
	private int lastState = 0;
	Handler handler = new Handler();

        String lastActionType;
	/**
	 * Date of the last load in DateUtils.getTodayDate's form; a change marks a new day.
	 */
	int lastCheckDate = 0;
	/**
	 * The time that fired last today, -1 for none; a reload in that minute leaves it out.
	 */
	int firedTime = -1;
	/**
	 * On a new day it only resets firedTime and reloads, leaving matching to the next call;
	 * otherwise only an exact match of getCurrentTimeInt with a listed time fires.
	 */
	private synchronized void checkSchedule(){
		int today = DateUtils.getTodayDate();
		if(today != lastCheckDate){
			lastCheckDate = today;
			firedTime = -1;
			loadSchedule();
		} else{		
			int   timeInt = DateUtils.getCurrentTimeInt();
			Log.e("GMpreService","check sched time-"+Integer.toString(timeInt));
			int ind = scheduledTimes.indexOf(timeInt);
			if(ind != -1){
				Log.e("GMpreService","starting gmpre by timeline");
				// Forced, so it launches whatever "always_on" holds.
				launchApp(true);
				
                // announce the scheduled start shortly after the activity is launched
				final Timer once = new Timer();
				once.schedule(new TimerTask(){
		            @Override
		            public void run() { 
		    				Intent intent = new Intent("com.lansatec.gmpreheat.broadcastmess.schedsend");
		    				sendBroadcast(intent);
		    				once.cancel();
		            }
		        }, 1200); 
				
				// ind is an int, so this removes by position, not by value.
				scheduledTimes.remove(ind);
				firedTime = timeInt;
			}
		}
	}
	
	/**
	 * Rebuilds the list from the "scheduler" table. It keeps only enabled entries not yet past and
	 * not fired: type 0 daily, 1 by weekday mask, 2 on one date. Unknown types are skipped.
	 */
	private synchronized void loadSchedule(){
		Log.e("GMpreService","load scheduler timeline");
		scheduledTimes.clear();
	
	  	Cursor schedcursor = database.query("scheduler", null, null, null, null, null, null);
		if(schedcursor != null && schedcursor.moveToFirst()){
			int idIndex = schedcursor.getColumnIndex("ID");
			int sonIndex = schedcursor.getColumnIndex("son");
			int stimeIndex = schedcursor.getColumnIndex("stime");
			int daysIndex = schedcursor.getColumnIndex("days");
			int sdateIndex = schedcursor.getColumnIndex("sdate");
			int stypeIndex = schedcursor.getColumnIndex("stype");
			do{
				ScheduleItem item = new ScheduleItem();
				item.setId(schedcursor.getInt(idIndex));
				item.setEnabled(schedcursor.getInt(sonIndex) ==1);
				item.setTime(schedcursor.getInt(stimeIndex));
				item.setDays(schedcursor.getString(daysIndex));
				item.setDate(schedcursor.getInt(sdateIndex));
				item.setType(schedcursor.getInt(stypeIndex));	

				if(item.isEnabled()){
					int curTime = DateUtils.getCurrentTimeInt();
					int stype = item.getType();
					if(stype == 0 ){
						// If getCurrentTimeInt gives 900, an entry at 850 is skipped as past while
						// 900 and 930 stay; an entry equal to firedTime is skipped as already
						// started.
						if(curTime > item.getTime() || firedTime == item.getTime()) continue;
						Log.e("GMpreService","BL - every - "+Integer.toString(item.getTime()));
						// Duplicate times keep a single list entry.
						if(scheduledTimes.indexOf(item.getTime()) != -1) continue;
					} else if(stype ==1){
						// Calendar numbers Sunday 1 to Saturday 7, so Monday (2) maps to 0,
						// Saturday (7) to 5 and Sunday to 6.
						int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
						// days: 0-mon, 6-sun
						int daysInd = 0;
						if(dayOfWeek == Calendar.SUNDAY){
							daysInd = 6;
						} else{
							daysInd = dayOfWeek - 2;
						}
						String days = item.getDays();
						// An entry whose days string is not exactly seven characters is skipped.
						if(days.length() !=7 || !days.substring(daysInd, daysInd+1).equals("1")) continue;
						if(curTime > item.getTime() || firedTime == item.getTime()) continue;

						Log.e("GMpreService","BL - dweek - "+Integer.toString(daysInd)+"-"+Integer.toString(item.getTime()));
						if(scheduledTimes.indexOf(item.getTime()) != -1) continue;						
					} else if(stype == 2){
						int todayDate = DateUtils.getTodayDate();
						// Type 2 entries count only on their own date.
						if(todayDate != item.getDate()) continue;
						if(curTime > item.getTime() || firedTime == item.getTime()) continue;

						Log.e("GMpreService","BL - once - "+Integer.toString(item.getTime()));
						if(scheduledTimes.indexOf(item.getTime()) != -1) continue;						
					} else {
						continue;
					}
					
					scheduledTimes.add(item.getTime());
				}
			} while(schedcursor.moveToNext());
		}
		schedcursor.close();
	}
	
	/**
	 * Closes any earlier helper and database before opening a writable one, then starts the timer,
	 * registers both receivers, asks for discoverability when "bt_visibility" is set and loads
	 * today's schedule.
	 */
	private void initialize() {


		if(database != null) database.close();
		if(dbHelper != null) dbHelper.close();
		dbHelper = new DbHelper(getApplicationContext());
		database = dbHelper.getWritableDatabase();

		startPingTimer();
		registerReceiver(pingReceiver, new IntentFilter("com.lansatec.gmpreheat.broadcastmess.activityping"));
		registerReceiver(schedChangeReceiver, new IntentFilter("com.lansatec.gmpreheat.broadcastmess.schedschange"));
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()); 
		boolean btVisible = prefs.getBoolean("bt_visibility", false);
		
		if(btVisible) enableBtScan();	
		
		// Setting the date first keeps the next checkSchedule off the new-day path and from
		// reloading again.
		lastCheckDate = DateUtils.getTodayDate();
		loadSchedule();
	}
	
	/**
	 * Without force it launches only when "always_on" is set. The ping timer is restarted around
	 * the launch, which resets visibilityTicks and puts the next tick 10 s out.
	 */
	private void launchApp(boolean force){
	    boolean alwaysOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_on", false);
	    if(alwaysOn || force){
	    	stopPingTimer();
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.lansatec.gmpreheat");
			// A service must start activities with NEW_TASK; SINGLE_TOP reuses the activity when
			// it is already on top.
			launchIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(launchIntent);
			startPingTimer();	    	
	    }
	}

	private synchronized void startPingTimer() {
		if (timer != null) {
			stopPingTimer();
		}
		visibilityTicks = 0;
		Log.e("GMpreService","start timer");
		timer = new Timer();
		// First run after 10 s, then every 10 s at fixed rate on the Timer's own thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Log.e("GMpreService","ping check");
				checkSchedule();
				long currentTime = SystemClock.uptimeMillis();
				// Last ping at uptime 100000 and a tick at 131000 gives 31000 > 30000, so the
				// activity counts as gone; resetting lastPingTime makes the next attempt wait
				// another 30 s.
				if((currentTime - lastPingTime) > 30000){
					Log.e("GMpreService","ping fails");
					lastPingTime = currentTime;
					launchApp(false);
				}
				visibilityTicks++;
				// prefs is null until initialize sets it; reading it each tick follows setting
				// changes.
				if(prefs != null){
					boolean btVisible = prefs.getBoolean("bt_visibility", false);
					if(!btVisible) visibilityTicks = 0;
					Log.e("GMpreService","bt visibility - "+Boolean.toString(btVisible));
					
				}
				// 60 ticks of 10 s is about ten minutes with visibility on.
				if(visibilityTicks >= 60) enableBtScan();
			}
        }, 10000, 10000);		
	}
	

	
	private synchronized void stopPingTimer(){
		visibilityTicks = 0;
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * If the adapter is off it only enables it, leaving scan mode to a later call; otherwise it
	 * invokes the Method from BluetoothReflect to make the device connectable and discoverable.
	 */
	public void enableBtScan(){
		if(bluetoothAdapter == null) return;
		if(!bluetoothAdapter.isEnabled()){
			Log.e("GMpreService","Service BT enable");
			bluetoothAdapter.enable();
		} else{
			Log.e("GMpreService","Service setBTScan mode");
			// Restarts the 60-tick count toward the next reassertion.
			visibilityTicks = 0;
			Method m = BluetoothReflect.getSetScanModeMethod(); 
			try {
				m.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only as started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("GMpreService", "Service onCreate");
		initialize();
	}
	
	@Override
	public void onDestroy() {
		// The timer stops first so no tick touches the database after it is closed.
		stopPingTimer();
		Log.e("GMpreService", "Service destroy");
		if(database != null) database.close();
		if(dbHelper != null) dbHelper.close();
		unregisterReceiver(pingReceiver);
		unregisterReceiver(schedChangeReceiver);
	    super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e("GMpreService", "Service on start");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("GMpreService", "Service on start comm");
		// launchApp reads its preferences through this context.
		context = getBaseContext();
		initialize();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.e("GMpreService", "Task removed");
	    Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
	    restartServiceIntent.setPackage(getPackageName());

	    PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    alarmService.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + 1000,restartServicePendingIntent);
		Log.e("GMpreService", "Task restarted");

	    super.onTaskRemoved(rootIntent);
	}	
	
}
