package com.ralreno.londonbikeinfo;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the bike info feed on its own thread, so the network never holds up the main thread,
 * then hands the text, or the failure, to downloaded() on the handler's thread.
 */
abstract class FeedDownload extends Thread {
	private final String url;
	private final Handler handler;

	FeedDownload(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	/** Runs on the handler's thread; error is null when the whole feed was read. */
	abstract void downloaded(StringBuffer Searched_LondonBike_Full, Exception error);

	@Override
	public void run() {
		// Final so the posted Runnable can read it; after a failure it still holds any lines read
		// before the error.
		final StringBuffer Searched_LondonBike_Full = new StringBuffer("");
		Exception error = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			// The whole body is read as UTF-8.
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops the line breaks, so the joined text has none. The parsers only
				// search for tags and do not need them.
				Searched_LondonBike_Full.append(line);
			}
		} catch (Exception e) {
			error = e;
		} finally {
			// Closes the connection and its stream on success and failure alike.
			client.getConnectionManager().shutdown();
		}
		// The error is assigned in the catch, so it is copied into a final for the anonymous
		// Runnable.
		final Exception failure = error;
		// Posted on success and failure alike, so each download ends in exactly one downloaded()
		// call on the handler's thread.
		handler.post(new Runnable() {
			public void run() {
				downloaded(Searched_LondonBike_Full, failure);
			}
		});
	}
}
