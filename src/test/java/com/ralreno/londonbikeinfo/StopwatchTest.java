/*
 * Checks the ride stopwatch: starting and stopping it, resuming a ride stored earlier, the charge
 * shown for a ride's length, the pay service's repeating alarm and the screen's broadcast
 * receiver. Ride state lives in the app's shared preferences as a running flag and a start time in
 * milliseconds. Tests set up a ride by writing those two values and then start the screen, send
 * the update broadcast or fire the alarm. Member and non-member charges are equal in every case
 * here.
 */
package com.ralreno.londonbikeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
	@Rule
	public FeedRule feed = new FeedRule();

	/**
	 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private static final long HALF_HOUR = 30 * 60 * 1000;

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ralreno_newyork_bike", Context.MODE_PRIVATE);
	}

	/** Stores a ride that started the given minutes ago. */
	private static long rideStarted(long minutesAgo) {
		// Back-dates by wall-clock time; for example, 95 minutes gives start = now - 5,700,000 ms.
		long start = System.currentTimeMillis() - minutesAgo * 60 * 1000;
		// commit writes at once, so the screen or service sees the ride when it next reads.
		preferences().edit().putBoolean("unbike_stopwatch", true).putLong("ubike_start_count_time", start).commit();
		return start;
	}

	private static String charge(StopwatchActivity stopwatch) {
		return ((TextView) stopwatch.findViewById(R.id.mem_pay_txt)).getText() + " / "
				+ ((TextView) stopwatch.findViewById(R.id.non_mem_pay_txt)).getText();
	}

	private static int background(StopwatchActivity stopwatch) {
		// The button's background is told apart by the resource it was created from, on or off.
		return shadowOf(stopwatch.findViewById(R.id.stopwatch_on_button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void buttonStartsThenStopsTheRide() {
		MainActivity main = FeedRule.startMap();
		main.findViewById(R.id.stop_watch_button).performClick();
		StopwatchActivity stopwatch = FeedRule.opened(main, StopwatchActivity.class);
		Chronometer chronometer = (Chronometer) stopwatch.findViewById(R.id.stopwatchchronometer);
		// Robolectric leaves the window's visibility GONE, so a chronometer would never tick
		stopwatch.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		assertEquals(R.drawable.off, background(stopwatch));
		stopwatch.findViewById(R.id.stopwatch_on_button).performClick();
		assertTrue(preferences().getBoolean("unbike_stopwatch", false));
		// Starting the ride stores the running flag and a start time.
		assertTrue(preferences().getLong("ubike_start_count_time", 0) > 0);
		assertEquals(R.drawable.on, background(stopwatch));
		// 3.5 s of looper time shows as 00:03, since the chronometer shows whole seconds.
		FeedRule.idle(3500);
		assertEquals("00:03", chronometer.getText().toString());
		stopwatch.findViewById(R.id.stopwatch_on_button).performClick();
		assertFalse(preferences().getBoolean("unbike_stopwatch", true));
		assertEquals(R.drawable.off, background(stopwatch));
		// Stopping resets the display to 00:00, and 3 more seconds leave it there, so the
		// chronometer is stopped and not only reset.
		assertEquals("00:00", chronometer.getText().toString());
		FeedRule.idle(3000);
		assertEquals("00:00", chronometer.getText().toString());
	}

	@Test
	public void rideStartedEarlierCountsFromItsStartWithItsCharge() {
		rideStarted(95);
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		Chronometer chronometer = (Chronometer) stopwatch.findViewById(R.id.stopwatchchronometer);
		// The chronometer's base is set back by the stored start, so the elapsed minutes come out
		// as 95.
		assertEquals(95, (SystemClock.elapsedRealtime() - chronometer.getBase()) / 60000);
		assertEquals(R.drawable.on, background(stopwatch));
		// 95 minutes is three completed half hours, which is charged 4.
		assertEquals("Member: \u20a4 4 / Non-member: \u20a4 4", charge(stopwatch));
	}

	@Test
	public void chargeFollowsTheLondonTariffForCompletedHalfHours() {
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		// Before any ride, the text has its own form, without the currency sign or spaces.
		assertEquals("Member:0 / Non-member:0", charge(stopwatch));
		stopwatch.findViewById(R.id.stopwatch_on_button).performClick();
		// Pairs of minutes and charge: the charge steps at 30, 90, 120, 150, 180, 360 and 1440
		// minutes and stays 50 beyond a day, so 89 minutes is still 1 and 90 is 4.
		long[][] tariff = { { 29, 0 }, { 30, 1 }, { 89, 1 }, { 90, 4 }, { 120, 6 }, { 150, 10 }, { 180, 15 },
				{ 359, 15 }, { 360, 35 }, { 1439, 35 }, { 1440, 50 }, { 3000, 50 } };
		for (long[] row : tariff) {
			rideStarted(row[0]);
			// update_pay is the broadcast the screen listens for; idling delivers it, so the
			// charge is recomputed from the new start time.
			stopwatch.sendBroadcast(new Intent(StopwatchActivity.update_pay));
			FeedRule.idle(0);
			assertEquals(row[0] + " min", "Member: \u20a4 " + row[1] + " / Non-member: \u20a4 " + row[1],
					charge(stopwatch));
		}
	}

	@Test
	public void payServiceAlarmRecomputesTheOpenScreensCharge() throws Exception {
		long start = rideStarted(31);
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		// Opening the screen with a ride running must start PayNotifyService.
		Intent service = shadowOf(stopwatch).getNextStartedService();
		assertEquals(PayNotifyService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(PayNotifyService.class, service).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) stopwatch.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm is first due half an hour after the ride's start and repeats every half hour.
		assertEquals(start + HALF_HOUR, alarm.getTriggerAtMs());
		assertEquals(HALF_HOUR, alarm.getIntervalMs());
		// 31 minutes is one completed half hour, which is charged 1.
		assertEquals("Member: \u20a4 1 / Non-member: \u20a4 1", charge(stopwatch));
		rideStarted(95);
		// Firing the alarm after moving the start back to 95 minutes ago updates the open screen
		// to 4, so the charge is recomputed from the stored start each time.
		alarm.operation.send();
		FeedRule.idle(0);
		assertEquals("Member: \u20a4 4 / Non-member: \u20a4 4", charge(stopwatch));
	}

	@Test
	public void backButtonsClose() {
		Intent update = new Intent(StopwatchActivity.update_pay);
		for (int back : new int[] { R.id.ind_back_image, R.id.ind_back_button }) {
			ActivityController<StopwatchActivity> stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup();
			stopwatch.get().findViewById(back).performClick();
			assertTrue(stopwatch.get().isFinishing());
			// Finishing alone keeps the update receiver registered; it goes only once the activity
			// is destroyed.
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
			stopwatch.destroy();
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
		}
	}
}
