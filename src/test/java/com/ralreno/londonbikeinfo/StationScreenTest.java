/*
 * Checks the station screen reached by tapping Mid Station's marker: the fields it shows, adding
 * and removing a favourite, the directions intent, the back views, the street view page with its
 * JavaScript bridge, and that banners and menus come up. Favourite state is read back by opening
 * the station again from the same map screen, and the test also checks that the shared preferences
 * hold the station's name.
 */
package com.ralreno.londonbikeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
	@Rule
	public FeedRule feed = new FeedRule();

	/** The station screen for Mid Station, opened from its marker on the map. */
	private static SitIndicationActivity openMid(MainActivity main) {
		// Index 2 is Mid in feed order (Far, Near, Mid).
		return FeedRule.tapMarker(main, 2);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStation() {
		SitIndicationActivity station = openMid(FeedRule.startMap());
		assertEquals("Mid Station", text(station, R.id.ind_sit_name));
		assertEquals("10", text(station, R.id.ind_bike_num));
		assertEquals("0", text(station, R.id.ind_space_num));
	}

	@Test
	public void favouriteButtonAddsThenRemovesTheStation() {
		MainActivity main = FeedRule.startMap();
		SitIndicationActivity station = openMid(main);
		Button favourite = (Button) station.findViewById(R.id.ind_add_favorite_sit);
		assertEquals("Add to favourites", favourite.getText().toString());
		favourite.performClick();
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals("Remove from favourites", favourite.getText().toString());
		// Index 1 of the compound drawables is the top one; it must switch from the add star to
		// the remove star.
		assertEquals(R.drawable.remove_favorive_star,
				shadowOf(favourite.getCompoundDrawables()[1]).getCreatedFromResId());
		// The saved entry is looked up by value, whatever key it is stored under.
		assertTrue(station.getSharedPreferences("ralreno_newyork_bike", Context.MODE_PRIVATE).getAll()
				.containsValue("Mid Station"));
		// A new station screen reads the saved state, so its button starts as Remove.
		Button again = (Button) openMid(main).findViewById(R.id.ind_add_favorite_sit);
		assertEquals("Remove from favourites", again.getText().toString());
		again.performClick();
		assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.to_favorive_star, shadowOf(again.getCompoundDrawables()[1]).getCreatedFromResId());
		// A third screen shows Add again, so the removal was stored too.
		assertEquals("Add to favourites", ((Button) openMid(main).findViewById(R.id.ind_add_favorite_sit)).getText()
				.toString());
	}

	@Test
	public void directionsAskTheMapsAppForTheStation() {
		SitIndicationActivity station = openMid(FeedRule.startMap());
		station.findViewById(R.id.ind_map_route_btn).performClick();
		Intent directions = shadowOf(station).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The destination is the intent's lat and lng strings joined by a comma.
		assertTrue(directions.getDataString().endsWith("daddr=51.51200,-0.08000"));
	}

	@Test
	public void backButtonsClose() {
		MainActivity main = FeedRule.startMap();
		for (int back : new int[] { R.id.ind_back_image, R.id.ind_back_button }) {
			SitIndicationActivity station = openMid(main);
			station.findViewById(back).performClick();
			assertTrue(station.isFinishing());
		}
	}

	/** Keeps every address a web view is asked to load, not only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so the test can read it after the screen has loaded; each call is appended
		 * before the stock shadow handles it.
		 */
		static final List<String> loaded = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			loaded.add(url);
			// Calling through keeps the stock shadow's own record of the address.
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void streetViewPageGetsTheStationFromTheBridge() throws Exception {
		SitIndicationActivity station = openMid(FeedRule.startMap());
		WebView web = (WebView) station.findViewById(R.id.ind_sit_street_view_web);
		FeedRule.idle(1000);
		String url = station.getString(R.string.selected_url);
		// The first address loaded must be the selected_url string resource.
		assertEquals(url, RecordingWebView.loaded.get(0));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The bridge is the object added under the name android, the name the page's script calls.
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		Method latitude = bridge.getClass().getMethod("getLatitude");
		Method longitude = bridge.getClass().getMethod("getLongitude");
		// setAccessible lets reflection call the methods even when the bridge's class is not
		// public.
		latitude.setAccessible(true);
		longitude.setAccessible(true);
		// They must return Mid's coordinates as doubles.
		assertEquals(51.512, (Double) latitude.invoke(bridge), 1e-9);
		assertEquals(-0.08, (Double) longitude.invoke(bridge), 1e-9);
		// The asset path is the URL with its android_asset prefix removed, opened through the
		// asset manager.
		try (InputStream page = station.getAssets().open(url.replace("file:///android_asset/", ""))) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("android.getLatitude()") && html.contains("android.getLongitude()"));
		}
	}

	@Test
	public void bannersAreRequestedAndTheMenuInflates() {
		MainActivity main = FeedRule.startMap();
		SitIndicationActivity station = openMid(main);
		main.findViewById(R.id.stop_watch_button).performClick();
		StopwatchActivity stopwatch = FeedRule.opened(main, StopwatchActivity.class);
		// The stopwatch's banner is requested at once; the map's is still unrequested after the
		// first fetch and has a request only after 3000 ms more of looper time.
		assertNotNull(((AdView) stopwatch.findViewById(R.id.adView)).getRequest());
		assertNull(((AdView) main.findViewById(R.id.adView)).getRequest());
		FeedRule.idle(3000);
		assertNotNull(((AdView) main.findViewById(R.id.adView)).getRequest());
		assertNotNull(((AdView) station.findViewById(R.id.adView)).getRequest());
		for (android.app.Activity screen : new android.app.Activity[] { main, stopwatch }) {
			RoboMenu menu = new RoboMenu(screen);
			// Each screen must inflate the settings item and return true so that the menu shows.
			assertTrue(screen.onCreateOptionsMenu(menu));
			assertNotNull(menu.findItem(R.id.action_settings));
		}
	}
}
