// Stand-in for Google Play services' map UiSettings (not served here): the map stand-in draws no
// controls, so there is nothing to set.
package com.google.android.gms.maps;

public final class UiSettings {
	/**
	 * Empty; Play services shows or hides zoom buttons.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
