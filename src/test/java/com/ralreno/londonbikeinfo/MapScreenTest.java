/*
 * Checks the map screen from launch through its first fetch and later refreshes. It covers the
 * markers built from the feed, their snippets and bike-share icons, the camera, the buttons and
 * progress bar, and what the screen hands to the list and favourites screens. Most tests start
 * through FeedRule.startMap, which runs the main looper until the download thread's result has
 * been posted back; they then change the served file or its handler to drive later fetches. Marker
 * indices follow feed order (Far, Near, Mid), not distance.
 */
package com.ralreno.londonbikeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	@Rule
	public FeedRule feed = new FeedRule();

	@Test
	public void startShowsTitleBarProgressAndMap() {
		// This screen is built without idling, so the first fetch has not come back yet: progress
		// shows and the list button is not yet clickable.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.get_bike_button, R.id.update_button, R.id.list_map_button,
				R.id.stop_watch_button, R.id.get_favorite_sit }) {
			assertNotNull(main.findViewById(id));
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.dowmload_progrssbar).getVisibility());
		assertNotNull(FeedRule.map(main));
		assertFalse(main.findViewById(R.id.list_map_button).isClickable());
	}

	@Test
	public void firstFetchPutsMarkersAndMovesCameraToNearest() {
		MainActivity main = FeedRule.startMap();
		GoogleMap map = FeedRule.map(main);
		assertEquals(3, map.getMarkers().size());
		Marker far = map.getMarkers().get(0);
		assertEquals("Far Station", far.getTitle());
		// The snippet puts bikes before docks, taken from the last two feed fields.
		assertEquals("Bikes:0, Docks: 10", far.getSnippet());
		// Far has 0 bikes, Near 5 of 10 and Mid 10 bikes with no docks, which gives the no-bike,
		// two-thirds and no-space icons.
		assertEquals(R.drawable.no_bike, far.getIcon().getResourceId());
		assertEquals(R.drawable.car_space_2_3, map.getMarkers().get(1).getIcon().getResourceId());
		assertEquals(R.drawable.no_space, map.getMarkers().get(2).getIcon().getResourceId());
		// Near Station, at 51.509, is nearest the fallback point, so the first fetch centres on it
		// at zoom 16.
		assertEquals(51.509, map.getCamera().target.latitude, 1e-9);
		assertEquals(16f, map.getCamera().zoom, 0f);
		assertTrue(main.findViewById(R.id.list_map_button).isClickable());
		assertTrue(main.findViewById(R.id.get_favorite_sit).isClickable());
	}

	@Test
	public void refreshRedrawsMarkersAndKeepsCamera() throws Exception {
		MainActivity main = FeedRule.startMap();
		GoogleMap map = FeedRule.map(main);
		Object camera = map.getCamera();
		// Near moves to latitude 51.6 and Mid is dropped, yet the camera must stay where the first
		// fetch put it.
		feed.write("Far Station;51.52000;-0.10000;3;7", "Near Station;51.60000;-0.07600;5;5");
		main.findViewById(R.id.update_button).performClick();
		// The update button hides at the click, before any looper time passes.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.update_button).getVisibility());
		FeedRule.idle(500);
		FeedRule.fetched(main, R.id.dowmload_progrssbar);
		assertEquals(2, map.getMarkers().size());
		assertEquals("Bikes:3, Docks: 7", map.getMarkers().get(0).getSnippet());
		assertEquals(camera, map.getCamera());
		assertEquals(View.VISIBLE, main.findViewById(R.id.update_button).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.dowmload_progrssbar).getVisibility());
		// a feed that fails to parse leaves no marker and hands on no station
		feed.write("Near Station;51.50900;-0.07600;5;5", "Broken;n/a;-0.07;1;1");
		FeedRule.refresh(main, R.id.dowmload_progrssbar);
		assertTrue(map.getMarkers().isEmpty());
		main.findViewById(R.id.list_map_button).performClick();
		// The list opened afterwards holds only its banner row, since no station was handed on.
		assertEquals(1, FeedRule.opened(main, BikeListActivity.class).getListView().getAdapter().getCount());
	}

	@Test
	public void refreshWaitsOffTheMainThreadAndAFailedOneKeepsTheStations() {
		MainActivity main = FeedRule.startMap();
		feed.hangUp();
		main.findViewById(R.id.update_button).performClick();
		FeedRule.idle(500);
		// Half a second of looper time does not bring back the hung request's failure, so progress
		// still shows.
		assertEquals(View.VISIBLE, main.findViewById(R.id.dowmload_progrssbar).getVisibility());
		FeedRule.fetched(main, R.id.dowmload_progrssbar);
		assertEquals(View.VISIBLE, main.findViewById(R.id.update_button).getVisibility());
		// The failed refresh keeps the three markers from the first fetch, and marker 2 still
		// opens Mid.
		assertEquals(3, FeedRule.map(main).getMarkers().size());
		assertEquals("Mid Station", FeedRule.tapMarker(main, 2).getIntent().getStringExtra("ind_sit_name"));
	}

	@Test
	public void infoWindowTapOpensThatStation() {
		Intent intent = FeedRule.tapMarker(FeedRule.startMap(), 2).getIntent();
		assertEquals("Mid Station", intent.getStringExtra("ind_sit_name"));
		// The intent carries the feed's strings unchanged, so the coordinates keep all five
		// decimals.
		assertEquals("10", intent.getStringExtra("ind_bike_num"));
		assertEquals("0", intent.getStringExtra("ind_space_num"));
		assertEquals("51.51200", intent.getStringExtra("ind_sit_lat"));
		assertEquals("-0.08000", intent.getStringExtra("ind_sit_lng"));
	}

	@Test
	public void sortsFromTheDeviceLocationAndHandsTheStationsOn() {
		// The fix is given before start, at Far's coordinates, so the first fetch already sorts
		// from it.
		FeedRule.deviceAt(51.52, -0.1);
		MainActivity main = FeedRule.startMap();
		assertEquals(51.52, FeedRule.map(main).getCamera().target.latitude, 1e-9);
		main.findViewById(R.id.list_map_button).performClick();
		Intent list = FeedRule.opened(main, BikeListActivity.class).getIntent();
		assertEquals(3, list.getIntExtra("result_count", 0));
		// sit_sorted lists feed indices nearest first: Far 0, then Mid 2, then Near 1.
		assertEquals(Arrays.asList(0, 2, 1), list.getIntegerArrayListExtra("sit_sorted"));
		assertEquals(0.0, ((ArrayList<?>) list.getSerializableExtra("sit_distance")).get(0));
		assertEquals(51.52, list.getDoubleExtra("myLat", 0), 1e-9);
		main.findViewById(R.id.get_favorite_sit).performClick();
		Intent favourites = FeedRule.opened(main, FavSitListActivity.class).getIntent();
		// Names travel in feed order, and the sort order travels separately.
		assertEquals(Arrays.asList("Far Station", "Near Station", "Mid Station"),
				favourites.getStringArrayListExtra("sit_name"));
		assertEquals(Arrays.asList(0, 2, 1), favourites.getIntegerArrayListExtra("sit_sorted"));
	}

	@Test
	public void unreachableOrEmptyFeedBringsTheRefreshButtonBack() throws Exception {
		feed.write();
		MainActivity empty = FeedRule.startMap();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.update_button).getVisibility());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.dowmload_progrssbar).getVisibility());
		assertTrue(FeedRule.map(empty).getMarkers().isEmpty());
		// Pointing the feed setting at a port where the test expects no server makes the second
		// screen's fetch fail, and it must recover the same way as with the empty feed.
		System.setProperty("londonbike.feed.url", "http://127.0.0.1:9/maps");
		MainActivity unreachable = FeedRule.startMap();
		assertEquals(View.VISIBLE, unreachable.findViewById(R.id.update_button).getVisibility());
		assertEquals(View.INVISIBLE, unreachable.findViewById(R.id.dowmload_progrssbar).getVisibility());
	}

	@Test
	public void iconsFollowTheShareOfBikes() throws Exception {
		// Bikes out of 100 places probe the thresholds: 33 gives the one-third icon, 34 and 66 the
		// two-thirds icon and 67 the full one, while 0 of 0 gives the no-bike icon.
		feed.write("A;51.5;-0.07;0;0", "B;51.5;-0.07;33;67", "C;51.5;-0.07;34;66", "D;51.5;-0.07;66;34",
				"E;51.5;-0.07;67;33");
		GoogleMap map = FeedRule.map(FeedRule.startMap());
		int[] icons = { R.drawable.no_bike, R.drawable.car_space_1_3, R.drawable.car_space_2_3,
				R.drawable.car_space_2_3, R.drawable.car_space_ok };
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], map.getMarkers().get(i).getIcon().getResourceId());
		}
	}

	@Test
	public void parserPairsEachFieldWithItsStationAndStripsCountWhitespace() throws Exception {
		// " 1 2 " must become 12 and the tab before 3 must be dropped, so whitespace inside a
		// count is removed too; Two's coordinates and counts must land on Two's marker.
		feed.write("One;51.501;-0.071; 1 2 ;\t3", "Two;51.502;-0.072;4;5");
		GoogleMap map = FeedRule.map(FeedRule.startMap());
		assertEquals("Bikes:12, Docks: 3", map.getMarkers().get(0).getSnippet());
		assertEquals("Two", map.getMarkers().get(1).getTitle());
		assertEquals("Bikes:4, Docks: 5", map.getMarkers().get(1).getSnippet());
		assertEquals(-0.072, map.getMarkers().get(1).getPosition().longitude, 1e-9);
	}

	@Test
	public void distancesAreTruncatedToHundredths() {
		// one degree of latitude is 111.195 km
		assertEquals(111.19, MainActivity.getDistance(51, 52, 0, 0), 1e-9);
		assertEquals(111.19, BikeListActivity.getDistance(51, 52, 0, 0), 1e-9);
		assertEquals(111.19, FavSitListActivity.getDistance(51, 52, 0, 0), 1e-9);
	}
}
