package com.ralreno.londonbikeinfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter over the station rows with a banner as row 0, so row N shows station row N-1;
 * the lists' click handlers skip position 0 and read row N as entry N-1.
 */
public class AdsBikeAdapter extends SimpleAdapter {

	private AdView adView;

	public AdsBikeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public int getCount() {
		// One extra row for the banner, so an empty station list still gives a count of 1: the
		// banner alone.
		return super.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is the banner alone, so the list never hands a recycled station row to position
		// 0, nor the AdView to a station row.
		return position == 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position != 0) {
			return super.getView(position - 1, convertView, parent);
		}
		// The banner is built and requested once and then reused, so redrawing row 0 sends no new
		// ad request.
		if (adView == null) {
			adView = new AdView(parent.getContext());
			adView.loadAd(new AdRequest.Builder().build());
		}
		return adView;
	}
}
