/*
 * Runs the whole app once against the sample station file and reports the map screen's state as
 * text and as a picture, asserting nothing.
 */
package com.ralreno.londonbikeinfo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import feedserver.FeedServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): serves stubs/feedserver/stations.txt through the feed stand-in, has
 * Robolectric start the launcher activity, runs its main looper past the first fetch, prints what
 * the map screen holds and saves a picture of its window as target/map-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// No FeedRule is used here, so the server and the feed setting are made directly from the
		// sample file.
		HttpServer server = FeedServer.start(Paths.get("stubs/feedserver/stations.txt"));
		System.setProperty("londonbike.feed.url", FeedServer.url(server));
		MainActivity main = FeedRule.startMap();
		// StationScreenTest finds the map screen's banner unrequested right after the first fetch
		// and requested after 3000 ms more, so this wait lets the banner be part of the printout
		// and picture.
		FeedRule.idle(3000);
		for (int id : new int[] { R.id.get_bike_button, R.id.list_map_button, R.id.get_favorite_sit,
				R.id.stop_watch_button, R.id.update_button }) {
			Button button = (Button) main.findViewById(id);
			// Buttons that are still unclickable are marked; MapScreenTest shows the list button
			// becomes clickable only after the first fetch.
			System.out.println("[" + button.getText() + "]" + (button.isClickable() ? "" : " (not yet)"));
		}
		for (Marker marker : FeedRule.map(main).getMarkers()) {
			System.out.println(marker.getTitle() + " - " + marker.getSnippet() + " - "
					+ main.getResources().getResourceEntryName(marker.getIcon().getResourceId()));
		}
		CameraUpdate camera = FeedRule.map(main).getCamera();
		System.out.println("camera: " + camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom);
		View window = main.getWindow().getDecorView();
		// The decor view's laid-out size sets the picture size, and drawing into it yields real
		// pixels because the class runs in Robolectric's native graphics mode.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/map-screen.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/map-screen.png");
		// stop(0) shuts the server without waiting for open exchanges.
		server.stop(0);
	}
}
