// Stand-in for Google Play services' MarkerOptions (not served here): what a marker shows.
package com.google.android.gms.maps.model;

/**
 * Keeps title, snippet, icon and position only; the library's class also offers anchor and
 * rotation.
 */
public final class MarkerOptions {
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private LatLng position;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}
}
