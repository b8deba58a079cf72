package com.ralreno.londonbikeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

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
		assertEquals("Bikes:0, Docks: 10", far.getSnippet());
		assertEquals(R.drawable.no_bike, far.getIcon().getResourceId());
		assertEquals(R.drawable.car_space_2_3, map.getMarkers().get(1).getIcon().getResourceId());
		assertEquals(R.drawable.no_space, map.getMarkers().get(2).getIcon().getResourceId());
		assertEquals(51.509, map.getCamera().target.latitude, 1e-9);
		assertEquals(16f, map.getCamera().zoom, 0f);
		assertTrue(main.findViewById(R.id.list_map_button).isClickable());
		assertTrue(main.findViewById(R.id.get_favorite_sit).isClickable());
	}
}
