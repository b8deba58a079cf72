/*
 * Shows one bike station's details, which arrive as intent extras: its name, the bikes available,
 * the free spaces, its latitude and its longitude. From this screen the user can add the station
 * to or remove it from a favorites list in shared preferences, open driving directions in the
 * Google Maps app, and view a web page whose script reads the station coordinates through a
 * JavaScript bridge. The favorites list is stored as a count key plus one name key per index.
 * load_favorite_sit rebuilds the in-memory list from those keys, and check_this_sit must run after
 * it to set array_index, which the remove path depends on. The web view setup and the ad load are
 * posted with delays and cancelled in onDestroy.
 */
package com.ralreno.londonbikeinfo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SitIndicationActivity extends Activity {
	
	private enum Bike_Kinds_Enum {
		 UBike, NewBike, CBike;
	}
	
	private String sit_name, sit_lat, sit_lng, car_tot;
	private String sit_address, space_sus, my_language;
	private Button MapRoute_Btn, favorite_Btn, Back_img_Btn, Back_Btn;
	private double d_sit_lat = 0.0;
	private double d_sit_lng = 0.0;
	private String Key_String;
	/**
	 * Read again from a string resource in onCreate and onResume; setupWebView loads this address.
	 */
	private String Selected_URL = "";
	private boolean load_ok = false;
	private Bike_Kinds_Enum Selected_Bike;
	private Handler mHandlerSearch = new Handler();
	private Handler mHandlerAds = new Handler();
	private TextView sit_name_txt, sit_address_txt, car_tot_txt;
	private TextView space_sus_txt;
	private boolean favorite_sit = false;
	/**
	 * In-memory copy of the stored favorites, rebuilt by load_favorite_sit before each use;
	 * favorite_sit_count tracks its size.
	 */
	private ArrayList<String> favorite_sit_name_arrayList = new ArrayList<String>();
	private int favorite_sit_count = 0;
	/**
	 * Position of this station's name in the favorites list as found by check_this_sit, or -1 when
	 * the name is absent.
	 */
	private int array_index = -1;
	private WebView sitstreet_webview;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set here because setupWebView reads it when the delayed runnable fires.
		Selected_URL = getString(R.string.selected_url);
    	// Android requires window features to be requested before setContentView; requesting one
    	// afterwards throws.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_sit_ind);

		// Must come after setContentView so the custom title layout replaces the title bar that
		// was just requested.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ind_titlebar);

		// The starting intent must carry these extras, because each value is read without a null
		// check.
		Bundle bundle = getIntent().getExtras();
		sit_name = bundle.getString("ind_sit_name"); //擇點名稱
		car_tot = bundle.getString("ind_bike_num"); //可借數量
		space_sus = bundle.getString("ind_space_num"); //可停數量
		sit_lat = bundle.getString("ind_sit_lat"); //站點緯度
		sit_lng = bundle.getString("ind_sit_lng"); //站點經度
		
		// Double.valueOf throws on a null or non-numeric string; the parsed values are what the
		// JavaScript bridge returns.
		d_sit_lat = Double.valueOf(sit_lat);
		d_sit_lng = Double.valueOf(sit_lng);

		sit_name_txt = (TextView)findViewById(R.id.ind_sit_name); //擇點
		sit_name_txt.setText(sit_name);
		
		sit_address_txt = (TextView)findViewById(R.id.ind_sit_addess); //Address
		sit_address_txt.setText(sit_address);
		
		car_tot_txt = (TextView)findViewById(R.id.ind_bike_num); //可借數量
		car_tot_txt.setText(car_tot);
		
		space_sus_txt =  (TextView)findViewById(R.id.ind_space_num); //可停數量
		space_sus_txt.setText(space_sus);
		
		favorite_Btn = (Button)findViewById(R.id.ind_add_favorite_sit);
		favorite_Btn.setOnClickListener(favoriteBtnOnClickListener);
		
		MapRoute_Btn = (Button)findViewById(R.id.ind_map_route_btn); //導航
		MapRoute_Btn.setOnClickListener(MapRouteBtnOnClickListener);
		
		
		Back_img_Btn = (Button)findViewById(R.id.ind_back_image);
		Back_img_Btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Back_Btn = (Button)findViewById(R.id.ind_back_button);
		Back_Btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Back_Btn.setBackgroundResource(R.drawable.london_btn);
		
		// The list must be loaded first, because check_this_sit scans only the first
		// favorite_sit_count entries.
		load_favorite_sit();
		favorite_sit = check_this_sit();

		favorite_Btn.setVisibility(View.VISIBLE);
		MapRoute_Btn.setVisibility(View.VISIBLE); 
		
		if(favorite_sit) {
			// setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
			// size before it is attached above the text.
			Drawable dra = getResources().getDrawable(R.drawable.remove_favorive_star);
	        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
	        favorite_Btn.setCompoundDrawables(null, dra, null, null);
	        favorite_Btn.setText(getString(R.string.remove_fav_btn));
		} else {
			Drawable dra = getResources().getDrawable(R.drawable.to_favorive_star);
	        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
	        favorite_Btn.setCompoundDrawables(null, dra, null, null);
	        favorite_Btn.setText(getString(R.string.add_fav_btn));
		}
		
		sitstreet_webview = (WebView)findViewById(R.id.ind_sit_street_view_web);
		// The web view is set up after 1000 ms and the ad request after 3000 ms, both on the UI
		// thread.
		mHandlerSearch.postDelayed(Search_StreetView, 1000);
		
		adView = (AdView) findViewById(R.id.adView);
		mHandlerAds.postDelayed(load_ads, 3000);

	} 
	@Override
	protected void onResume() {
		super.onResume();
		Selected_URL = getString(R.string.selected_url);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the web view setup and the ads still waiting to run on a closed screen.
		mHandlerSearch.removeCallbacks(Search_StreetView);
		mHandlerAds.removeCallbacks(load_ads);
		super.onDestroy();
	}
	
	private void setupWebView() {
		// JavaScript is needed both for the loaded page and for the javascript: URLs below.
		sitstreet_webview.getSettings().setJavaScriptEnabled(true);

		sitstreet_webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Also fires for the inline error page that onReceivedError loads.
				load_ok = true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				String summary = "<html><body style='background: white;'><p style='color: blue;'>"
						+ "Unable to load information. Please check if your network connection is "
						+ "working properly or try again later."
						+ "</p></body></html>";
				// Replaces the failed page with an inline message in the same view.
				view.loadData(summary, "text/html", null);
			}
		});
		// Page script can reach map_JavaScriptInterface as the global object "android".
		sitstreet_webview.addJavascriptInterface(new map_JavaScriptInterface(), "android");
		sitstreet_webview.loadUrl(Selected_URL);
		// Each javascript: URL runs script in the page that reads one coordinate through the
		// bridge and passes it to alert.
		sitstreet_webview.loadUrl("javascript:alert(android.getLatitude())");
		sitstreet_webview.loadUrl("javascript:alert(android.getLongitude())");
		
	}
	
	private final Runnable Search_StreetView = new Runnable() {
		public void run() {
			setupWebView();
		}
	};
	
	 private View.OnClickListener MapRouteBtnOnClickListener = new Button.OnClickListener() {
			public void onClick(View v) {
				
				// The destination uses the raw extra strings, so latitude "51.5" and longitude
				// "-0.12" give daddr=51.5,-0.12.
				Uri uri = Uri.parse("http://maps.google.com/maps?f=d&daddr="+sit_lat+","+sit_lng);

				Intent It = new Intent(Intent.ACTION_VIEW, uri);

				It.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Pins the intent to the Maps app's activity, so startActivity throws
				// ActivityNotFoundException when that app is not installed.
				It.setComponent(new ComponentName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity"));

				startActivity(It);
				
			}
		};
		
		private final Runnable load_ads = new Runnable() {
			public void run() {
				// ad
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("TEST_DEVICE_ID").build();
				adView.loadAd(adRequest);
			}
		};
		
		private View.OnClickListener favoriteBtnOnClickListener = new Button.OnClickListener() {
			public void onClick(View v) {
				int i;

				// Reloads before deciding, so the add or remove and array_index are based on what
				// is stored rather than on the copy made in onCreate.
				load_favorite_sit();
				favorite_sit = check_this_sit();
				if(!favorite_sit) {
					Log.d("UN Bike", "add to favorite sit");
			        // The new name is appended, so it takes the next free index.
			        favorite_sit_count++;
			        favorite_sit_name_arrayList.add(sit_name);
			
			        SharedPreferences sp_fav_sit= SitIndicationActivity.this.getSharedPreferences("ralreno_newyork_bike", Context.MODE_PRIVATE);
					SharedPreferences.Editor mEdit1 = sp_fav_sit.edit();
					mEdit1.putInt(Key_String+"favorite_sit_count", favorite_sit_count);
					// Rewrites every index from 0 to count-1 from the list, which keeps the stored
					// keys contiguous with the list order.
					for(i=0;i<favorite_sit_count;i++) {
						mEdit1.remove(Key_String+i);
						mEdit1.putString(Key_String+i,favorite_sit_name_arrayList.get(i));
					}
					mEdit1.commit();
					
					Drawable dra = getResources().getDrawable(R.drawable.remove_favorive_star);
			        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
			        favorite_Btn.setCompoundDrawables(null, dra, null, null);
			        favorite_Btn.setText(getString(R.string.remove_fav_btn));
			        
			        Toast.makeText(getBaseContext(), getString(R.string.add_to_fav_toast), Toast.LENGTH_SHORT).show();
			        
				} else {
					Log.d("UN Bike", "remove to favorite sit");
					// Removal happens only when check_this_sit found the name; at -1 the click
					// does nothing.
					if(array_index>-1) {
						favorite_sit_count--;
						// remove(int) shifts the later names down by one. For example, [A,B,C]
						// with index 1 becomes [A,C] with a count of 2, and the loop then writes
						// keys 0=A and 1=C. The old key 2 stays stored but is never read, because
						// loading stops at the count.
						favorite_sit_name_arrayList.remove(array_index);
						
						SharedPreferences sp_fav_sit= SitIndicationActivity.this.getSharedPreferences("ralreno_newyork_bike", Context.MODE_PRIVATE);
						SharedPreferences.Editor mEdit1 = sp_fav_sit.edit();
						mEdit1.putInt(Key_String+"favorite_sit_count", favorite_sit_count);
						for(i=0;i<favorite_sit_count;i++) {
							mEdit1.remove(Key_String+i);
							mEdit1.putString(Key_String+i,favorite_sit_name_arrayList.get(i));
						}
						mEdit1.commit();
						
						Drawable dra = getResources().getDrawable(R.drawable.to_favorive_star);
				        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
				        favorite_Btn.setCompoundDrawables(null, dra, null, null);
				        favorite_Btn.setText(getString(R.string.add_fav_btn));
				        
				        Toast.makeText(getBaseContext(), getString(R.string.remove_from_fav_toast), Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		};
		
	private void load_favorite_sit() {
		SharedPreferences sp_fav_sit= SitIndicationActivity.this.getSharedPreferences("ralreno_newyork_bike", Context.MODE_PRIVATE);
		favorite_sit_count = sp_fav_sit.getInt(Key_String+"favorite_sit_count", 0);
		// Empties the list before refilling it, so repeated loads do not duplicate entries.
		favorite_sit_name_arrayList.removeAll(favorite_sit_name_arrayList);
		for(int i=0;i<favorite_sit_count;i++) {
			// A missing index key loads as an empty string rather than null.
			favorite_sit_name_arrayList.add(sp_fav_sit.getString(Key_String+i, ""));
			Log.d("UN Bike", "favorite sit="+favorite_sit_name_arrayList.get(i));
		}
	}
	
	private boolean check_this_sit() {
		boolean find = false;
		int i;
		// The scan stops at the first match, so with duplicate names array_index points at the
		// earliest one.
		for(i=0;i<favorite_sit_count;i++) {
			if(favorite_sit_name_arrayList.get(i).equals(sit_name)) {
				find = true;
				break;
			}
		}
		if(find) {
			Log.d("UN Bike", "favorite sit");
			// After the break, i still holds the matching index.
			array_index = i;
		} else {
			Log.d("UN Bike", "not favorite sit");
			array_index = -1;
		}
		
		return find;
	}
	
	 private class map_JavaScriptInterface { 
	    @JavascriptInterface
	    public double getLatitude() {  
	    	return d_sit_lat;
	    }
	    @JavascriptInterface
	    public double getLongitude() {      
	    	return d_sit_lng;
	    }
   }

}
