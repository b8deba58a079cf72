/*
 * Shows the user's favourite bike stations, picked by name from station data passed in the
 * starting intent, with bikes, free docks and distance on each row. Favourite names come from
 * shared preferences and are matched against the stations in distance order. Each matched row
 * remembers its station's index, so a tap can open SitIndicationActivity with that station's
 * details. The refresh button schedules a download of the London feed, which is parsed into the
 * station lists, sorted again by distance from the latest location fix and turned back into rows.
 */
package com.ralreno.londonbikeinfo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class FavSitListActivity extends ListActivity {

	private enum Bike_Kinds_Enum {
		UBike, NewBike, CBike
	};

	private String UBIKE_URL = "http://www.youbike.com.tw/ccccc.php";
	private String NewBIKE_URL = "http://bike.ntpc.gov.tw/MapStation1.aspx";
	private String NewBIKE_en_URL = "http://bike.ntpc.gov.tw/english/MapStation1.aspx";
	private String CBIKE_URL = "http://www.c-bike.com.tw/MapStation1.aspx";
	private String CBIKE_en_URL = "http://www.c-bike.com.tw/English/MapStation1.aspx";
	// The feed's address is a setting, the system property londonbike.feed.url.
	private String LondonBIKE_URL = System.getProperty("londonbike.feed.url", "https://web.barclayscyclehire.tfl.gov.uk/maps");

	ProgressBar Loading_ProgressBar;
	private String my_language;
	private HttpResponse response;
	private int result_count = 0;
	/**
	 * The per-station lists are parallel: index i in names, counts and coordinates is one station.
	 */
	private ArrayList<String> name_arrayList = new ArrayList<String>();
	private ArrayList<String> address_arrayList = new ArrayList<String>();
	private ArrayList<String> nameen_arrayList = new ArrayList<String>();
	private ArrayList<String> addressen_arrayList = new ArrayList<String>();
	private ArrayList<String> lat_arrayList = new ArrayList<String>();
	private ArrayList<String> lng_arrayList = new ArrayList<String>();
	private ArrayList<String> tot_arrayList = new ArrayList<String>();
	private ArrayList<String> sus_arrayList = new ArrayList<String>();
	private ArrayList<String> mday_arrayList = new ArrayList<String>();
	/**
	 * Station index for each list row, in row order, so row k's station is
	 * fav_sit_index_arrayList.get(k).
	 */
	private ArrayList<Integer> fav_sit_index_arrayList = new ArrayList<Integer>();
	/**
	 * distance_arrayList.get(k) is the distance of station sorted_arrayList.get(k), so both lists
	 * are read by sorted position; after sort_all_sit both are in ascending distance order.
	 */
	private ArrayList<Double> distance_arrayList = new ArrayList<Double>();
	private ArrayList<Integer> sorted_arrayList = new ArrayList<Integer>();
	private ListView SitListView;
	private AdsBikeAdapter adapter;
	/**
	 * Row maps for the adapter, keyed by the names in its from-array.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private String Key_String;
	private Handler mHandlerSearch = new Handler();
	private ArrayList<String> favorite_sit_name_arrayList = new ArrayList<String>();
	private int favorite_sit_count = 0;
	private Bike_Kinds_Enum Selected_Bike;
	private LocationManager locationManager;
	/**
	 * Current position: first from the extras, then from location updates or the fixed fallback;
	 * sort_all_sit reads it on each refresh.
	 */
	private double myLat = 0.0;
	private double myLng = 0.0;
	private Button Back_img_Btn;
	private Button Back_Btn;
	private Button update_Btn;
	/**
	 * True from the start of a fetch until its callback ends.
	 */
	private boolean handle_running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		my_language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
		getSharedPreferences("ralreno_newyork_bike", MODE_PRIVATE);
		load_favorite_sit();
		Bundle bundle = this.getIntent().getExtras();

		name_arrayList = bundle.getStringArrayList("sit_name");
		tot_arrayList = bundle.getStringArrayList("bike_num");
		sus_arrayList = bundle.getStringArrayList("space_num");
		lat_arrayList = bundle.getStringArrayList("sit_lat");
		lng_arrayList = bundle.getStringArrayList("sit_lng");
		// result_count bounds the matching scan below, so it must not exceed the size of
		// sit_sorted or get(j) throws.
		result_count = bundle.getInt("result_count", 0);
		myLat = bundle.getDouble("myLat");
		myLng = bundle.getDouble("myLng");
		sorted_arrayList = bundle.getIntegerArrayList("sit_sorted");

		// Read by sorted position j below, so it is expected in the same order as sit_sorted.
		distance_arrayList = (ArrayList<Double>) getIntent().getSerializableExtra("sit_distance");

		fav_sit_index_arrayList.removeAll(fav_sit_index_arrayList);
		// For each favourite name in stored order, every station with that name is added in
		// distance order. Rows are therefore grouped by favourite rather than sorted overall:
		// favourites B then A list B's rows first even if A is nearer. A name matching two
		// stations gives two rows.
		for (int i = 0; i < favorite_sit_count; i++) {
			String tmp_sit_name = favorite_sit_name_arrayList.get(i);
			for (int j = 0; j < result_count; j++) {
				int sorted_j = sorted_arrayList.get(j);
				String l_sit_name = name_arrayList.get(sorted_j);
				if (l_sit_name.equals(tmp_sit_name)) {
					HashMap<String, String> item = new HashMap<String, String>();
					// The station index, not j, is stored, because the click handler reads the
					// per-station lists with it.
					fav_sit_index_arrayList.add(sorted_j);
					Log.d("UN Bike", "sit_index=" + sorted_j);
					item.put("sit_name", name_arrayList.get(sorted_j));
					item.put("bike_num", tot_arrayList.get(sorted_j));
					item.put("space_num", sus_arrayList.get(sorted_j));
					// The distance comes from position j because distance_arrayList is kept in
					// sorted order, not station order.
					item.put("distance", getString(R.string.distance_txt) + distance_arrayList.get(j).toString()
							+ getString(R.string.km_txt));
					list.add(item);
				}
			}
		}

		// Binds each row map to the layout's views through the paired key and id arrays.
		adapter = new AdsBikeAdapter(this, list, R.layout.activity_listsit, new String[] { "sit_name", "sit_address", "bike_num", "space_num",
				"distance" },
				new int[] { R.id.sit_name, R.id.sit_addess, R.id.bike_num, R.id.space_num, R.id.sit_distance });
		setListAdapter(adapter);
		SitListView = getListView();
		SitListView.setOnItemClickListener(SitOnItemClickListener);
		getListView().setBackgroundColor(Color.rgb(187, 187, 187));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ind_titlebar);
		Back_img_Btn = (Button) findViewById(R.id.ind_back_image);
		Back_img_Btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavSitListActivity.this.finish();
			}
		});
		Back_Btn = (Button) findViewById(R.id.ind_back_button);
		Back_Btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavSitListActivity.this.finish();
			}
		});
		Loading_ProgressBar = (ProgressBar) findViewById(R.id.dowmload_title_progrssbar);
		update_Btn = (Button) findViewById(R.id.update_button);
		update_Btn.setVisibility(View.VISIBLE);
		update_Btn.setOnClickListener(UpdateBikeInfoBtnOnClickListener);
		Back_Btn.setBackgroundResource(R.drawable.london_btn);
		// GPS define
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// GPS is preferred, then the network provider, and fixed coordinates are used when neither
		// is on. Updates come at most every 300000 ms (five minutes) and 100 m.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 100, mGPSlocationlistener);
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 100, mNetworklocationlistener);
		} else {
			myLat = 51.508264;
			myLng = -0.076114;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the location updates and drops a fetch still waiting to run.
		locationManager.removeUpdates(mGPSlocationlistener);
		locationManager.removeUpdates(mNetworklocationlistener);
		mHandlerSearch.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener SitOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			// Row 0 opens nothing. Row p uses entry p - 1 of fav_sit_index_arrayList, so row 1
			// opens the first matched station.
			if (position != 0) {
				position = position - 1;
				int new_position = fav_sit_index_arrayList.get(position);
				Log.d("UN Bike", "position=" + position + "new_position=" + new_position);
				if (new_position != -1) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ind_sit_name", name_arrayList.get(new_position).toString());
					intent.putExtra("ind_bike_num", tot_arrayList.get(new_position).toString());
					intent.putExtra("ind_space_num", sus_arrayList.get(new_position).toString());
					intent.putExtra("ind_sit_lat", lat_arrayList.get(new_position).toString());
					intent.putExtra("ind_sit_lng", lng_arrayList.get(new_position).toString());
					intent.setClass(FavSitListActivity.this, SitIndicationActivity.class);
					startActivity(intent);
					// This screen closes once the detail screen is started.
					FavSitListActivity.this.finish();
				}
			}
		}
	};

	private void load_favorite_sit() {
		SharedPreferences sp_fav_sit = getSharedPreferences("ralreno_newyork_bike", MODE_PRIVATE);
		// Favourites are stored as a count plus one name per index, under keys built from
		// Key_String. A missing count reads as 0, which gives no favourites, and a missing name
		// reads as the empty string.
		favorite_sit_count = sp_fav_sit.getInt(Key_String + "favorite_sit_count", 0);
		Log.d("UN Bike", "favorite_sit_count=" + favorite_sit_count);
		for (int i = 0; i < favorite_sit_count; i++) {
			favorite_sit_name_arrayList.add(sp_fav_sit.getString(Key_String + i, ""));
			Log.d("UN Bike", "favorite sit=" + favorite_sit_name_arrayList.get(i));
		}
	}

	/**
	 * Appends one distance and one station index per station, so both lists must be empty on
	 * entry; the download callback empties them first. A bubble sort then orders them. For
	 * example, distances 3.2, 1.1, 2.0 with indices 0, 1, 2 end as 1.1, 2.0, 3.2 with indices 1,
	 * 2, 0.
	 */
	private void sort_all_sit() {
		double current_distance;
		if (result_count > 0) {
			for (int i = 0; i < result_count; i++) {
				// Arguments go in the order latA, latB, lngA, lngB, to match getDistance's
				// signature rather than the usual lat/lng pairing.
				current_distance = getDistance(myLat, Double.parseDouble(lat_arrayList.get(i).toString()), myLng,
						Double.parseDouble(lng_arrayList.get(i).toString()));
				distance_arrayList.add(current_distance);
				sorted_arrayList.add(i);
			}
			// Each pass moves the largest remaining distance to position i. Equal distances are
			// never swapped, so ties keep station order.
			for (int i = result_count - 1; i > 0; i--) {
				for (int j = 0; j < i; j++) {
					if (distance_arrayList.get(j) > distance_arrayList.get(j + 1)) {
						Swap_sit(j, j + 1);
					}
				}
			}
		}
	}

	/**
	 * Swaps sorted positions, not stations. The per-station lists stay where they are, and only
	 * the index and its distance move together.
	 */
	private void Swap_sit(int indexA, int indexB) {
		int tmp_sorted_sit;
		double tmp_distance;
		tmp_sorted_sit = sorted_arrayList.get(indexA);
		sorted_arrayList.set(indexA, sorted_arrayList.get(indexB));
		sorted_arrayList.set(indexB, tmp_sorted_sit);
		tmp_distance = distance_arrayList.get(indexA);
		distance_arrayList.set(indexA, distance_arrayList.get(indexB));
		distance_arrayList.set(indexB, tmp_distance);
	}

	private void update_list_data() {
		// Clears the rows and the row-to-station indices, reloads favourites from preferences,
		// then rebuilds with the same matching as onCreate.
		list.removeAll(list);
		fav_sit_index_arrayList.removeAll(fav_sit_index_arrayList);
		load_favorite_sit();
		for (int i = 0; i < favorite_sit_count; i++) {
			String tmp_sit_name = favorite_sit_name_arrayList.get(i);
			for (int j = 0; j < result_count; j++) {
				int sorted_j = sorted_arrayList.get(j);
				String l_sit_name = name_arrayList.get(sorted_j);
				if (l_sit_name.equals(tmp_sit_name)) {
					HashMap<String, String> item = new HashMap<String, String>();
					fav_sit_index_arrayList.add(sorted_j);
					Log.d("UN Bike", "sit_index=" + sorted_j);
					item.put("sit_name", name_arrayList.get(sorted_j));
					item.put("bike_num", tot_arrayList.get(sorted_j));
					item.put("space_num", sus_arrayList.get(sorted_j));
					item.put("distance", getString(R.string.distance_txt) + distance_arrayList.get(j).toString()
							+ getString(R.string.km_txt));
					list.add(item);
				}
			}
		}

		// A new adapter is set over the refilled list.
		adapter = new AdsBikeAdapter(this, list, R.layout.activity_listsit, new String[] { "sit_name", "sit_address", "bike_num", "space_num",
				"distance" },
				new int[] { R.id.sit_name, R.id.sit_addess, R.id.bike_num, R.id.space_num, R.id.sit_distance });
		setListAdapter(adapter);
	}

	private View.OnClickListener UpdateBikeInfoBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding the button blocks further taps until the callback shows it again, so each tap
			// queues one fetch and no second one is queued meanwhile.
			update_Btn.setVisibility(View.INVISIBLE);
			Loading_ProgressBar.setVisibility(View.VISIBLE);
			// The fetch starts 500 ms later, on the main thread that created the handler.
			mHandlerSearch.postDelayed(Search_LondonBike_info, 500);
		}
	};

	private final Runnable Search_LondonBike_info = new Runnable() {
		public void run() {
			handle_running = true;
			// The download runs on its own thread. The lists and rows change here on the main
			// thread once it is in, so a failed download leaves them as they were.
			new FeedDownload(LondonBIKE_URL, mHandlerSearch) {
				void downloaded(StringBuffer Searched_LondonBike_Full, Exception error) {
					try {
						if (error != null) {
							// Rethrowing sends a download error to the catch below with error
							// still set, so the lists and rows are left as they were.
							throw error;
						}
						// Every list is emptied before parsing, because the parser and
						// sort_all_sit only append.
						name_arrayList.removeAll(name_arrayList);
						address_arrayList.removeAll(address_arrayList);
						nameen_arrayList.removeAll(nameen_arrayList);
						addressen_arrayList.removeAll(addressen_arrayList);
						lat_arrayList.removeAll(lat_arrayList);
						lng_arrayList.removeAll(lng_arrayList);
						tot_arrayList.removeAll(tot_arrayList);
						sus_arrayList.removeAll(sus_arrayList);
						mday_arrayList.removeAll(mday_arrayList);
						distance_arrayList.removeAll(distance_arrayList);
						sorted_arrayList.removeAll(sorted_arrayList);
						result_count = 0;
						// Sorting and rebuilding happen only after a parse.
						if (Parse_LondonBike_Info(Searched_LondonBike_Full)) {
							sort_all_sit();
							update_list_data();
						}
						update_Btn.setVisibility(View.VISIBLE);
						Loading_ProgressBar.setVisibility(View.INVISIBLE);
						handle_running = false;
					} catch (Exception e) {
						Log.e("UN Bike", e.toString());
						// A failed parse has already emptied the lists, so the rows are rebuilt
						// empty to match.
						if (error == null) {
							result_count = 0;
							update_list_data();
						}
						Toast.makeText(FavSitListActivity.this, R.string.update_fail_toast, Toast.LENGTH_SHORT).show();
						update_Btn.setVisibility(View.VISIBLE);
						Loading_ProgressBar.setVisibility(View.INVISIBLE);
						handle_running = false;
					}
				}
			}.start();
		};
	};

	public LocationListener mGPSlocationlistener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Only stores the fix. Shown distances change at the next refresh, when sort_all_sit
			// reads it.
			myLat = location.getLatitude();
			myLng = location.getLongitude();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	public LocationListener mNetworklocationlistener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Same as the GPS listener: the fix is used at the next refresh.
			myLat = location.getLatitude();
			myLng = location.getLongitude();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private boolean Parse_LondonBike_Info(StringBuffer full_data) {
		// Works on a String copy of the whole buffer, cut forward after each field so every search
		// starts past the field last read.
		String Bike_Data = full_data.substring(0, full_data.length());
		String Pure_name;
		String Pure_lat;
		String Pure_lng;
		String Pure_tot;
		String Pure_sus;
		String name_Start_tag = "name:\"";
		String name_End_tag = "\"";
		String lat_Start_tag = "lat:\"";
		String lat_End_tag = "\"";
		String lng_Start_tag = "long:\"";
		String lng_End_tag = "\"";
		String tot_Start_tag = "nbBikes:\"";
		String tot_End_tag = "\"";
		String sus_Start_tag = "nbEmptyDocks:\"";
		String sus_End_tag = "\"";
		result_count = 0;
		// A record starts at each name tag. Latitude, longitude, nbBikes and nbEmptyDocks are each
		// the quoted text after the first such tag that follows, so name:"A",lat:"1.5" gives name
		// A and latitude 1.5.
		while (Bike_Data.indexOf(name_Start_tag) != -1) {
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(name_Start_tag) + name_Start_tag.length());
			// A missing closing quote makes indexOf return -1, and substring then throws; the
			// exception reaches the callback's catch.
			Pure_name = Bike_Data.substring(0, Bike_Data.indexOf(name_End_tag));
			name_arrayList.add(Pure_name);
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(lat_Start_tag) + lat_Start_tag.length());
			Pure_lat = Bike_Data.substring(0, Bike_Data.indexOf(lat_End_tag));
			lat_arrayList.add(Pure_lat);
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(lng_Start_tag) + lng_Start_tag.length());
			Pure_lng = Bike_Data.substring(0, Bike_Data.indexOf(lng_End_tag));
			lng_arrayList.add(Pure_lng);
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(tot_Start_tag) + tot_Start_tag.length());
			Pure_tot = Bike_Data.substring(0, Bike_Data.indexOf(tot_End_tag));
			// Whitespace inside the counts is removed, so " 12 " becomes "12".
			Pure_tot = Pure_tot.replaceAll("\\s+", "");
			tot_arrayList.add(Pure_tot);
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(sus_Start_tag) + sus_Start_tag.length());
			Pure_sus = Bike_Data.substring(0, Bike_Data.indexOf(sus_End_tag));
			Pure_sus = Pure_sus.replaceAll("\\s+", "");
			sus_arrayList.add(Pure_sus);
			result_count++;
		}
		// Returns true whenever the scan ends without an exception, including when no name tag is
		// found and result_count stays 0.
		return true;
	}

	public static double getDistance(double Latitude_A, double Latitude_B, double Longitude_A, double Longitude_B) {
		// 單位 km
		double distance;
		// Haversine formula: a is the squared half-chord between the points, c is the central
		// angle in radians, and 6371 is the Earth's mean radius.
		double dLat = (Latitude_B - Latitude_A) * Math.PI / 180;
		double dLon = (Longitude_B - Longitude_A) * Math.PI / 180;

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.PI * Latitude_A / 180) * Math.cos(Math.PI * Latitude_B / 180)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = 6371 * c;
		// The cast truncates to two decimals and does not round, so 1.23789 becomes 123 hundredths
		// and then 1.23.
		int hundis = (int) (100 * d);
		distance = hundis / 100.0;
		return distance;
	}
}
