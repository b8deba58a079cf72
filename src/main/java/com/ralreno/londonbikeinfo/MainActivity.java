/*
 * Shows bike docking stations as markers on a Google map and opens list, favourite, detail and
 * stopwatch screens. onCreate wires the buttons and the map, then posts Search_LondonBike_info.
 * Its downloaded callback empties the station lists, parses the feed text into them, redraws the
 * markers and sorts the stations by distance; after the fetch posted by onCreate it also centres
 * the camera on the nearest station. The name, latitude, longitude, bike and dock lists are
 * parallel: index i in each describes one station, and result_count is their shared length. Those
 * lists, the sorted index list and the user's position go by intent to the other screens.
 */
package com.ralreno.londonbikeinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class MainActivity extends Activity {

	private GoogleMap map;
	private Button Stop_watch_Btn, Get_Bike_Btn, Update_Bike_Btn,
			list_map_Btn, favorite_btn;
	ProgressBar Loading_ProgressBar;

	private String UBIKE_URL = "https://web.barclayscyclehire.tfl.gov.uk/maps",
			NewBIKE_URL = "https://web.barclayscyclehire.tfl.gov.uk/maps",
			NewBIKE_en_URL = "https://web.barclayscyclehire.tfl.gov.uk/maps",
			CBIKE_URL = "https://web.barclayscyclehire.tfl.gov.uk/maps",
			CBIKE_en_URL = "https://web.barclayscyclehire.tfl.gov.uk/maps";
	
	// The feed's address is a setting, the system property londonbike.feed.url.
	private String LondonBIKE_URL = System.getProperty("londonbike.feed.url",
			  "https://web.barclayscyclehire.tfl.gov.uk/maps");

	// HTTP GET Request
	private HttpResponse response;
	private ProgressDialog progressDialog;
	/**
	 * Parallel string lists with one entry per station at the same index; Parse_LondonBike_Info
	 * appends to name, lat, lng, tot and sus together, so index i in each of them refers to the
	 * same station.
	 */
	private ArrayList<String> name_arrayList = new ArrayList<String>(),
			address_arrayList = new ArrayList<String>(),
			nameen_arrayList = new ArrayList<String>(),
			addressen_arrayList = new ArrayList<String>(),
			lat_arrayList = new ArrayList<String>(),
			lng_arrayList = new ArrayList<String>(),
			tot_arrayList = new ArrayList<String>(),
			sus_arrayList = new ArrayList<String>(),
			mday_arrayList = new ArrayList<String>();

	private void IconClickedDialogShow() {
	}

	private Bike_Kinds_Enum Selected_Bike;

	private enum Bike_Kinds_Enum {
		UBike, NewBike, CBike
	}

	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and its layout set with
		// setFeatureInt after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		// Log main-thread disk and network access
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());

		// ********************* Buttons set up ***********************/
		Get_Bike_Btn = (Button) findViewById(R.id.get_bike_button);
		Get_Bike_Btn.setOnClickListener(GetBikeBtnOnClickListener);
		Get_Bike_Btn.setBackgroundResource(R.drawable.u_btn);

		Update_Bike_Btn = (Button) findViewById(R.id.update_button);
		Update_Bike_Btn
				.setOnClickListener(UpdateBikeInfoBtnOnClickListener);

		list_map_Btn = (Button) findViewById(R.id.list_map_button);
		list_map_Btn.setBackgroundResource(R.drawable.title_menu);
		list_map_Btn.setOnClickListener(listmapBtnOnClickListener);

		Stop_watch_Btn = (Button) findViewById(R.id.stop_watch_button);
		Stop_watch_Btn.setOnClickListener(StopwatchBtnOnClickListener);

		favorite_btn = (Button) findViewById(R.id.get_favorite_sit);
		favorite_btn
				.setOnClickListener(GetFavBtnOnClickListener);

		// ********************* Progress Bar ***********************/
		Loading_ProgressBar = (ProgressBar) findViewById(R.id.dowmload_progrssbar);

		// ********************* Maps set up ***********************/
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		// Turns on the my-location layer, which supplies the position that map.getMyLocation
		// returns to sort_all_sit and the camera helpers.
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// Finds the tapped marker's station by comparing the marker title with each name
				// in name_arrayList. The first equal name wins, so stations that share a name
				// resolve to the lowest index. That index then picks the same station from the
				// parallel lists whose values go to SitIndicationActivity.
				int sit_index = -1;
				String selected_sit = marker.getTitle();
				for (int i = 0; i < result_count; i++) {
					// extract the info of the sit
					String l_sit = name_arrayList.get(i).toString();
					if (selected_sit.equals(l_sit)) {
						sit_index = i;
						break;
					}

				}
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ind_sit_name",
						name_arrayList.get(sit_index)
								.toString());
				intent.putExtra("ind_bike_num",
						tot_arrayList.get(sit_index).toString());
				intent.putExtra("ind_space_num",
						sus_arrayList.get(sit_index).toString());
				intent.putExtra("ind_sit_lat",
						lat_arrayList.get(sit_index).toString());
				intent.putExtra("ind_sit_lng",
						lng_arrayList.get(sit_index).toString());
				intent.setClass(MainActivity.this,
						SitIndicationActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * ********************* Set all the information of the Bike
		 * ***********************
		 */
		from_update_btn = false;
		first_time_update = true;
		// These calls must stay after the setOnClickListener calls above, because setting a
		// listener makes a view clickable again. Both buttons stay disabled until the first
		// successful parse makes them clickable in downloaded.
		list_map_Btn.setClickable(false);
		favorite_btn.setClickable(false);

		// set Choosing bike icon
		Get_Bike_Btn
				.setBackgroundResource(R.drawable.london_btn);
		// Stays visible while the first fetch runs; downloaded hides it on success and on failure.
		Loading_ProgressBar.setVisibility(View.VISIBLE);
		// The first fetch starts one second after onCreate; its download runs on its own thread.
		mHandlerSearch.postDelayed(Search_LondonBike_info, 1000);

		// ********************* Ads Setup ***********************/
		// Look up the AdView as a resource; the request is loaded later.
		adView = (AdView) this.findViewById(R.id.adView);

		// Ads load three seconds after creation, two seconds after the first fetch is due to
		// start.
		mHandlerAds.postDelayed(load_ads, 3000);

	}

	/**
	 * True from an update-button tap until the fetch it starts succeeds, so that fetch leaves the
	 * camera where it is. The fetch posted by onCreate runs with this flag false and moves the
	 * camera.
	 */
	private boolean from_update_btn = false;
	/**
	 * Both handlers are created while the activity is constructed on the main thread, so the
	 * runnables they post run on that thread.
	 */
	private Handler mHandlerSearch = new Handler(), mHandlerAds = new Handler();
	/**
	 * Set true when a fetch starts and false when downloaded finishes, whether or not the fetch
	 * succeeded.
	 */
	private boolean handle_running = false;
	/**
	 * onCreate sets this true and the first successful parse clears it; it makes downloaded enable
	 * the list and favourite buttons only once.
	 */
	private boolean first_time_update = false;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops the fetch and the ads still waiting to run, so they never reach a closed screen.
		mHandlerSearch.removeCallbacksAndMessages(null);
		mHandlerAds.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// ++++++++++++ main button relate function(s) ++++++++++
	private View.OnClickListener StopwatchBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(MainActivity.this,
					StopwatchActivity.class);
			startActivity(intent);

		}

	};

	/**
	 * Hands the station lists and result_count to BikeListActivity. After sort_all_sit, sit_sorted
	 * holds station indices from nearest to farthest, and sit_distance holds the distances in that
	 * same sorted order, not in station order. myLat and myLng are the position that sort used.
	 */
	private View.OnClickListener listmapBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("result_count", result_count);
			intent.putStringArrayListExtra("sit_name", name_arrayList);
			intent.putStringArrayListExtra("sit_address", address_arrayList);
			intent.putStringArrayListExtra("bike_num", tot_arrayList);
			intent.putStringArrayListExtra("space_num", sus_arrayList);
			intent.putStringArrayListExtra("sit_lat", lat_arrayList);
			intent.putStringArrayListExtra("sit_lng", lng_arrayList);
			intent.putExtra("myLat", myLat);
			intent.putExtra("myLng", myLng);
			intent.putExtra("sit_distance", distance_arrayList);
			intent.putIntegerArrayListExtra("sit_sorted", sorted_arrayList);
			intent.setClass(MainActivity.this,
					BikeListActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener GetBikeBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IconClickedDialogShow();
		}
	};

	/**
	 * Sends the same data as the list button, without the address list, to FavSitListActivity.
	 */
	private View.OnClickListener GetFavBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("result_count", result_count);
			intent.putStringArrayListExtra("sit_name", name_arrayList);
			intent.putStringArrayListExtra("bike_num", tot_arrayList);
			intent.putStringArrayListExtra("space_num", sus_arrayList);
			intent.putStringArrayListExtra("sit_lat", lat_arrayList);
			intent.putStringArrayListExtra("sit_lng", lng_arrayList);
			intent.putExtra("myLat", myLat);
			intent.putExtra("myLng", myLng);
			intent.putExtra("sit_distance", distance_arrayList);
			intent.putIntegerArrayListExtra("sit_sorted", sorted_arrayList);
			intent.setClass(MainActivity.this,
					FavSitListActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener UpdateBikeInfoBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			from_update_btn = true;
			// The button stays hidden until downloaded shows it again, so a second tap cannot
			// queue another fetch while one is pending.
			Update_Bike_Btn.setVisibility(View.INVISIBLE);
			Loading_ProgressBar.setVisibility(View.VISIBLE);
			// Get all the sit info.
			mHandlerSearch.postDelayed(Search_LondonBike_info, 500);
		}
	};

	/**
	 * Builds an ad request that marks the emulator and one named device as test devices, then
	 * loads it into the AdView found in onCreate.
	 */
	private final Runnable load_ads = new Runnable() {
		public void run() {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("TEST_DEVICE_ID").build();
			adView.loadAd(adRequest);

		}
	};
	private final Runnable Search_LondonBike_info = new Runnable() {
		public void run() {
			handle_running = true;
			// The download runs on its own thread. The lists, markers and buttons change here on
			// the main thread once it is in, so a failed download leaves them as they were.
			new FeedDownload(LondonBIKE_URL, mHandlerSearch) {
				// Runs once per fetch, with either the feed text or the download error. The steps
				// below must keep their order. The lists are emptied first because parsing and
				// sorting append to them. The markers are then drawn from the new lists. The
				// camera move reads sorted_arrayList, so it must come after sort_all_sit.
				void downloaded(StringBuffer Searched_LondonBike_Full, Exception error) {
					try {
						// Rethrowing sends a download failure into the same catch as a parse
						// failure. Because error is then set, the catch leaves the old lists and
						// markers alone.
						if (error != null) {
							throw error;
						}
						// initialization ***************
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

						Parse_LondonBike_Info(Searched_LondonBike_Full);
						if (first_time_update) {
							list_map_Btn.setClickable(true);
							favorite_btn.setClickable(true);
							first_time_update = false;
						}
						set_all_sit_Mark();
						Loading_ProgressBar.setVisibility(View.INVISIBLE);

						/* Sorted all the sit from close to far */
						sort_all_sit();

						// With the flag false, as for the fetch posted by onCreate, the camera
						// moves to the nearest station; a fetch from the update button clears the
						// flag instead.
						if (!from_update_btn) {
							// Move the map to the closest sit.
							move_map_to_closest_location();

						} else {
							from_update_btn = false;
						}
						Update_Bike_Btn.setVisibility(View.VISIBLE);
						Loading_ProgressBar.setVisibility(View.INVISIBLE);
						// handle is not running
						handle_running = false;

					} catch (Exception e) {
						Log.e("UN Bike", e.toString());
						// A failed parse has already emptied the lists, so the markers go with them.
						if (error == null) {
							// Setting result_count to zero makes set_all_sit_Mark loop no times,
							// so the call only clears the map.
							result_count = 0;
							set_all_sit_Mark();
						}
						Toast.makeText(MainActivity.this, R.string.update_fail_toast, Toast.LENGTH_SHORT).show();
						Update_Bike_Btn.setVisibility(View.VISIBLE);
						Loading_ProgressBar.setVisibility(View.INVISIBLE);
						handle_running = false;
					}
				}
			}.start();
		}
	};

	/*********** sort all the sit from nearly to far ***************/
	private ArrayList<Double> distance_arrayList = new ArrayList<Double>();
	private ArrayList<Integer> sorted_arrayList = new ArrayList<Integer>();
	private int result_count = 0;
	private double myLat = 0, myLng = 0;

	/**
	 * Fills distance_arrayList with the distance in kilometres to each station and
	 * sorted_arrayList with the indices 0 to result_count-1, then bubble-sorts both together by
	 * distance. Distances are measured from the user, or from a fixed point when the map has no
	 * location. It appends, so both lists must be empty on entry. Example: distances 2.1, 0.4, 1.0
	 * give indices 1, 2, 0 and distances 0.4, 1.0, 2.1. The strict comparison keeps equal
	 * distances in station order.
	 */
	private void sort_all_sit() {
		if (result_count > 0) {
			double l_distance = 0;
			int i;
			Location my_location = map.getMyLocation();
			if (my_location != null) {
				// These fields keep the position that is later passed to the list and favourite
				// screens.
				myLat = my_location.getLatitude();
				myLng = my_location.getLongitude();
			} else {
				// location unavailable: fall back to a fixed point in London
				myLat = 51.508640;
				myLng = -0.076114;
			}
			// A coordinate that is not a number makes parseDouble throw; that ends the sort and
			// lands in the catch in downloaded.
			for (i = 0; i < result_count; i++) {
				l_distance = getDistance(myLat, Double
						.parseDouble(lat_arrayList.get(i).toString()), myLng,
						Double.parseDouble(lng_arrayList.get(i).toString()));
				distance_arrayList.add(l_distance);
				sorted_arrayList.add(i);
			}

			for (i = result_count - 1; i > 0; i--) {
				for (int j = 0; j < i; j++) {
					if (distance_arrayList.get(j).doubleValue() > distance_arrayList
							.get(j + 1).doubleValue()) {
						// need to swap 2 values
						Swap_sit(j, j + 1);
					}
				}
			}

		}
	}

	/**
	 * Swaps both lists at the same two positions, so each distance stays paired with its station
	 * index.
	 */
	private void Swap_sit(int indexA, int indexB) {
		Double tmp_distance;
		int tmp_sorted_sit;
		tmp_sorted_sit = sorted_arrayList.get(indexA).intValue();
		sorted_arrayList.set(indexA, sorted_arrayList.get(indexB));
		sorted_arrayList.set(indexB, tmp_sorted_sit);
		tmp_distance = distance_arrayList.get(indexA).doubleValue();
		distance_arrayList.set(indexA, distance_arrayList.get(indexB));
		distance_arrayList.set(indexB, tmp_distance);

	}

	/*********** found the closest sit ***************/
	private int found_the_closest_sit() {
		// A linear scan for the index with the smallest distance. A later station replaces the
		// current best on >=, so a tie goes to the last station. The local myLat and myLng shadow
		// the fields and leave them unchanged.
		double shortest_distance = 0;
		int closest_sit = 0;
		double current_distance = 0;
		Location my_location = map.getMyLocation();
		double myLat = my_location.getLatitude();
		double myLng = my_location.getLongitude();
		for (int i = 0; i < result_count; i++) {
			// measure the distance between 2 location
			current_distance = getDistance(myLat, Double.parseDouble(lat_arrayList.get(i).toString()), myLng,
					Double.parseDouble(lng_arrayList.get(i).toString()));
			if (i == 0) {
				closest_sit = 0;
				shortest_distance = current_distance;
			} else if (shortest_distance >= current_distance) {
				closest_sit = i;
				shortest_distance = current_distance;
			}
		}
		return closest_sit;
	}

	private void move_map_to_closest_location() {
		// Once sort_all_sit has run, sorted_arrayList.get(0) is the nearest station's index; the
		// view uses zoom 16, closer than the 14 used for the user's own position.
		int closest_sit = sorted_arrayList.get(0);
		Log.d("London Bike", "close sit" + closest_sit);
		LatLng latlng = new LatLng(
				Double.parseDouble(lat_arrayList.get(closest_sit).toString()),
				Double.parseDouble(lng_arrayList.get(closest_sit).toString()));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
	}

	/***************** Move the camera back to the current position **********/
	private void move_map_to_mylocation() {
		// Search current location and refresh the map
		Location my_location = map.getMyLocation();

		LatLng latlng = new LatLng(my_location.getLatitude(),
				my_location.getLongitude());
		Log.d("UN Bike", "Location" + my_location.getLatitude() + ","
				+ my_location.getLongitude());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
	}

	/**
	 * Parses both strings as doubles; a malformed value throws NumberFormatException to the
	 * caller.
	 */
	private LatLng getLatLng(String Lat, String Lng) {
		return new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lng));
	}

	/***************** Set All the Sit Mark **********/
	private void set_all_sit_Mark() {
		String l_sit_name;
		LatLng latlng;
		// Clear all old markers from maps.
		map.clear();

		// result_count bounds the loop, so it must not exceed the size of the parallel lists.
		for (int i = 0; i < result_count; i++) {
			latlng = getLatLng(lat_arrayList.get(i).toString(), lng_arrayList
					.get(i).toString());
			// extract the info of the sit
			l_sit_name = name_arrayList.get(i).toString();

			// No bikes gives no_bike. That test comes first, so a station with zero bikes and zero
			// docks gets no_bike. Otherwise no docks gives no_space. Otherwise the share of bikes
			// among bikes plus docks picks the icon: 3 and 7 give 0.3 and car_space_1_3; 5 and 5
			// give 0.5 and car_space_2_3; 8 and 2 give 0.8 and car_space_ok. The marker title is
			// the station name that the info-window handler matches.
			if (Integer.valueOf(tot_arrayList.get(i).toString()).intValue() == 0) {
				// add the station info to the market
				map.addMarker(new MarkerOptions()
						.title(l_sit_name)
						.snippet(
								"Bikes:" + tot_arrayList.get(i).toString()
										+ ", Docks: "
										+ sus_arrayList.get(i).toString())
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.no_bike))
						.position(latlng));

			} else if (Integer.valueOf(sus_arrayList.get(i).toString())
					.intValue() == 0) {
				map.addMarker(new MarkerOptions()
						.title(l_sit_name)
						.snippet(
								"Bikes:" + tot_arrayList.get(i).toString()
										+ ", Docks: "
										+ sus_arrayList.get(i).toString())
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.no_space))
						.position(latlng));
			} else {
				// Converting the counts to Double makes the ratio below a fractional share rather
				// than an integer division.
				Double car = Double.valueOf(tot_arrayList.get(i).toString());
				Double space = Double.valueOf(sus_arrayList.get(i).toString());
				Double total = car + space;

				if (car / total <= 0.33) {

					map.addMarker(new MarkerOptions()
							.title(l_sit_name)
							.snippet(
									"Bikes:" + tot_arrayList.get(i).toString()
											+ ", Docks: "
											+ sus_arrayList.get(i).toString())
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.car_space_1_3))
							.position(latlng));
				} else if (car / total <= 0.66) {
					map.addMarker(new MarkerOptions()
							.title(l_sit_name)
							.snippet(
									"Bikes:" + tot_arrayList.get(i).toString()
											+ ", Docks: "
											+ sus_arrayList.get(i).toString())
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.car_space_2_3))
							.position(latlng));
				} else {
					map.addMarker(new MarkerOptions()
							.title(l_sit_name)
							.snippet(
									"Bikes:" + tot_arrayList.get(i).toString()
											+ ", Docks: "
											+ sus_arrayList.get(i).toString())
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.car_space_ok))
							.position(latlng));
				}
			}
		}
	}

	/**
	 * ********************* Parse the London Bike Information
	 * ***********************
	 */
	private boolean Parse_LondonBike_Info(StringBuffer full_data) {
		// Copies the buffer into a String, which the loop below cuts down from the front on every
		// step.
		String Bike_Data = full_data.substring(0, full_data.length());

		String name_Start_tag = "name:\"", name_End_tag = "\"";
		String lat_Start_tag = "lat:\"", lat_End_tag = "\"";
		String lng_Start_tag = "long:\"", lng_End_tag = "\"";
		String tot_Start_tag = "nbBikes:\"", tot_End_tag = "\"";
		String sus_Start_tag = "nbEmptyDocks:\"", sus_End_tag = "\"";
		// The count starts again from zero here, so it ends equal to the number of name tags
		// handled in this call.
		result_count = 0;
		// One pass per station, starting at each name tag
		while (Bike_Data.indexOf(name_Start_tag) != -1) {

			// Parser the station name
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(name_Start_tag)
					+ name_Start_tag.length());
			// Each value runs from just after its tag to the next double quote. Each later tag is
			// searched only in the text after the previous value, so within a station the fields
			// must appear in the order name, lat, long, nbBikes, nbEmptyDocks. For example,
			// name:"A",lat:"51.5",long:"-0.1",nbBikes:"3",nbEmptyDocks:"7" adds A, 51.5, -0.1, 3
			// and 7 and counts one station.
			String Pure_name = Bike_Data.substring(0, Bike_Data.indexOf(
					name_End_tag));
			name_arrayList.add(Pure_name);

			// Parse latitude
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(lat_Start_tag)
					+ lat_Start_tag.length());
			String Pure_lat = Bike_Data.substring(0, Bike_Data.indexOf(
					lat_End_tag));
			lat_arrayList.add(Pure_lat);
			// Parse longitude
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(lng_Start_tag)
					+ lng_Start_tag.length());
			String Pure_lng = Bike_Data.substring(0, Bike_Data.indexOf(
					lng_End_tag));
			lng_arrayList.add(Pure_lng);

			// Parse number of bikes
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(tot_Start_tag)
					+ tot_Start_tag.length());
			String Pure_tot = Bike_Data.substring(0, Bike_Data.indexOf(
					tot_End_tag));
			// Stripping the spaces lets Integer.valueOf in set_all_sit_Mark read a count that was
			// written with padding.
			Pure_tot = Pure_tot.replaceAll("\\s+", ""); // to remove white
															// space
			tot_arrayList.add(Pure_tot);
			// Parse number of empty docks
			Bike_Data = Bike_Data.substring(Bike_Data.indexOf(sus_Start_tag)
					+ sus_Start_tag.length());
			String Pure_sus = Bike_Data.substring(0, Bike_Data.indexOf(
					sus_End_tag));
			Pure_sus = Pure_sus.replaceAll("\\s+", ""); // to remove white
															// space
			sus_arrayList.add(Pure_sus);

			// One increment per name tag, so the five lists grow in step and result_count matches
			// their length.
			result_count += 1;

		}

		// Every path that finishes returns true; failures reach the caller as exceptions instead.
		return true;
	}

	/*******************************************************************
	 * Calculate distance between 2 sit
	 *******************************************************************/
	public static double getDistance(double lat1, double lat2, double lon1,
			double lon2) {
		// Haversine great-circle distance using the mean Earth radius of 6371 km. The arguments
		// come as both latitudes first and then both longitudes, which is how callers pass them.
		double R = 6371; // kilometer
		double dLat = (lat2 - lat1) * Math.PI / 180;
		double dLon = (lon2 - lon1) * Math.PI / 180;

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1 * Math.PI / 180)
				* Math.cos(lat2 * Math.PI / 180) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);

		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = (R * c);

		// truncate to two decimal places
		int hundis = (int) (distance * 100.0);
		// The int cast drops every digit past the second decimal: 1.23789 km becomes 123 and then
		// 1.23. Stations whose distances differ by less than 10 m can therefore tie in the sort.
		distance = hundis / 100.0;
		return distance;
	}
}
