package com.ralreno.londonbikeinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import feedserver.FeedServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Serves a data file through the feed stand-in, points the app's feed setting at it, and starts
 * screens as Android would. Feed order: Far, Near, Mid; nearest first from the London fallback
 * point: Near, Mid, Far.
 */
public class FeedRule extends ExternalResource {
	Path data;
	private HttpServer server;

	@Override
	protected void before() throws IOException {
		data = Files.createTempFile("stations", ".txt");
		// Each line is name;latitude;longitude;bikes;docks, as the marker snippets and station
		// extras in the tests show.
		write("Far Station;51.52000;-0.10000;0;10", "Near Station;51.50900;-0.07600;5;5",
				"Mid Station;51.51200;-0.08000;10;0");
		server = FeedServer.start(data);
		System.setProperty("londonbike.feed.url", FeedServer.url(server));
	}

	@Override
	protected void after() {
		server.stop(0);
		// Cleared so a later test does not fetch from this rule's stopped server.
		System.clearProperty("londonbike.feed.url");
	}

	void write(String... stations) throws IOException {
		// Replaces the whole file; with no arguments it leaves the feed empty.
		Files.write(data, Arrays.asList(stations));
	}

	/** Makes the feed take each request and hang up half a second later without an answer. */
	void hangUp() {
		// HttpServer.createContext throws if the path already has a context, so the old one must
		// be removed first.
		server.removeContext("/maps");
		server.createContext("/maps", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// Closing without sending a response makes the client's request fail rather than
				// return a feed.
				exchange.close();
			}
		});
	}

	static void idle(long millis) {
		// Advances the main looper's clock and runs what falls due; 0 runs only what is already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the screen's download has come back from its own thread and hidden the progress bar. */
	static void fetched(Activity screen, int progress) {
		// At most 1000 rounds of 10 ms, about 10 s, so a download that never comes back ends the
		// wait instead of hanging the test.
		for (int wait = 0; wait < 1000 && screen.findViewById(progress).getVisibility() == View.VISIBLE; wait++) {
			// The download runs on a real thread, so real time must pass before its post reaches
			// the main looper.
			LockSupport.parkNanos(10000000);
			idle(0);
		}
	}

	/** Taps the screen's update button and runs it past its download. */
	static void refresh(Activity screen, int progress) {
		screen.findViewById(R.id.update_button).performClick();
		idle(500);
		fetched(screen, progress);
	}

	/** The map screen as the launcher starts it, run past its first fetch. */
	static MainActivity startMap() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		fetched(main, R.id.dowmload_progrssbar);
		return main;
	}

	static GoogleMap map(MainActivity main) {
		return ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Taps the info window of the marker at index, as the map would, and opens the station screen. */
	static SitIndicationActivity tapMarker(MainActivity main, int index) {
		GoogleMap map = map(main);
		// Marker indexes follow feed order, not distance: 0 is Far, 1 Near, 2 Mid.
		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(index));
		return opened(main, SitIndicationActivity.class);
	}

	/** Gives the device a GPS fix at the given point. */
	static void deviceAt(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
	}

	/** The screen that from started last, of the given class, with its extras parcelled as Android does. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		return started(from, type).get();
	}

	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		// Each call takes the intent off the queue, so the next call sees the following start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		// The round trip through a Parcel makes extras that cannot be parcelled fail here, as they
		// would on a real start.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup();
	}
}
