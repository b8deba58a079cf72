/*
 * Drives the station list and favourites screens through Robolectric against the local feed,
 * checking row order, distances, row taps, refreshes, failed downloads and location listeners.
 * Each screen is reached as a user would reach it: the map screen is started and run past its
 * first fetch, then its buttons open the lists, and FeedRule.opened builds the started screen from
 * a parcelled copy of its intent. Row positions count the banner as row 0, so position N is the
 * Nth station in that screen's order. Stations sort nearest first from the London fallback point
 * unless a test gives the device a fix.
 */
package com.ralreno.londonbikeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
	/**
	 * Each test gets a fresh temporary data file and feed server, and the feed URL property is
	 * cleared afterwards.
	 */
	@Rule
	public FeedRule feed = new FeedRule();

	/**
	 * Builds a new row view with no recycled view, so the text read comes from the adapter's
	 * current data and not from whatever the list last laid out.
	 */
	private static String row(ListActivity screen, int position, int id) {
		ListView list = screen.getListView();
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static BikeListActivity openList() {
		return openList(FeedRule.startMap());
	}

	/**
	 * The list button works only once the first fetch has made it clickable, which startMap
	 * guarantees by running past that fetch.
	 */
	private static BikeListActivity openList(MainActivity main) {
		main.findViewById(R.id.list_map_button).performClick();
		return FeedRule.opened(main, BikeListActivity.class);
	}

	@Test
	public void listShowsStationsNearestFirstUnderAnAdRow() {
		BikeListActivity list = openList();
		ListAdapter adapter = list.getListView().getAdapter();
		// Three stations plus the banner row.
		assertEquals(4, adapter.getCount());
		// Row 0 is the AdView itself, and it must already have been sent a request.
		assertNotNull(((AdView) adapter.getView(0, null, list.getListView())).getRequest());
		assertEquals("Near Station", row(list, 1, R.id.sit_name));
		assertEquals("5", row(list, 1, R.id.bike_num));
		// The expected text uses the same distance helper, from the fallback point 51.50864,
		// -0.076114 to Near Station, so the test checks the point and the format rather than a
		// fixed number.
		assertEquals("Distance: " + MainActivity.getDistance(51.50864, 51.509, -0.076114, -0.076) + " km",
				row(list, 1, R.id.sit_distance));
		// Far Station is the farthest of the three, so it takes the last row.
		assertEquals("Far Station", row(list, 3, R.id.sit_name));
	}

	@Test
	public void listRowTapOpensThatStation() {
		BikeListActivity list = openList();
		// Position 2 is the second-nearest station, Mid, because the banner takes position 0; the
		// opened screen must carry Mid's name and its latitude string exactly as the feed wrote
		// it.
		list.getListView().performItemClick(null, 2, 2);
		SitIndicationActivity station = FeedRule.opened(list, SitIndicationActivity.class);
		assertEquals("Mid Station", station.getIntent().getStringExtra("ind_sit_name"));
		assertEquals("51.51200", station.getIntent().getStringExtra("ind_sit_lat"));
	}

	@Test
	public void listRefreshFetchesAgainAndSortsFromTheCurrentLocation() throws Exception {
		BikeListActivity list = openList();
		// The new feed drops Mid and gives Far 9 bikes; the fix at Far's own coordinates then
		// makes Far the nearest, at 0.0 km.
		feed.write("Far Station;51.52000;-0.10000;9;1", "Near Station;51.50900;-0.07600;5;5");
		FeedRule.deviceAt(51.52, -0.1);
		FeedRule.refresh(list, R.id.dowmload_title_progrssbar);
		// Two stations plus the banner row.
		assertEquals(3, list.getListView().getAdapter().getCount());
		assertEquals("Far Station", row(list, 1, R.id.sit_name));
		assertEquals("9", row(list, 1, R.id.bike_num));
		assertEquals("Distance: 0.0 km", row(list, 1, R.id.sit_distance));
		// After the download the update button is back and the title progress bar is hidden.
		assertEquals(View.VISIBLE, list.findViewById(R.id.update_button).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.dowmload_title_progrssbar).getVisibility());
		// a feed that fails to parse leaves no row over the emptied lists
		feed.write("Near Station;51.50900;-0.07600;5;5", "Broken;n/a;-0.07;1;1");
		FeedRule.refresh(list, R.id.dowmload_title_progrssbar);
		// A count of 1 is the banner row alone.
		assertEquals(1, list.getListView().getAdapter().getCount());
	}

	@Test
	public void listButtonsOpenTheMapStopwatchAndFavourites() {
		BikeListActivity list = openList();
		list.findViewById(R.id.stop_watch_button).performClick();
		FeedRule.opened(list, StopwatchActivity.class);
		list.findViewById(R.id.get_favorite_sit).performClick();
		FavSitListActivity favourites = FeedRule.opened(list, FavSitListActivity.class);
		// The favourites screen is handed the count of all three fetched stations, not only the
		// saved ones.
		assertEquals(3, favourites.getIntent().getIntExtra("result_count", 0));
		list.findViewById(R.id.list_map_button).performClick();
		FeedRule.opened(list, MainActivity.class);
		// Opening the map from the list also finishes the list.
		assertTrue(list.isFinishing());
	}

	/** Saves two stations as favourites on their station screens, Mid first, then opens the favourites. */
	private static FavSitListActivity openFavourites(MainActivity main) {
		// Marker indices follow feed order (Far 0, Near 1, Mid 2), so 2 then 0 saves Mid and then
		// Far.
		for (int marker : new int[] { 2, 0 }) {
			FeedRule.tapMarker(main, marker).findViewById(R.id.ind_add_favorite_sit).performClick();
		}
		main.findViewById(R.id.get_favorite_sit).performClick();
		return FeedRule.opened(main, FavSitListActivity.class);
	}

	@Test
	public void favouritesShowOnlySavedStationsInSavedOrder() {
		FavSitListActivity favourites = openFavourites(FeedRule.startMap());
		// Two saved stations plus the banner row; Mid was saved first and shows at row 1, Far at
		// row 2.
		assertEquals(3, favourites.getListView().getAdapter().getCount());
		assertEquals("Mid Station", row(favourites, 1, R.id.sit_name));
		assertEquals("Far Station", row(favourites, 2, R.id.sit_name));
		assertEquals("Distance: " + MainActivity.getDistance(51.50864, 51.52, -0.076114, -0.1) + " km",
				row(favourites, 2, R.id.sit_distance));
	}

	@Test
	public void favouriteRowTapOpensThatStationAndCloses() {
		FavSitListActivity favourites = openFavourites(FeedRule.startMap());
		// Position 2 is Far, the second saved station, and the favourites screen must finish as it
		// opens it.
		favourites.getListView().performItemClick(null, 2, 2);
		SitIndicationActivity station = FeedRule.opened(favourites, SitIndicationActivity.class);
		assertEquals("Far Station", station.getIntent().getStringExtra("ind_sit_name"));
		assertTrue(favourites.isFinishing());
	}

	@Test
	public void favouritesRefreshRebuildsTheRowsFromANewFetch() throws Exception {
		FavSitListActivity favourites = openFavourites(FeedRule.startMap());
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.update_button).getVisibility());
		// The new feed drops Mid, so only Far of the two favourites is left; the list holds Far
		// plus the banner, and Far's bike count shows the new 9.
		feed.write("Far Station;51.52000;-0.10000;9;1", "Near Station;51.50900;-0.07600;5;5");
		FeedRule.refresh(favourites, R.id.dowmload_title_progrssbar);
		assertEquals(2, favourites.getListView().getAdapter().getCount());
		assertEquals("9", row(favourites, 1, R.id.bike_num));
		assertEquals(View.INVISIBLE, favourites.findViewById(R.id.dowmload_title_progrssbar).getVisibility());
		// a feed that fails to parse leaves no row over the emptied lists
		feed.write("Far Station;51.52000;-0.10000;9;1", "Broken;n/a;-0.07;1;1");
		FeedRule.refresh(favourites, R.id.dowmload_title_progrssbar);
		assertEquals(1, favourites.getListView().getAdapter().getCount());
	}

	@Test
	public void listAndFavouritesRefreshWaitOffTheMainThreadAndAFailedOneKeepsTheRows() {
		MainActivity main = FeedRule.startMap();
		BikeListActivity list = openList(main);
		// openFavourites runs from the same map screen while the list is open, so both screens
		// exist together.
		ListActivity[] screens = { list, openFavourites(main) };
		String[] secondRow = { "Mid Station", "Far Station" };
		// From here each request hangs for half a second and then closes without an answer.
		feed.hangUp();
		for (int i = 0; i < screens.length; i++) {
			screens[i].findViewById(R.id.update_button).performClick();
			FeedRule.idle(500);
			// Half a second of looper time is not enough for the failure to come back, so the
			// progress bar still shows.
			assertEquals(View.VISIBLE, screens[i].findViewById(R.id.dowmload_title_progrssbar).getVisibility());
			FeedRule.fetched(screens[i], R.id.dowmload_title_progrssbar);
			// Row 2 still opens the station it held before the failed refresh: Mid in the list
			// (nearest first: Near, Mid, Far) and Far in favourites (saved order: Mid, Far).
			screens[i].getListView().performItemClick(null, 2, 2);
			assertEquals(secondRow[i], FeedRule.opened(screens[i], SitIndicationActivity.class).getIntent()
					.getStringExtra("ind_sit_name"));
		}
	}

	@Test
	public void listAndFavouritesStopFollowingTheLocationOnceClosed() {
		MainActivity main = FeedRule.startMap();
		main.findViewById(R.id.list_map_button).performClick();
		ActivityController<BikeListActivity> list = FeedRule.started(main, BikeListActivity.class);
		main.findViewById(R.id.get_favorite_sit).performClick();
		ActivityController<FavSitListActivity> favourites = FeedRule.started(main, FavSitListActivity.class);
		ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// Each open list screen registers one location listener. None remain once both are
		// destroyed, so the map screen itself holds none at that point.
		assertEquals(2, locations.getLocationUpdateListeners().size());
		list.destroy();
		favourites.destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void favouritesWithNoneSavedAreEmptyAndBackCloses() {
		MainActivity main = FeedRule.startMap();
		// Both back views are checked, and favourites is reopened from the map each time.
		for (int back : new int[] { R.id.ind_back_image, R.id.ind_back_button }) {
			main.findViewById(R.id.get_favorite_sit).performClick();
			FavSitListActivity favourites = FeedRule.opened(main, FavSitListActivity.class);
			// With nothing saved, the adapter holds only the banner row.
			assertEquals(1, favourites.getListView().getAdapter().getCount());
			favourites.findViewById(back).performClick();
			assertTrue(favourites.isFinishing());
		}
	}
}
