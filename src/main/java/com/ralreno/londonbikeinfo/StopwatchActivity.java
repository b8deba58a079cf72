/*
 * Times a bike ride and shows the charge for the time ridden so far. The on flag and the ride's
 * start time are stored in shared preferences, so initialize_chronometer can rebuild the
 * chronometer whenever the screen is created or resumed. Starting the stopwatch also starts
 * PayNotifyService. Broadcasts with the update_pay action call calculator_pay, which turns the
 * elapsed time into completed 30-minute blocks and shows the charge from show_londonbike_pay. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ralreno.londonbikeinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StopwatchActivity extends Activity {
	
	private Button StopWatch_Btn, Back_img_Btn, Back_Btn;
	private Chronometer chronometer;
	/**
	 * Mirrors the stored "unbike_stopwatch" flag, and initialize_chronometer overwrites it from
	 * preferences.
	 */
	private boolean StopWatchOn = false;
	/**
	 * Public so that senders can use the same action string the receiver matches.
	 */
	public static final String update_pay = "com.ralreno.newyorkbike.update_pay";
	private TextView stopwatch_title_txt, pay_des_text;
	private TextView mem_pay_text, non_mem_pay_text;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_stop_watch);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ind_titlebar);

		StopWatch_Btn = (Button)findViewById(R.id.stopwatch_on_button);
		StopWatch_Btn.setOnClickListener(StopWatchOnBtnOnClickListener);
		
		chronometer = (Chronometer)findViewById(R.id.stopwatchchronometer);
		Back_img_Btn = (Button)findViewById(R.id.ind_back_image);
		Back_img_Btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Back_Btn = (Button)findViewById(R.id.ind_back_button);
		Back_Btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		stopwatch_title_txt = (TextView)findViewById(R.id.stopwatch_title_txt);
		stopwatch_title_txt.setVisibility(View.VISIBLE);
		stopwatch_title_txt.setText(getString(R.string.stopwatch_title_txt));
		
		pay_des_text = (TextView)findViewById(R.id.pay_des_txt);
		pay_des_text.setText(getString(R.string.pay_des_txt));
		
		mem_pay_text = (TextView)findViewById(R.id.mem_pay_txt);
		non_mem_pay_text = (TextView)findViewById(R.id.non_mem_pay_txt);
		
		// Shows zero charges until calculator_pay runs.
		mem_pay_text.setText(getString(R.string.member_txt)+0);
		non_mem_pay_text.setText(getString(R.string.not_member_txt)+0);
		
		Back_Btn.setBackgroundResource(R.drawable.london_btn);
		
		// Registered for the whole life of the activity rather than only while it is visible; the
		// matching unregister is in onDestroy.
		registerReceiver(Update_Broadcast, new IntentFilter(update_pay)); //update time
		
		// initialize_chronometer must run first, because it restores StopWatchOn, which
		// calculator_pay reads.
		initialize_chronometer();
		calculator_pay();
		
		adView = (AdView) findViewById(R.id.adView);
		// ad
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("TEST_DEVICE_ID").build();
				adView.loadAd(adRequest);
	} 
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first display the chronometer is set up
		// and the service is restarted twice.
		initialize_chronometer();
		calculator_pay();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(Update_Broadcast);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	private View.OnClickListener StopWatchOnBtnOnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if(!StopWatchOn) {

				// The flag and the wall-clock start time are written in one commit, so
				// initialize_chronometer can rebuild the elapsed time later.
				SharedPreferences parameter_settings = getSharedPreferences("ralreno_newyork_bike", Activity.MODE_PRIVATE);
				parameter_settings.edit()
				.putBoolean("unbike_stopwatch", true)
				.putLong("ubike_start_count_time", System.currentTimeMillis())
				.commit();
				
				
				StopWatchOn = true;
				// The chronometer counts from elapsedRealtime, while the stored start uses
				// currentTimeMillis, so a restore has to convert between the two clocks.
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
				
				StopWatch_Btn.setBackgroundResource(R.drawable.on);
				// start the pay update service for this ride
				startService(new Intent(getBaseContext(), PayNotifyService.class));
						
				calculator_pay();
						
			} else {
						
				SharedPreferences parameter_settings = getSharedPreferences("ralreno_newyork_bike", Activity.MODE_PRIVATE);
				parameter_settings.edit()
				.putBoolean("unbike_stopwatch", false)
				.commit();
						
				StopWatchOn = false;
				chronometer.stop();
				// Resetting the base makes the stopped display read zero. The stored start time is
				// left in place, but calculator_pay ignores it while the flag is off.
				chronometer.setBase(SystemClock.elapsedRealtime());
						
				StopWatch_Btn.setBackgroundResource(R.drawable.off);
			}
			

		}
	};
	
	
	private void initialize_chronometer() {
		SharedPreferences parameter_settings = getSharedPreferences("ralreno_newyork_bike", Activity.MODE_PRIVATE);
		StopWatchOn = parameter_settings.getBoolean("unbike_stopwatch", false);
		// Defaults to the current time when no start is stored, which gives zero elapsed.
		long start_stop_time = parameter_settings.getLong("ubike_start_count_time",System.currentTimeMillis());
		if(!StopWatchOn) {
			chronometer.setBase(SystemClock.elapsedRealtime());
			StopWatch_Btn.setBackgroundResource(R.drawable.off);
		} else {
			// restart the pay update service
			Intent start_updatepay_intent = new Intent(getBaseContext(), PayNotifyService.class);
			// Stopping before starting makes the service start again from scratch.
			stopService(start_updatepay_intent);
			startService(start_updatepay_intent);

			// Converts wall-clock elapsed time into a chronometer base. If the ride began 90000 ms
			// ago, the base is elapsedRealtime minus 90000, and the display shows 01:30.
			chronometer.setBase(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-start_stop_time)); 

			StopWatch_Btn.setBackgroundResource(R.drawable.on);
			chronometer.start();
			
		}
	}
	
	private void calculator_pay() {
		SharedPreferences parameter_settings = getSharedPreferences("ralreno_newyork_bike", Activity.MODE_PRIVATE);
		long start_stop_time = parameter_settings.getLong("ubike_start_count_time",System.currentTimeMillis());
		if(StopWatchOn) {
			// Integer division counts completed 30-minute blocks. For example, 65 minutes is
			// 3900000 / 1800000, which truncates to 2.
			long time_diff_thirty_M = (System.currentTimeMillis()-start_stop_time)/(30 * 60 * 1000);
			show_londonbike_pay(time_diff_thirty_M);
		} else {
			mem_pay_text.setText( getString(R.string.member_txt)+0);
			non_mem_pay_text.setText(getString(R.string.not_member_txt)+0);
		}
	}
	
	/**
	 * Maps completed blocks to one charge, the same for members and non-members: 0 blocks costs 0,
	 * 1-2 cost 1, 3 costs 4, 4 costs 6, 5 costs 10, 6-11 cost 15, 12-47 cost 35, and 48 or more
	 * cost 50. The branches check the ranges in ascending order, so exactly one of them matches.
	 */
	private void show_londonbike_pay(long time_diff) {
		long member_pay = 0;
		long non_member_pay = 0;		
		
		if(time_diff<1) {
			member_pay = 0;
			non_member_pay = 0;
		} else if(time_diff>=1&&time_diff<3) {
			member_pay = 1;
			non_member_pay = 1;
		} else if(time_diff>=3&&time_diff<4) {
			member_pay = 4;
			non_member_pay = 4;
		} else if(time_diff>=4&&time_diff<5) {
			member_pay = 6;
			non_member_pay = 6;
		} else if(time_diff>=5&&time_diff<6) {
			member_pay = 10;
			non_member_pay = 10;
		} else if(time_diff>=6&&time_diff<12) {
			member_pay = 15;
			non_member_pay = 15;
		} else if(time_diff>=12&&time_diff<48) {
			member_pay = 35;
			non_member_pay = 35;
		} else if(time_diff>=48) {
			member_pay = 50;
			non_member_pay = 50;
		}
		
		
		// Each label is followed by a currency symbol and the whole charge.
		mem_pay_text.setText( getString(R.string.member_txt)+" \u20a4 "+member_pay);
		non_mem_pay_text.setText(getString(R.string.not_member_txt)+" \u20a4 "+non_member_pay);
	}
	
	/**
	 * Charges nothing below 2 blocks and 10 for each block after the first after that, so 4 blocks
	 * gives 30 for both rates.
	 */
	private void show_cbike_pay(long time_diff) {
		long member_pay = 0;
		long non_member_pay = 0;		
		
		if(time_diff<2) {

			member_pay = 0;
			non_member_pay = 0;

			
		} else {

			member_pay = (time_diff-1)*10;
			non_member_pay = (time_diff-1)*10;
			
		}
		
		
		mem_pay_text.setText( getString(R.string.member_txt)+member_pay );
		non_mem_pay_text.setText(getString(R.string.not_member_txt)+non_member_pay);
	}
	
	/**
	 * Members pay 10 per block and non-members 10 more, so 0 blocks gives 0 and 10, and 3 blocks
	 * gives 30 and 40.
	 */
	private void show_new_bike_pay(long time_diff) {
		long member_pay = 0;
		long non_member_pay = 0;		
		
		if(time_diff<1) {

			member_pay = 0;
			non_member_pay = 10;

			
		} else {

			member_pay = time_diff*10;
			non_member_pay = 10+time_diff*10;
			
		}
		
		
		mem_pay_text.setText( getString(R.string.member_txt)+member_pay );
		non_mem_pay_text.setText(getString(R.string.not_member_txt)+non_member_pay);
	}
	
	
	private BroadcastReceiver Update_Broadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent mIntent) {

			// Only this action triggers a recalculation.
			if(update_pay.equals(mIntent.getAction())) {
				calculator_pay();
			} 

		}
	};
	
	/**
	 * Tiered rates: blocks 1-7 cost 10 each, blocks 8-15 cost 20 each and later blocks cost 40
	 * each, with non-members paying 10 more. For example, 10 blocks gives 70+3*20=130 for members
	 * and 140 for non-members, and 16 blocks gives 230+40=270.
	 */
	private void show_ubike_pay(long time_diff) {
		long member_pay = 0;
		long non_member_pay = 0;
		
		if(time_diff<1) {

			member_pay = 0;
			non_member_pay = 10;

			
		} else if(time_diff>=1&&time_diff<8) {

			member_pay = time_diff*10;
			non_member_pay = 10+time_diff*10;
			
		} else if(time_diff>=8&&time_diff<16) {

			member_pay = 70+(time_diff-7)*20;
			non_member_pay = 80+(time_diff-7)*20;

		} else if(time_diff>=16) {

			member_pay = 230+(time_diff-15)*40;
			non_member_pay = 240+(time_diff-15)*40;

		}

		mem_pay_text.setText( getString(R.string.member_txt)+member_pay );
		non_mem_pay_text.setText(getString(R.string.not_member_txt)+non_member_pay);
	}
	

}
