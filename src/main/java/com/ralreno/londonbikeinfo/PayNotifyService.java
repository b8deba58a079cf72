/*
 * Runs as a service whose start schedules a wake-up broadcast of the update_pay action that
 * repeats every half hour. The schedule is timed from a start time read from shared preferences,
 * and the service cannot be bound.
 */
package com.ralreno.londonbikeinfo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class PayNotifyService extends Service {
	
	public static final String update_pay = "com.ralreno.newyorkbike.update_pay";
	public static final String notify_time = "com.ralreno.newyorkbike.notify_time";

	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private long start_stop_time ;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    	SharedPreferences parameter_settings = 
    			getSharedPreferences("ralreno_newyork_bike", MODE_PRIVATE);
    	// When no time is stored, the default is now, so the first broadcast comes half an hour
    	// after the service starts.
    	start_stop_time = parameter_settings.getLong("ubike_start_count_time", System.currentTimeMillis());    	
		Intent pay_intent = new Intent(update_pay);
		
		// Request code 0 and the same action give an equal PendingIntent on every start, so
		// setRepeating replaces the earlier alarm instead of adding another.
		pendingIntent = PendingIntent.getBroadcast(this, 0, pay_intent, 0);
		// Broadcast every 30 minutes, starting 30 minutes after the stored start time
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				start_stop_time + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
	}
}
