// Stand-in for Google Play services' MapFragment, a map renderer that is not served here: it shows a
// plain view and hands out one GoogleMap stand-in that keeps what the app gives it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(229, 227, 223));
		return view;
	}

	public final GoogleMap getMap() {
		// Never null here; Play services' getMap gives null before the map is ready.
		if (map == null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}
}
