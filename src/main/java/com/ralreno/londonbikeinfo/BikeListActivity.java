package com.ralreno.londonbikeinfo;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

@SuppressWarnings(value={"unchecked"})
public class BikeListActivity extends ListActivity {
	// Url for the readroy of bike info.
	private String UBIKE_URL="http://www.youbike.com.tw/ccccc.php";
	private String NewBIKE_URL="http://bike.ntpc.gov.tw/MapStation1.aspx"; 
	private String NewBIKE_en_URL="http://bike.ntpc.gov.tw/english/MapStation1.aspx";
	private String CBIKE_URL="http://www.c-bike.com.tw/MapStation1.aspx";
	private String CBIKE_en_URL="http://www.c-bike.com.tw/English/MapStation1.aspx";
	// The feed's address is a setting, the system property londonbike.feed.url.
	private String LondonBIKE_URL=System.getProperty("londonbike.feed.url","https://web.barclayscyclehire.tfl.gov.uk/maps");
	private HttpResponse response;
	
	// List to record all the sit.
	private ArrayList<String> name_arrayList=new ArrayList<String>();
	private ArrayList<String> address_arrayList=new ArrayList<String>();
	private ArrayList<String> nameen_arrayList=new ArrayList<String>();
	private ArrayList<String> addressen_arrayList=new ArrayList<String>();
	private ArrayList<String> lat_arrayList=new ArrayList<String>();
	private ArrayList<String> lng_arrayList=new ArrayList<String>();
	private ArrayList<String> tot_arrayList=new ArrayList<String>();
	private ArrayList<String> sus_arrayList=new ArrayList<String>();
	private ArrayList<String> mday_arrayList=new ArrayList<String>();
	private ArrayList<Double> distance_arrayList=new ArrayList<Double>();
	private ArrayList<Integer> sorted_arrayList=new ArrayList<Integer>();
	
	ArrayList<HashMap<String,String>> list= new ArrayList<HashMap<String,String>>();
	private AdsBikeAdapter adapter;
    private ListView SitListView;
    private int result_count=0;
    
    private Button Update_Bike_Btn;
    private Button Get_Bike_Btn;
    private Button Stop_watch_Btn;
    private Button list_map_Btn;
    private Button favorite_btn;
    ProgressBar Loading_ProgressBar;
    
	// Have we start update the info from web?
	private boolean from_update_btn=false;
	private boolean handle_running = false;
	// Language 
	private String my_language;
	private enum Bike_Kinds_Enum{
		UBike,
		NewBike,
		CBike;
	}
	private Bike_Kinds_Enum Selected_Bike;
	// Create a handler for downloading data from the bike info web site.
    private Handler mHandlerSearch = new Handler();
    // My location
    private double myLat=0;
    private double myLng=0;
    private LocationManager locationManager;
    // listener for the gps location.
    public LocationListener mGPSlocationlistener = new LocationListener(){
   		public void  onLocationChanged(Location location){
   			myLat=location.getLatitude();  
   			myLng=location.getLongitude();
   		}
   	 	public void onProviderDisabled(String provider){ 
   		}
   	 	public void onProviderEnabled(String provider){
   	 	}
   	 	public void onStatusChanged(String provider, int status, Bundle extras){
   	 	}
   	};
   	// listener for the network location.
    public LocationListener mNetworklocationlistener = new LocationListener(){
   		public void  onLocationChanged(Location location){
   			myLat=location.getLatitude();  
   			myLng=location.getLongitude();
   		}
   	 	public void onProviderDisabled(String provider){ 
   		}
   	 	public void onProviderEnabled(String provider){
   	 	}
   	 	public void onStatusChanged(String provider, int status, Bundle extras){
   	 	}
   	};
	

   protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Use the custom title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        Bundle bundle=this.getIntent().getExtras();
    	// List to record all the sit.
        name_arrayList=bundle.getStringArrayList("sit_name");
    	address_arrayList=bundle.getStringArrayList("sit_address");
    	tot_arrayList=bundle.getStringArrayList("bike_num");
    	sus_arrayList=bundle.getStringArrayList("space_num");
    	lat_arrayList=bundle.getStringArrayList("sit_lat");
    	lng_arrayList=bundle.getStringArrayList("sit_lng");
    	// If the intent has no myLat or myLng, getDouble returns 0.
    	myLat=bundle.getDouble("myLat");
    	myLng=bundle.getDouble("myLng");
    	
    	sorted_arrayList=bundle.getIntegerArrayList("sit_sorted");
    	distance_arrayList=(ArrayList<Double>)(this.getIntent().getSerializableExtra("sit_distance"));
    	// Construct the original data on the screen.
    	result_count=bundle.getInt("result_count", 0);
    	for(int i=0;i<result_count;i++)
    	{
    		HashMap<String,String> item = new HashMap<String, String>();
    		// sorted_arrayList maps a display row to an index in the per-sit lists, while
    		// distance_arrayList is already in display order, so distance is read with i and the
    		// other fields with sorted_i.
    		int sorted_i=sorted_arrayList.get(i).intValue();
    		item.put("sit_name",name_arrayList.get(sorted_i));
    		item.put("bike_num",tot_arrayList.get(sorted_i));
    		item.put("space_num",sus_arrayList.get(sorted_i));
    		// The distance text is the distance_txt string, then the kilometre value, then km_txt,
    		// all joined with no separator.
    		item.put("distance",this.getString(R.string.distance_txt)+distance_arrayList.get(i).toString()+this.getString(R.string.km_txt));
    		list.add(item);
    	}    	
    	// The "sit_address" key is bound to R.id.sit_addess but no row map ever holds it, so that
    	// view gets no address value from these maps.
    	adapter = new AdsBikeAdapter(this,
								 	list,
								 	R.layout.activity_listsit,
							        new String[] { "sit_name","sit_address", "bike_num","space_num","distance"},
							        new int[] { R.id.sit_name,R.id.sit_addess,R.id.bike_num,R.id.space_num,R.id.sit_distance});
	    setListAdapter(adapter);
	    SitListView = getListView();
	    // Make this window to listen the click and action on the list view.
	    SitListView.setOnItemClickListener(SitOnItemClickListener);

    	// Use the define title bar.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
        // Init the bar.
        Loading_ProgressBar =  (ProgressBar)findViewById(R.id.dowmload_title_progrssbar);
        // Prepare the bar botton.
        Get_Bike_Btn =  (Button)findViewById(R.id.get_bike_button);
        Get_Bike_Btn.setOnClickListener(GetBikeBtnOnClickListener);
        Get_Bike_Btn.setBackgroundResource(R.drawable.u_btn);
        Update_Bike_Btn=(Button)findViewById(R.id.update_button);
        // Set the action when item clicked at the bar.
        Update_Bike_Btn.setOnClickListener(UpdateBikeInfoBtnOnClickListener);
        list_map_Btn=(Button)findViewById(R.id.list_map_button);
        list_map_Btn.setBackgroundResource(R.drawable.title_map);
        list_map_Btn.setOnClickListener(listmapBtnOnClickListener);
        Stop_watch_Btn=(Button)findViewById(R.id.stop_watch_button);
        Stop_watch_Btn.setOnClickListener(StopwatchBtnOnClickListener);
        favorite_btn=(Button)findViewById(R.id.get_favorite_sit);
        favorite_btn.setOnClickListener(GetFavBtnOnClickListener);
        Get_Bike_Btn.setBackgroundResource(R.drawable.london_btn);
        from_update_btn=false;
       	 	
		locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
		// GPS is preferred, and network is used only when GPS is off. Both listeners ask for
		// updates at most every 5 minutes and after moving at least 100 m.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			// request location update info.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5*60*1000, 100, mGPSlocationlistener);
		}
		else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*60*1000, 100, mNetworklocationlistener);
		}
		else
		{
			// Default location when no provider is enabled.
			myLat=51.508264;  
			myLng=-0.076114;			
		}

}


   @Override
   protected void onResume()
   {
	   super.onResume();
   }

   @Override
   protected void onDestroy()
   {
	   // Stop the location updates and drop a fetch still waiting to run.
	   locationManager.removeUpdates(mGPSlocationlistener);
	   locationManager.removeUpdates(mNetworklocationlistener);
	   mHandlerSearch.removeCallbacksAndMessages(null);
	   super.onDestroy();
   }
   
   // Add for the action when click the sit.
   private OnItemClickListener SitOnItemClickListener=new OnItemClickListener(){
   
 		@Override
 		public void onItemClick(AdapterView<?> parent, View view,
 				int position, long id) {
 			// Position 0 is skipped and the rest are shifted by one, so row N here is taken as
 			// sorted entry N-1.
 			if(position!=0)
 			{
 				Intent intent=new Intent();
 			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
 				// Get the index of the sit in the original list with the sorted index.
 				int real_position=sorted_arrayList.get(position-1).intValue();
 				// Put the info to the intent.
 				intent.putExtra("ind_sit_name",name_arrayList.get(real_position).toString());
 				intent.putExtra("ind_bike_num",tot_arrayList.get(real_position).toString());
 				intent.putExtra("ind_space_num",sus_arrayList.get(real_position).toString());
 				intent.putExtra("ind_sit_lat",lat_arrayList.get(real_position).toString());
 				intent.putExtra("ind_sit_lng",lng_arrayList.get(real_position).toString());
 				intent.setClass(BikeListActivity.this, SitIndicationActivity.class);
 		        startActivity(intent);
 			} 				   
 		}
	   
   };
   
   // Open the stopwatch.
   private OnClickListener StopwatchBtnOnClickListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
				Intent intent=new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(BikeListActivity.this, StopwatchActivity.class);
			    startActivity(intent);

		}
	   
   };   
   
   private OnClickListener listmapBtnOnClickListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
				Intent intent=new Intent();
				// Clear all other activities return to this new task.
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);   
				intent.setClass(BikeListActivity.this, MainActivity.class);
			    startActivity(intent);
			    // Finish so this list is not left behind the newly started screen.
			    finish();
		}
	   
   };    
   
   private OnClickListener UpdateBikeInfoBtnOnClickListener=new OnClickListener(){

	 @Override
	 public void onClick(View v) { 
      
             from_update_btn=true;
             // Hide the refresh botton, show the progress bar.
             Update_Bike_Btn.setVisibility(Button.INVISIBLE);
             Loading_ProgressBar.setVisibility(ProgressBar.VISIBLE);
             // Make the handler to download the info from web.
             mHandlerSearch.postDelayed(Search_LondonBike_info, 500);

	 }
   };   

   private OnClickListener  GetBikeBtnOnClickListener=new OnClickListener(){

	@Override
	public void onClick(View v) {
		
		IconClickedDialogShow();
		
	}
	  
   };
   
   private OnClickListener GetFavBtnOnClickListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Pass the whole parallel data set and the sort order so the next screen can rebuild
			// the same sorted list without downloading again.
			intent.putExtra("result_count", result_count);
			intent.putStringArrayListExtra("sit_name",name_arrayList);
			intent.putStringArrayListExtra("bike_num",tot_arrayList);
			intent.putStringArrayListExtra("space_num",sus_arrayList);
			intent.putStringArrayListExtra("sit_lat",lat_arrayList);
			intent.putStringArrayListExtra("sit_lng",lng_arrayList);
			intent.putExtra("myLat",myLat);
			intent.putExtra("myLng",myLng);
			intent.putExtra("sit_distance",distance_arrayList);
			intent.putIntegerArrayListExtra("sit_sorted", sorted_arrayList);
			intent.setClass(BikeListActivity.this, FavSitListActivity.class);
			startActivity(intent);
			
		}
		  
	   };   
	   
   private void IconClickedDialogShow() {
                  
        }
    // Compute the distance of every sit and sort the sits by distance.
    private void sort_all_sit()
    {
    	// With no results, nothing is added, so distance_arrayList and sorted_arrayList stay
    	// empty.
    	if(result_count>0)
    	{
    		// This appends to both lists, so it relies on them having been emptied before.
    		// Otherwise the old entries stay at the front and the indices drift.
    		for(int i=0;i<result_count;i++)
    		{
    			// Arguments are passed as (lat1, lat2, lon1, lon2), matching getDistance's
    			// parameter order. Latitude and longitude are not paired per point.
    			double current_distance=getDistance(myLat,Double.parseDouble(lat_arrayList.get(i).toString()),myLng,Double.parseDouble(lng_arrayList.get(i).toString()));
    			distance_arrayList.add(current_distance);
    			sorted_arrayList.add(i);
    		}
    		// This is a bubble sort on distance: after each pass the largest remaining distance
    		// sits at index i. Equal distances are never swapped, so ties keep their download
    		// order.
    		for(int i=result_count-1;i>0;i--)
    		{
    			for(int j=0;j<i;j++)
    			{
    				if(distance_arrayList.get(j).doubleValue()>distance_arrayList.get(j+1).doubleValue())
    				{
    					// Swap the index and the distance together so both lists stay in the same
    					// display order.
    					Swap_sit(j,j+1);
    				}
    			}
    		}
    	}
    	
    }
    // Swap the index of the result in the sort list.
    private void Swap_sit(int indexA, int indexB)
    {
    	// This keeps distance_arrayList.get(k) as the distance of the sit at
    	// sorted_arrayList.get(k) for every k.
    	int tmp_sorted_sit=sorted_arrayList.get(indexA);
    	sorted_arrayList.set(indexA,sorted_arrayList.get(indexB));
    	sorted_arrayList.set(indexB,tmp_sorted_sit);
    	
    	double tmp_distance=distance_arrayList.get(indexA);
    	distance_arrayList.set(indexA,distance_arrayList.get(indexB));
    	distance_arrayList.set(indexB,tmp_distance);
    }
    
    // Update the info in the list with the sorted order.
    private void update_list_data()
    {
		// Empty the shared row list before rebuilding it, so rows are not added twice.
		list.removeAll(list);
		for(int i=0;i<result_count;i++)
    	{
    		HashMap<String,String> item = new HashMap<String, String>();
    		int sorted_sit_i=sorted_arrayList.get(i).intValue();
    		item.put("sit_name",name_arrayList.get(sorted_sit_i));
    		item.put("bike_num",tot_arrayList.get(sorted_sit_i));
    		item.put("space_num",sus_arrayList.get(sorted_sit_i));
    		item.put("distance",this.getString(R.string.distance_txt)+distance_arrayList.get(i).toString()+this.getString(R.string.km_txt));
    		list.add(item);
    	}
    	// A new adapter is built over the same list instead of notifying the old one.
    	adapter = new AdsBikeAdapter(this,
								 	list,
								 	R.layout.activity_listsit,
							        new String[] { "sit_name","sit_address", "bike_num","space_num","distance"},
							        new int[] { R.id.sit_name,R.id.sit_addess,R.id.bike_num,R.id.space_num,R.id.sit_distance});
	    setListAdapter(adapter);
    }
    
    // Download the bike info from the web and refresh the list.
    private final Runnable Search_LondonBike_info= new Runnable(){

			@Override
			public void run() {
				// handle_running is set for the length of the download and cleared on both the
				// success and the error path.
				handle_running = true;
				// The download runs on its own thread. The lists and rows change here on the main
				// thread once it is in, so a failed download leaves them as they were.
				new FeedDownload(LondonBIKE_URL, mHandlerSearch) {
				void downloaded(StringBuffer Searched_LondonBike_Full, Exception error) {
    			try {
                      if (error != null) {
                    	  throw error;
                      }
                      // Remove all the previous data.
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
                      result_count=0;
                      
                      // The parser only ever returns true, so the list is rebuilt after every
                      // download that finishes without an exception.
                      if(Parse_LondonBike_Info(Searched_LondonBike_Full)){
                    	  // After update the date, sort all the sit and update the list.
                    	  sort_all_sit();
                    	  update_list_data();
                      }
                      // Return to the display and listener mode.
                      Update_Bike_Btn.setVisibility(Button.VISIBLE);
                      Loading_ProgressBar.setVisibility(ProgressBar.INVISIBLE);
                      handle_running=false;

			}
			    catch (Exception e) {
					// A failed download lands here with the lists untouched. A failed parse has
					// already emptied them, so the rows are rebuilt empty to match.
					Log.e("UN Bike",e.toString());        
					if(error==null)
					{
						result_count=0;
						update_list_data();
					}
					Toast.makeText(BikeListActivity.this, R.string.update_fail_toast, Toast.LENGTH_SHORT).show();
		            Update_Bike_Btn.setVisibility(Button.VISIBLE);
		            Loading_ProgressBar.setVisibility(ProgressBar.INVISIBLE);
		            handle_running=false;
				}}
				}.start();
			} };
 
   // Here is the function to analyze the info got from the web
   // And insert to our data list.
   private boolean Parse_LondonBike_Info(StringBuffer full_data)
   {
      // Create a string to transfer the parameter to a string.
		String Bike_Data=full_data.substring(0, full_data.length());

		// Each field is a key followed by a double-quoted value that ends at the next quote.
		// Escaped quotes inside a value are not handled.
		String name_Start_tag="name:\"";
		String name_End_tag="\"";
		String lat_Start_tag="lat:\"";
		String lat_End_tag="\"";
		String lng_Start_tag="long:\"";
		String lng_End_tag="\"";
		String tot_Start_tag="nbBikes:\"";
		String tot_End_tag="\"";
		String sus_Start_tag="nbEmptyDocks:\"";
		String sus_End_tag="\"";
		    // result_count counts only complete records, and the name, lat, lng, tot and sus lists
		    // grow by one entry each per loop.
		    result_count=0;
		    // Find the info at the sit start tag.
			while(Bike_Data.indexOf(name_Start_tag)!=-1)
			{
				// Get new buffer start from the name after the name tag.
				Bike_Data=Bike_Data.substring(Bike_Data.indexOf(name_Start_tag)+name_Start_tag.length());
				// get the name and insert to the list.
				String Pure_name=Bike_Data.substring(0,Bike_Data.indexOf(name_End_tag));
				// The name is stored before the later fields are looked for. If a later tag is
				// missing, indexOf returns -1 and substring throws, which leaves the lists with
				// different lengths.
				name_arrayList.add(Pure_name);

				//get the latitude and insert to the list.
				Bike_Data=Bike_Data.substring(Bike_Data.indexOf(lat_Start_tag)+lat_Start_tag.length());			
				String Pure_lat=Bike_Data.substring(0,Bike_Data.indexOf(lat_End_tag));
				lat_arrayList.add(Pure_lat);

				// get the longitude and insert to the list.
				Bike_Data=Bike_Data.substring(Bike_Data.indexOf(lng_Start_tag)+lng_Start_tag.length());
				String Pure_lng=Bike_Data.substring(0,Bike_Data.indexOf(lng_End_tag));
				lng_arrayList.add(Pure_lng);
				
				// Get the total number of bike in the sit.
				Bike_Data=Bike_Data.substring(Bike_Data.indexOf(tot_Start_tag)+tot_Start_tag.length());
				String Pure_tot=Bike_Data.substring(0,Bike_Data.indexOf(tot_End_tag));
				// Remove the whitespace from the string.
				Pure_tot =Pure_tot.replaceAll("\\s+","");
				tot_arrayList.add(Pure_tot);
				
				// Get the total number of empty space in the sit.
				Bike_Data=Bike_Data.substring(Bike_Data.indexOf(sus_Start_tag)+sus_Start_tag.length());
				String Pure_sus=Bike_Data.substring(0,Bike_Data.indexOf(sus_End_tag));
				// Remove the whitespace from the string.
				Pure_sus =Pure_sus.replaceAll("\\s+","");
				sus_arrayList.add(Pure_sus);
				// The count is raised only after all five fields of this sit have been stored.
				result_count++;

			}
					
			return true;
   }

   // This is the haversine distance in km on a sphere with radius 6371 km. Inputs are in degrees,
   // and the two latitudes come before the two longitudes.
   public static double getDistance(double lat1, double lat2, double lon1, double lon2){
       int R = 6371; // Radius of the earth in km
       // Degree differences are converted to radians.
       double dLat = (lat2-lat1) * Math.PI / 180;
       double dLon = (lon2-lon1) * Math.PI / 180;
       double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
               Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180) *
               Math.sin(dLon/2) * Math.sin(dLon/2);
       // c is the central angle in radians. atan2 keeps it stable for points that are very close
       // together.
       double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
       double d = R * c; // Distance in km
       // Truncate to two decimals.
       int hundis=(int)(100*d);
       return (double)hundis/100;    
   }

}
