/*
 * Shows restaurants as a list and as map pins, loading them through DataServices with a filter
 * string built from the launching intent's extras. The extras can describe an advanced search, a
 * city location, a name search, or a point and distance for nearby results. Each search stores its
 * request in postData and answers through a callback, and every restaurant callback ends in
 * searchRestaurantsByLocationCompleted, which appends results at index placemarks, rebuilds the
 * pins and hands the array to the adapter. In nearby mode, panning or zooming calls mapMoved,
 * which starts a new position search or, for wide views, loads city pins through
 * getLocationsForRegion and showMapLocations. The fields placemarks, postData, loadingPins,
 * userMovingMap and mapMovedCounter carry state between these calls, and a progress dialog opened
 * before a request is cancelled by its callback.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.MyItemizedOverlay;
import com.valvivia.restaurantguide.Logic.PanChangeListener;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.SimpleMapView;
import com.valvivia.restaurantguide.Logic.ZoomChangeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyActivity, which supplies addAppMenu, appState and the map activity hooks overridden
 * below.
 */
public class RestaurantsListActivity extends MyActivity {

	/**
	 * Set to null when city pins replace the restaurant results, so code reading it must allow for
	 * null.
	 */
	private Restaurant[] restaurantList;
	public RestaurantsListActivityAdapter adapter;
	private LinearLayout filterbutton;
	/**
	 * Stays 0 unless a location extra arrives; it then holds that location's id for the
	 * LOCATION(...) term.
	 */
	private int locationId;
	private String locationName;
	Drawable drawable;
	Drawable drawable2;
	MyItemizedOverlay itemizedOverlay;
	MyItemizedOverlay itemizedOverlay2;
	/**
	 * The map's own overlay list, fetched on a new search or in showMapLocations; clearing it and
	 * adding one overlay replaces all pins at once.
	 */
	List<Overlay> mapOverlays;
	SimpleMapView mapView;
	/**
	 * Center of a first page's bounding box; later pages recentre on it, so a first page must set
	 * it before they run.
	 */
	private GeoPoint middlepoint;
	public boolean advancedSearchOn;
	/**
	 * Cleared after results recentre the map; mapMoved then ignores the next pan or zoom event
	 * once and sets it back, so map moves made by this code don't start another search.
	 */
	private boolean userMovingMap;
	/**
	 * Bounding box of the loaded restaurants in degrees, reset on each new search and widened by
	 * every stored restaurant.
	 */
	private double latitude_min;
	private double latitude_max;
	private double longitude_min;
	private double longitude_max;
	/**
	 * True while a position or region request is pending, and mapMoved returns early meanwhile;
	 * the completion callbacks, searchRestaurantsByLocationFailed and getLocationsForRegionFailed
	 * clear it.
	 */
	private boolean loadingPins;
	/**
	 * True while the map rather than the list is shown; mapListButtonPressed flips it.
	 */
	private boolean mapOn;
	
	/**
	 * True for point-and-distance results: the filter button is hidden, paging is skipped and
	 * pages are sorted by distance from latitude and longitude.
	 */
	public boolean nearby;
	public double latitude;
	public double longitude;
	private int distance;
	
	/**
	 * Either "YES" or "NO" from the extras picks whether the map or the list is shown at start;
	 * when it is non-null, the filter button finishes this activity instead of opening the filter
	 * screen.
	 */
	private String filterMapOn;
	private boolean filterPrice[];
	private String filterCuisineRegion[];
	private String filterCuisineStyle[];
	private String filterCuisineSpecial[];
	private boolean filterBookable;
	/**
	 * Made of clauses that each start with a comma, ready to be appended inside an AND(...); empty
	 * when no filter is set.
	 */
	private String searchFilter;
	public String restaurantSearch;
	/**
	 * Request body of the last search; loadTheRestOfRestaurants and searchRestaurantsByCriteria
	 * reuse it, so a further page keeps the same Filter and only the paging keys change.
	 */
	private HashMap<String, Object> postData;
	
	/**
	 * Advanced search inputs from the extras; a positive head count selects advanced mode and
	 * makes the filter button send these values back to FilterActivity.
	 */
	private int AS_numberOfPersons;
	private String AS_restaurantName;
	private int AS_locationId;
	private String AS_latitude;
	private String AS_longitude;
	private String AS_distance;
	private String AS_costRange;
	private Date AS_dateTime;
	private String AS_cuisineRegion;
	private String AS_cuisineStyle;
	private String AS_cuisineSpecial;
		
	/**
	 * Number of restaurants stored so far, which is also the index for the next page's first
	 * result and that page's SkipResultsCount; 0 means the next response starts a new search.
	 */
	public int placemarks;
	/**
	 * Total matches the server reported with a first page; paging continues only while this
	 * exceeds placemarks.
	 */
	public int FilteredResultsCount;
	public int LoadedResultsCount;
	
	/**
	 * Reset to 0 when the location and name searches in onCreate and the position search in
	 * mapMoved start; each completed restaurant or city load adds one.
	 */
	private int completedCalls;
	
	/**
	 * Page size sent as MaxResultsCount; the advanced search sends the string "50" instead.
	 */
	private static final int PAGING = 50;
    
	private ListView restaurantsListView;
	/**
	 * Set true in onCreate and never changed here, then passed as the forceServer argument of
	 * every restaurant search.
	 */
	private boolean forceServer;
	private TextView maplistbutton;
	private ImageView maplistbuttonimage;
	
	private ProgressDialog dialog;
	
	private CLocation[] locationList;
	private CLocation location;
	private CodeGroup codeGroup;
	
	/**
	 * Counts position searches from mapMoved; only the search sent while it is 0 asks for DISTANCE
	 * sorting, and nearby completions recentre the map only while it is at most 1.
	 */
	private int mapMovedCounter;
	
	/**
	 * On a configuration change, deep copies of the restaurants are handed to the new instance
	 * only when exactly one load has completed and left a restaurant list (city pins leave none).
	 * In every other case null is returned, and unless one load has completed, the progress
	 * dialog, if one was shown, is cancelled.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		Restaurant rlist[] = null;
		
		if (completedCalls != 1){
			if (dialog != null)
				dialog.cancel();
		} else if (restaurantList != null) {
			//transfer activity data to the new activity instance
			rlist = new Restaurant[restaurantList.length];
			for (int i = 0; i<restaurantList.length; i++){
				rlist[i] = new Restaurant(restaurantList[i]);
			}
		}
    	return rlist;
	}
	
	/**
	 * Request codes matched in onActivityResult to route each returning activity to its
	 * AddPhotoFunctions step.
	 */
	private static final int ADD_PHOTO_REQUEST = 1339;
    private static final int CAMERA_PIC_REQUEST = 1337;
    private static final int LIBRARY_IMAGE_PICK = 1338;
 
    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The add-photo request is handled whatever its result code, while camera and library
    	// picks are handled only with RESULT_OK, so a cancelled pick does nothing.
    	if (requestCode == ADD_PHOTO_REQUEST) {
    		AddPhotoFunctions.AddPhotoRequest(RestaurantsListActivity.this);
    	} else if (requestCode == CAMERA_PIC_REQUEST) {
    		if (resultCode == RESULT_OK)  { 
    			AddPhotoFunctions.CameraImageOK(data, RestaurantsListActivity.this);
    		}
    	} else if (requestCode == LIBRARY_IMAGE_PICK) {
    		if (resultCode == RESULT_OK){
    			AddPhotoFunctions.LibraryImageOK(data, RestaurantsListActivity.this);
    		}
    	}
    }
    
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurantslistactivity);
        addAppMenu();
        // Views and listeners are set up before the extras are read, because the search branches
        // below write to the title, the map and the filter button.
        forceServer = true;
        mapMovedCounter = 0;
        
        advancedSearchOn = false;
        userMovingMap = true;
        loadingPins = false;
        mapOn = false;
        filterMapOn = null;
        
        placemarks = 0;
        FilteredResultsCount = 0;
        LoadedResultsCount = 0;
        
		mapView = (SimpleMapView) findViewById (R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		// These code groups turn cuisine codes into display names when results arrive and are also
		// handed to the adapter.
		codeGroup = new CodeGroup(this);
		codeGroup.loadCodeGroup("CUISINE_REGION", "RestaurantsList");
		codeGroup.loadCodeGroup("CUISINE_STYLE", "RestaurantsList");
		codeGroup.loadCodeGroup("CUISINE_SPECIAL", "RestaurantsList");
		codeGroup.loadCodeGroup("COST_RANGE", "RestaurantsList");
        
        restaurantsListView = (ListView) findViewById(R.id.listview);       
        // The adapter starts with no data; UpdateRestaurantList and UpdateLocationList fill it
        // once results arrive, and row clicks reach it by position.
        adapter = new RestaurantsListActivityAdapter(this, null, null, codeGroup);
        restaurantsListView.setAdapter(adapter);
        restaurantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,
            View v, int position, long id)
				{
		        	adapter.onItemClick(position);
				}
            }
        );
        
        filterbutton = (LinearLayout) findViewById(R.id.filterbutton);
    	// Opens FilterActivity with the current filters so it can prefill them, using the same
    	// keys that are read from the extras below.
    	filterbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (filterMapOn == null){
					Intent i = new Intent(RestaurantsListActivity.this, FilterActivity.class);
					if (filterPrice != null) i.putExtra("filterPrice", filterPrice);
					if (filterCuisineRegion != null) i.putExtra("filterCuisineRegion", filterCuisineRegion);
					if (filterCuisineStyle != null) i.putExtra("filterCuisineStyle", filterCuisineStyle);
					if (filterCuisineSpecial != null) i.putExtra("filterCuisineSpecial", filterCuisineSpecial);
					if (filterBookable) i.putExtra("filterBookable", filterBookable);
					if (restaurantSearch != null) i.putExtra("restaurantSearch", restaurantSearch);
					// Advanced values are sent only when a head count is set; AS_dateTime is
					// formatted back in the same pattern it was parsed with.
					if (AS_numberOfPersons > 0){
						i.putExtra("numberOfPersons", AS_numberOfPersons);
						i.putExtra("restaurantName", AS_restaurantName);
						i.putExtra("locationId", AS_locationId);
						i.putExtra("latitude", AS_latitude);
						i.putExtra("longitude", AS_longitude);
						i.putExtra("distance", AS_distance);
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						i.putExtra("dateTime", df.format(AS_dateTime));
					}
					// The nearby values are put after the advanced ones, so in nearby mode they
					// overwrite latitude, longitude and distance with the current point as
					// strings; otherwise the location object is sent.
					if (nearby) {
						i.putExtra("latitude",""+latitude);
						i.putExtra("longitude",""+longitude);
						i.putExtra("distance",""+distance);
					} else {
						i.putExtra("location", location);
					}
					i.putExtra("mapOn",mapOn);
					startActivity(i);
				} else {
					// A non-null filterMapOn means the extras carried filter settings, and
					// finishing returns to the activity below this one in the back stack.
					finish();
				}
			}
		});
    	
    	LinearLayout maplistlayout = (LinearLayout) findViewById(R.id.maplistlayout);
    	maplistlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapListButtonPressed();
			}
		});
        
        maplistbuttonimage =(ImageView) findViewById(R.id.maplistbuttonimage);
    	
        maplistbutton = (TextView) findViewById(R.id.maplistbutton);
        
        Bundle extras = getIntent().getExtras();
        
		locationId = 0;
		
		if (extras != null){
			
			//Advanced Search criteria
			AS_numberOfPersons = extras.getInt("numberOfPersons",0);
			// A positive numberOfPersons selects the advanced search. Every other launch goes to
			// the else branch, where the location, name and coordinate blocks are independent and
			// more than one may run.
			if (AS_numberOfPersons > 0){
				filterPrice = extras.getBooleanArray("filterPrice");
				filterCuisineRegion = extras.getStringArray("filterCuisineRegion");
				filterCuisineStyle = extras.getStringArray("filterCuisineStyle");
				filterCuisineSpecial = extras.getStringArray("filterCuisineSpecial");
				filterBookable = extras.getBoolean("filterBookable");
				filterMapOn = extras.getString("filterMapOn");
				
				String searchCostRange = "";
				// Builds the cost clause from filterPrice indexes 1 to 4, so the array needs at
				// least five entries and entry 0 is ignored; for example, true at 1 and 3 gives
				// ",OR(COST_RANGE='COST_1',COST_RANGE='COST_3')".
				if (filterPrice != null){
					for (int i=1; i<5; i++){
						if (filterPrice[i]){
							if (searchCostRange.equals("")){
								searchCostRange = searchCostRange + ",OR(COST_RANGE='COST_"+ i +"'";
							} else {
								searchCostRange = searchCostRange + ",COST_RANGE='COST_"+ i +"'";
							}
						}
					}
					if (!searchCostRange.equals("")) searchCostRange += ")";
				}
				// Each cuisine group becomes one OR clause over its codes; for example, codes X
				// and Y give ",OR(CUISINE_REGION='X',CUISINE_REGION='Y')", while a null or empty
				// array adds nothing.
				String searchCuisineRegion = "";
				if (filterCuisineRegion != null && filterCuisineRegion.length > 0){
					for (int i = 0; i < filterCuisineRegion.length; i++){
						if (searchCuisineRegion.equals("")){
							searchCuisineRegion = searchCuisineRegion + ",OR(CUISINE_REGION='"+ filterCuisineRegion[i] +"'";
						} else {
							searchCuisineRegion = searchCuisineRegion + ",CUISINE_REGION='"+ filterCuisineRegion[i] +"'";
						}
					}
					if (!searchCuisineRegion.equals("")) searchCuisineRegion += ")";
				}
				
				String searchCuisineStyle = "";
				if (filterCuisineStyle != null && filterCuisineStyle.length > 0){
					for (int i = 0; i < filterCuisineStyle.length; i++){
						if (searchCuisineStyle.equals("")){
							searchCuisineStyle = searchCuisineStyle + ",OR(CUISINE_STYLE='"+ filterCuisineStyle[i] +"'";
						} else {
							searchCuisineStyle = searchCuisineStyle + ",CUISINE_STYLE='"+ filterCuisineStyle[i] +"'";
						}
					}
					if (!searchCuisineStyle.equals("")) searchCuisineStyle += ")";
				}
				
				String searchCuisineSpecial = "";
				if (filterCuisineSpecial != null && filterCuisineSpecial.length > 0){
					for (int i = 0; i < filterCuisineSpecial.length; i++){
						if (searchCuisineSpecial.equals("")){
							searchCuisineSpecial = searchCuisineSpecial + ",OR(CUISINE_SPECIAL='"+ filterCuisineSpecial[i] +"'";
						} else {
							searchCuisineSpecial = searchCuisineSpecial + ",CUISINE_SPECIAL='"+ filterCuisineSpecial[i] +"'";
						}
					}
					if (!searchCuisineSpecial.equals("")) searchCuisineSpecial += ")";
				}
				String searchBookable = "";
				if (filterBookable){
					// Restaurants that are bookable, or for which IS_CONCIERGE() holds, pass this
					// clause.
					searchBookable = ",OR(BOOKABLE=TRUE,IS_CONCIERGE())";
				}
				// Each piece brings its own leading comma, so any subset of them joins without
				// extra separators.
				searchFilter = searchCostRange + searchCuisineRegion + searchCuisineStyle + searchCuisineSpecial + searchBookable;
				
				advancedSearchOn = true;
				
				AS_restaurantName = extras.getString("restaurantName");
				AS_locationId = extras.getInt("locationId",0);
				AS_latitude = extras.getString("latitude");
				AS_longitude = extras.getString("longitude");
				AS_distance = extras.getString("distance");
				AS_costRange = extras.getString("costRange");
				String dateTimeString = extras.getString("dateTime");
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				
				// AS_dateTime stays null when the text does not match the pattern; the parse error
				// is only printed.
				AS_dateTime = null; 
				
				try {
					AS_dateTime = df.parse(dateTimeString);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				
				TextView title = (TextView) findViewById(R.id.title);	
				title.setText(getString(getStringResource(getApplicationContext(), "AdvancedSearch_Title")));
				
				AS_cuisineRegion = extras.getString("cuisineRegion");
				AS_cuisineStyle = extras.getString("cuisineStyle");
				AS_cuisineSpecial = extras.getString("cuisineSpecial");
				
				ArrayList<String> Filter = new ArrayList<String>();
				
				// Quotes are removed from the name so it can sit inside the quoted NAME term.
				if (AS_restaurantName != null && !AS_restaurantName.equalsIgnoreCase("")){
					Filter.add("NAME !?! '"+AS_restaurantName.replace("'", "")+"'");
				}
				
				// A location id of 0 means no location was chosen, so the point and radius from
				// the extras are used instead.
				if (AS_locationId != 0) {
					Filter.add("LOCATION("+ AS_locationId +")");
				} else {
					Filter.add("POSITION("+ AS_latitude +","+ AS_longitude +","+ AS_distance +")");
				}
				
				if (AS_costRange != null){
					Filter.add("COST_RANGE = '"+ AS_costRange +"'");
				}
				
				// For example, 4 persons gives "OR (MAX_RESERVATION_HEADCOUNT >= 4,
				// MAX_RESERVATION_HEADCOUNT = NULL)", while 10 gives "MAX_RESERVATION_HEADCOUNT >=
				// 10" and drops restaurants with no stored limit.
				if (AS_numberOfPersons <= 8){
					//add null value for restaurants that don't have a max size
					Filter.add("OR (MAX_RESERVATION_HEADCOUNT >= "+ AS_numberOfPersons + ", MAX_RESERVATION_HEADCOUNT = NULL)");
				} else {
					Filter.add("MAX_RESERVATION_HEADCOUNT >= "+ AS_numberOfPersons);
				}
				
				MathHelpers mh = new MathHelpers();
				
				postData = new HashMap<String, Object>();
				postData.put("SkipAvailableResultsCount","0");
				
				// For example, name "Roma" and location 7 give "AND(NAME !?! 'Roma', LOCATION(7),
				// COUNTRY = 'all')", and with a cost clause this becomes
				// "AND(AND(...),OR(COST_RANGE='COST_1'))".
				String searchCriteria = "AND(" + mh.joinArrayListToString(Filter,", ")+", COUNTRY = 'all')";
				if (searchFilter != ""){
					searchCriteria = "AND(" + searchCriteria + searchFilter + ")";
				}
				if (Filter.size() != 0){
					postData.put("Filter",searchCriteria);
				} else {
					postData.put("Filter","1");
				}
				String []includedDetails = new String[10];
				
				// Detail fields requested for each result; every search in this class sends the
				// same nine names.
				includedDetails[0] = "NAME";
				includedDetails[1] = "STREET";
				includedDetails[2] = "CITY";
				includedDetails[3] = "CUISINE_REGION";
				includedDetails[4] = "CUISINE_STYLE";
				includedDetails[5] = "CUISINE_SPECIAL";
				includedDetails[6] = "COST_RANGE";
				includedDetails[7] = "THUMBNAIL";
				includedDetails[8] = "RATING";
				
				postData.put("IncludedDetails",includedDetails);
				
				// The seconds are written as 00, so the reservation time is sent at whole-minute
				// precision.
				SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00");
				postData.put("ReservationTime",dateTimeFormatter.format(AS_dateTime));
								
				postData.put("SkipAvailableResultsCount","0");
				postData.put("SkipResultsCount","0");
				postData.put("MaxResultsCount","50");
				
				// This dialog is cancelled either by
				// searchRestaurantsByAdvancedSearchCriteriaFailed or, through the forwarding call,
				// by searchRestaurantsByLocationCompleted.
				dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
				
				DataServices dataService = new DataServices();
				dataService.searchRestaurantsByAdvancedSearchCriteria(postData,this);
				
				
			} else {
				// Same filter building as in the advanced branch, for launches without a head
				// count.
				filterPrice = extras.getBooleanArray("filterPrice");
				filterCuisineRegion = extras.getStringArray("filterCuisineRegion");
				filterCuisineStyle = extras.getStringArray("filterCuisineStyle");
				filterCuisineSpecial = extras.getStringArray("filterCuisineSpecial");
				filterBookable = extras.getBoolean("filterBookable");
				filterMapOn = extras.getString("filterMapOn");
				
				String searchCostRange = "";
				if (filterPrice != null){
					for (int i=1; i<5; i++){
						if (filterPrice[i]){
							if (searchCostRange.equals("")){
								searchCostRange = searchCostRange + ",OR(COST_RANGE='COST_"+ i +"'";
							} else {
								searchCostRange = searchCostRange + ",COST_RANGE='COST_"+ i +"'";
							}
						}
					}
					if (!searchCostRange.equals("")) searchCostRange += ")";
				}
				String searchCuisineRegion = "";
				if (filterCuisineRegion != null && filterCuisineRegion.length > 0){
					for (int i = 0; i < filterCuisineRegion.length; i++){
						if (searchCuisineRegion.equals("")){
							searchCuisineRegion = searchCuisineRegion + ",OR(CUISINE_REGION='"+ filterCuisineRegion[i] +"'";
						} else {
							searchCuisineRegion = searchCuisineRegion + ",CUISINE_REGION='"+ filterCuisineRegion[i] +"'";
						}
					}
					if (!searchCuisineRegion.equals("")) searchCuisineRegion += ")";
				}
				
				String searchCuisineStyle = "";
				if (filterCuisineStyle != null && filterCuisineStyle.length > 0){
					for (int i = 0; i < filterCuisineStyle.length; i++){
						if (searchCuisineStyle.equals("")){
							searchCuisineStyle = searchCuisineStyle + ",OR(CUISINE_STYLE='"+ filterCuisineStyle[i] +"'";
						} else {
							searchCuisineStyle = searchCuisineStyle + ",CUISINE_STYLE='"+ filterCuisineStyle[i] +"'";
						}
					}
					if (!searchCuisineStyle.equals("")) searchCuisineStyle += ")";
				}
				
				String searchCuisineSpecial = "";
				if (filterCuisineSpecial != null && filterCuisineSpecial.length > 0){
					for (int i = 0; i < filterCuisineSpecial.length; i++){
						if (searchCuisineSpecial.equals("")){
							searchCuisineSpecial = searchCuisineSpecial + ",OR(CUISINE_SPECIAL='"+ filterCuisineSpecial[i] +"'";
						} else {
							searchCuisineSpecial = searchCuisineSpecial + ",CUISINE_SPECIAL='"+ filterCuisineSpecial[i] +"'";
						}
					}
					if (!searchCuisineSpecial.equals("")) searchCuisineSpecial += ")";
				}
				String searchBookable = "";
				if (filterBookable){
					searchBookable = ",OR(BOOKABLE=TRUE,IS_CONCIERGE())";
				}
				searchFilter = searchCostRange + searchCuisineRegion + searchCuisineStyle + searchCuisineSpecial + searchBookable;
				
				
				// A location extra starts a search limited to that location with the list shown,
				// and its coordinates and area diameter also go to DataServices.
				if (extras.getSerializable("location") != null){
					
					location = (CLocation) extras.getSerializable("location");
													
					mapOn = false;
					
					hideView(findViewById(R.id.mapview));
					showView(findViewById(R.id.listview));
					
					nearby = false;
					
					locationId = location.LocationId;
					locationName = location.Name;
			        
					TextView title = (TextView) findViewById(R.id.title);
					title.setText(locationName);
					
					// For example, location 12 with the bookable filter gives
					// "AND(AND(LOCATION(12),COUNTRY = 'all'),OR(BOOKABLE=TRUE,IS_CONCIERGE()))".
					String searchCriteria = "AND(LOCATION("+ locationId +"),COUNTRY = 'all')";
					if (searchFilter != ""){
						searchCriteria = "AND(" + searchCriteria + searchFilter + ")";
					}

					dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
					
					DataServices dataService = new DataServices();
					
					postData = new HashMap<String, Object>();
					postData.put("Filter",searchCriteria);
					postData.put("MaxResultsCount",PAGING);
					
					String []includedDetails = new String[10];
					
					includedDetails[0] = "NAME";
					includedDetails[1] = "STREET";
					includedDetails[2] = "CITY";
					includedDetails[3] = "CUISINE_REGION";
					includedDetails[4] = "CUISINE_STYLE";
					includedDetails[5] = "CUISINE_SPECIAL";
					includedDetails[6] = "COST_RANGE";
					includedDetails[7] = "THUMBNAIL";
					includedDetails[8] = "RATING";
					
					postData.put("IncludedDetails",includedDetails);
					
					dataService.searchRestaurantsByCriteriaWithLocation(postData,location.Latitude,location.Longitude,location.AreaDiameter,forceServer,"RestaurantList",this);
				
					completedCalls = 0;
				
				}
				
				// A restaurantSearch extra other than the text "null" starts a name search.
				if (extras.getString("restaurantSearch") != null && !extras.getString("restaurantSearch").equalsIgnoreCase("null")){
					
					mapOn = false;
					
					hideView(findViewById(R.id.mapview));
					showView(findViewById(R.id.listview));
					
					nearby = false;
					
					restaurantSearch = extras.getString("restaurantSearch");
			        
					TextView title = (TextView) findViewById(R.id.title);
					title.setText(restaurantSearch);
					
					// Each space-separated word becomes its own NAME term inside one AND, so every
					// word must match; "blue fish" gives "AND(NAME !?! 'blue',NAME !?! 'fish',
					// COUNTRY = '...')", with the app's country selection in place of the dots.
					String []searchArray = restaurantSearch.split(" ");
					String searchCriteria;
					if (searchArray.length != 1){
						searchCriteria = "AND(";
				    	for (int j = 0; j<searchArray.length; j++){
							if (j > 0){
								searchCriteria = searchCriteria + ",";
							}
							searchCriteria = searchCriteria + "NAME !?! '"+searchArray[j].replace("'", "")+"'";
						}
				    	searchCriteria = searchCriteria + ", COUNTRY = '"+ appState.countrySelection +"')";
					} else {
						searchCriteria = "AND(NAME !?! '"+restaurantSearch.replace("'", "")+"',COUNTRY = '"+ appState.countrySelection +"')";
					}
					
					if (searchFilter != ""){
						searchCriteria = "AND(" + searchCriteria + searchFilter + ")";
					}
					
				dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
				
				DataServices dataService = new DataServices();
				
				postData = new HashMap<String, Object>();
				postData.put("Filter",searchCriteria);
				postData.put("MaxResultsCount",PAGING);
				
				String []includedDetails = new String[10];
				
				includedDetails[0] = "NAME";
				includedDetails[1] = "STREET";
				includedDetails[2] = "CITY";
				includedDetails[3] = "CUISINE_REGION";
				includedDetails[4] = "CUISINE_STYLE";
				includedDetails[5] = "CUISINE_SPECIAL";
				includedDetails[6] = "COST_RANGE";
				includedDetails[7] = "THUMBNAIL";
				includedDetails[8] = "RATING";
				
				postData.put("IncludedDetails",includedDetails);
				
				dataService.searchRestaurantsByCriteria(postData,forceServer,"RestaurantList",this);
				
				completedCalls = 0;
				}
				
				// Coordinates start nearby mode, and no search is sent from here; the pan and zoom
				// listeners below hand map changes to mapMoved, which sends the position searches.
				if (extras.getString("latitude") != null && !extras.getString("latitude").equalsIgnoreCase("null")){
					
					mapOn = false;
					
					//get rid of filterbutton
					filterbutton.setVisibility(View.GONE);
										
					TextView title = (TextView) findViewById(R.id.title);
					
					nearby = true;
					latitude = Float.parseFloat(extras.getString("latitude"));
					longitude = Float.parseFloat(extras.getString("longitude"));
					distance = Integer.parseInt(extras.getString("distance"));
					
					// GeoPoint takes microdegrees, so a latitude of 48.2 becomes 48200000; this
					// local point is only used for centring and is not the middlepoint field.
					GeoPoint middlepoint = new GeoPoint((int)(latitude * 1E6),(int)(longitude * 1E6));

					MapController mc = mapView.getController();
					mapView.getController().setCenter(middlepoint);
					// zoomToSpan also takes microdegrees, so 45000 asks for about 0.045 degrees of
					// latitude and longitude.
					mc.zoomToSpan(45000,45000);
					
					mapView.addZoomChangeListener(
						new ZoomChangeListener(){
							public void onZoom(int old, int current){
								mapMoved();
							}
						}
					);
					
					mapView.addPanChangeListener(
						new PanChangeListener(){
							public void onPan(GeoPoint old, GeoPoint current){
								mapMoved();
							}
						}
					);
					
					// mapOn is false here, so this switches to the map; because nearby is set, no
					// paging follows.
					mapListButtonPressed();
				}
			}
			
			// "YES" shows the map and "NO" shows the list; mapOn is first set to the opposite
			// value because mapListButtonPressed toggles it.
			if (filterMapOn != null){
				if (filterMapOn.equals("YES")){
					mapOn = false;
					mapListButtonPressed();
				}
				if (filterMapOn.equals("NO")){
					mapOn = true;
					mapListButtonPressed();
				}	
			}
			
		}
		
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	menu.setHeaderTitle(R.string.Main_AddPicture_Title);
 
    	// All three items share the view's id, so onContextItemSelected tells them apart by their
    	// order 0, 1 and 2.
    	menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
    	menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
    	menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));

    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Order 2, the cancel item, returns false, so the selection is not reported as handled.
    	boolean result = true;
    	
    	if (item.getOrder() == 0){
    	 
    		AddPhotoFunctions.CameraImageRequest(RestaurantsListActivity.this);
    		
    	}else if (item.getOrder() == 1){
    		
    		AddPhotoFunctions.LibraryImageRequest(RestaurantsListActivity.this);
    		
    	}else {
    		result = false;
    	}
    	
    	return result;
    }
	
	public void mapListButtonPressed(){
		// Switching to the map loads the next page for results that are not nearby; switching back
		// only changes the views and the button.
		if (!mapOn) {
		mapOn = true;
		maplistbutton.setText(getString(R.string.RestaurantList_Button_List));
		maplistbuttonimage.setImageResource(R.drawable.home_icon_list_w);
		
		hideView(findViewById(R.id.listview));
		showView(findViewById(R.id.mapview));
		
		if (!nearby){
			loadTheRestOfRestaurants();
		}

		} else {
		mapOn = false;
        maplistbutton.setText(getString(R.string.RestaurantList_Button_Map));
		maplistbuttonimage.setImageResource(R.drawable.home_icon_map_w);
		hideView(findViewById(R.id.mapview));
		showView(findViewById(R.id.listview));
	}
	
	}
	
	public void loadTheRestOfRestaurants(){
		// Runs only while the server reported more matches than are stored, and never in nearby
		// mode. Each call requests one page: with 120 matches and 50 stored it skips 50, asks for
		// 50 more and stores them from index 50.
		if (FilteredResultsCount > placemarks && !nearby){
		DataServices dataService = new DataServices();
		postData.put("MaxResultsCount",PAGING);
		postData.put("SkipResultsCount",placemarks);
		
		if (nearby && mapMovedCounter <= 1){
			String sortFields[] = {"DISTANCE"};
			postData.put("SortFields",sortFields);
		}
		// The dialog appears only while the list is visible; from mapListButtonPressed the map is
		// already on, so that page loads without one.
		if (!mapOn){
			dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
		}
		String []includedDetails = new String[10];
		
		includedDetails[0] = "NAME";
		includedDetails[1] = "STREET";
		includedDetails[2] = "CITY";
		includedDetails[3] = "CUISINE_REGION";
		includedDetails[4] = "CUISINE_STYLE";
		includedDetails[5] = "CUISINE_SPECIAL";
		includedDetails[6] = "COST_RANGE";
		includedDetails[7] = "THUMBNAIL";
		includedDetails[8] = "RATING";
		
		postData.put("IncludedDetails",includedDetails);
		
		// With no location extra, the plain criteria search is used; otherwise the location's
		// coordinates and diameter go with the request.
		if (location == null){
			dataService.searchRestaurantsByCriteria(postData,forceServer,"RestaurantList",this);
		} else {
		
		dataService.searchRestaurantsByCriteriaWithLocation(postData,location.Latitude,location.Longitude,location.AreaDiameter,forceServer,"RestaurantList",this);
	}
		}
	}
	
	/**
	 * Resends postData with the detail field list as it stands, choosing the same search call as
	 * loadTheRestOfRestaurants but leaving the paging keys unchanged and opening no dialog.
	 */
	public void searchRestaurantsByCriteria(){
		String []includedDetails = new String[10];
		
		includedDetails[0] = "NAME";
		includedDetails[1] = "STREET";
		includedDetails[2] = "CITY";
		includedDetails[3] = "CUISINE_REGION";
		includedDetails[4] = "CUISINE_STYLE";
		includedDetails[5] = "CUISINE_SPECIAL";
		includedDetails[6] = "COST_RANGE";
		includedDetails[7] = "THUMBNAIL";
		includedDetails[8] = "RATING";
		
		postData.put("IncludedDetails",includedDetails);
		DataServices dataService = new DataServices();
		if (location == null){
			dataService.searchRestaurantsByCriteria(postData,forceServer,"RestaurantList",this);
		} else {
		dataService.searchRestaurantsByCriteriaWithLocation(postData,location.Latitude,location.Longitude,location.AreaDiameter,forceServer,"RestaurantList",this);
	}
	
	}

	public void searchRestaurantsByAdvancedSearchCriteriaCompleted(
			String responseString) {
		// All restaurant search callbacks forward to one routine so paging, pins and the adapter
		// are handled in a single place.
		searchRestaurantsByLocationCompleted(responseString);
		
	}

	public void searchRestaurantsByAdvancedSearchCriteriaFailed() {
		// Each failure callback only cancels the dialog, so a dialog must have been shown before
		// the request.
		dialog.cancel();
		
	}

	public void searchRestaurantsByCriteriaCompleted(String responseString) {
		searchRestaurantsByLocationCompleted(responseString);
	}

	public void searchRestaurantsByCriteriaFailed() {
		dialog.cancel();
	}

	public void searchRestaurantsByCoordinatesCompleted(String responseString) {
		searchRestaurantsByLocationCompleted(responseString);
	}

	public void searchRestaurantsByCoordinatesFailed() {
		dialog.cancel();
	}

	public void searchRestaurantsByLocationCompleted(String responseString) {
		// The dialog is cancelled and loadingPins cleared before parsing, so a JSON error still
		// leaves the activity ready for another request; a null response closes the activity.
		dialog.cancel();
		loadingPins = false;
		if (responseString == null){
			finish();
			return;
		} else {
			try{
				
				JSONObject jObject = new JSONObject(responseString);
				JSONArray restaurantsArray = jObject.getJSONArray("Results");
				boolean FirstCall = false;
				
				// placemarks is 0 only for a new search (onCreate, mapMoved), not for a following
				// page. A new search clears the overlays and resets the bounding box to inverted
				// limits (min 90/180, max -90/-180), so the first restaurant sets both ends of each range.
				if (placemarks == 0){
					FirstCall = true;
					FilteredResultsCount = jObject.getInt("FilteredResultsCount");
					LoadedResultsCount = restaurantsArray.length();
					locationList = null;
					
					mapOverlays = mapView.getOverlays();
				    mapOverlays.clear();
					
					latitude_min = 90;
					latitude_max = -90;
					longitude_min = 180;
					longitude_max = -180;
					restaurantList = new Restaurant[FilteredResultsCount];
				}
			
					// Restaurant pins use mappin2, while the city pins in showMapLocations use the
					// orange variant.
					drawable = getResources().getDrawable(R.drawable.mappin2);			
				
					// The array is sized to the total filtered count by the first page, and each
					// page fills it from index placemarks, after the pages already loaded. Trailing
					// slots stay null, and every loop over it stops at the first null.
				
					for (int i=0; i<restaurantsArray.length(); i++){
						JSONObject jRestaurant = restaurantsArray.getJSONObject(i);
						Restaurant restaurant = new Restaurant();
						restaurant.loadRestaurantListDetails(jRestaurant,this);
						restaurantList[placemarks] = restaurant;
						placemarks++; 	
					}
					
					// Nearby pages are sorted once the new results are stored; only the stored
					// prefix of the array takes part.
					if (nearby && restaurantList != null && restaurantList.length > 0){
						sortRestaurantListByDistance();
					}
					
					// A fresh overlay is built for every page and holds pins for all stored
					// restaurants, not just the new page.
					itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
					itemizedOverlay.setBalloonBottomOffset(36);
					
					for (int i=0; i<restaurantList.length; i++){
						Restaurant restaurant = restaurantList[i];
						if (restaurant == null){
							break;
						}
										
						latitude_min = Math.min(latitude_min, restaurant.Latitude);
						latitude_max = Math.max(latitude_max, restaurant.Latitude);
						longitude_min = Math.min(longitude_min, restaurant.Longitude);
						longitude_max = Math.max(longitude_max, restaurant.Longitude);
						
						// allCuisines gathers the display names of all three cuisine groups into
						// restaurant.Cuisine. groupCuisines is reset for each group and feeds that
						// group's own field. With region [A] and styles [B, C], CuisineStyle is "B
						// | C" and Cuisine is "A | B | C".
						String allCuisines = "";
						String groupCuisines;
						if (restaurant.CuisinesRegion != null && restaurant.CuisinesRegion.length > 0){
							groupCuisines = "";
							for (int j=0; j<restaurant.CuisinesRegion.length; j++){
								if (!allCuisines.equalsIgnoreCase("")){
									allCuisines = allCuisines + " | ";
								}
								if (!groupCuisines.equalsIgnoreCase("")){
									groupCuisines = groupCuisines + " | ";
								}
								String cuisine = restaurant.CuisinesRegion[j];
									// A code with no display name in its group is shown as the raw
									// code.
									if (codeGroup.getValueForKey(cuisine, "CUISINE_REGION") != null){
										cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_REGION");
								}
								allCuisines = allCuisines + cuisine ;
									groupCuisines = groupCuisines + cuisine;
							}
							restaurant.CuisineRegion = groupCuisines;
						}
						if (restaurant.CuisinesStyle != null && restaurant.CuisinesStyle.length > 0){
							groupCuisines = "";
							for (int j=0; j<restaurant.CuisinesStyle.length; j++){
								if (!allCuisines.equalsIgnoreCase("")){
									allCuisines = allCuisines + " | ";
								}
								if (!groupCuisines.equalsIgnoreCase("")){
									groupCuisines = groupCuisines + " | ";
								}
								String cuisine = restaurant.CuisinesStyle[j];;								
									if (codeGroup.getValueForKey(cuisine, "CUISINE_STYLE") != null){
										cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_STYLE");
								}
								allCuisines = allCuisines + cuisine ;
								groupCuisines = groupCuisines + cuisine;
							}
							restaurant.CuisineStyle = groupCuisines;
						}
						if (restaurant.CuisinesSpecial != null && restaurant.CuisinesSpecial.length > 0){
							groupCuisines = "";
							for (int j=0; j<restaurant.CuisinesSpecial.length; j++){
								if (!allCuisines.equalsIgnoreCase("")){
									allCuisines = allCuisines + " | ";
								}
								if (!groupCuisines.equalsIgnoreCase("")){
									groupCuisines = groupCuisines + " | ";
								}
								String cuisine = restaurant.CuisinesSpecial[j];;								
									if (codeGroup.getValueForKey(cuisine, "CUISINE_SPECIAL") != null){
										cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_SPECIAL");
								}
								allCuisines = allCuisines + cuisine ;
								groupCuisines = groupCuisines + cuisine;
							}
							restaurant.CuisineSpecial = groupCuisines;
							
							
						}
						
						restaurant.Cuisine = allCuisines;
						
						// Degrees become microdegrees, and the int cast truncates toward zero.
						GeoPoint point = new GeoPoint(
								(int)(restaurant.Latitude*1E6),
								(int)(restaurant.Longitude*1E6));
						
						OverlayItem overlayItem = new OverlayItem(point, restaurant.Name, restaurant.Cuisine);
						itemizedOverlay.addOverlay(overlayItem);
						
					}
					
					completedCalls++;
					
					
					// The adapter receives the whole array, including any trailing null slots.
					adapter.UpdateRestaurantList(restaurantList);
		            mapOverlays.clear();
		            mapOverlays.add(itemizedOverlay);
		            userMovingMap = false;
		            
		            MapController mc = mapView.getController();
		            
		            if (FirstCall == true){
		            	// For example, latitudes 48.1 to 48.3 and longitudes 16.2 to 16.4 give a
		            	// center of (48.2, 16.3), or (48200000, 16300000) in microdegrees; later
		            	// pages keep this first center.
		            	middlepoint = new GeoPoint((int)(((latitude_min+latitude_max)/2)*1E6),(int)(((longitude_min+longitude_max)/2)*1E6));
		            }
		            
					// The map is recentred for results that are not nearby and for early nearby
					// searches, and only when there are pins; it zooms to fit the pins only on a
					// first page.
					if ((!nearby || (nearby && mapMovedCounter <= 1))  && itemizedOverlay.size() > 0){
						mapView.getController().setCenter(middlepoint);
						if (FirstCall == true){
							mc.zoomToSpan(itemizedOverlay.getLatSpanE6(),itemizedOverlay.getLonSpanE6());
						}
					} 
					// After a first page the array length equals FilteredResultsCount, so an
					// advanced search with exactly one match opens that restaurant's details
					// directly.
					if (restaurantList.length == 1 && advancedSearchOn == true){
						Intent i = new Intent(RestaurantsListActivity.this, RestaurantDetailsActivity.class);
						i.putExtra("restaurantId",""+restaurantList[0].RestaurantId);
						startActivity(i);
					}
					
		          }
			catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}

	public void searchRestaurantsByLocationFailed() {
		dialog.cancel();
		loadingPins = false;
	}
	

	/**
	 * Three guards run first: an animated map move is skipped once, a pending request blocks a new
	 * one, and a move made by this code after results arrive is skipped once.
	 */
	public void mapMoved(){
		
		if (mapView.lastActionAnimated){
			mapView.lastActionAnimated = false;
			return;
		}
		if (loadingPins){
			return;
		}
		
		if (!userMovingMap){
			userMovingMap = true;
			return;
		}
		
	    // bounds holds two corners as [latitude, longitude] pairs; the latitude span between them
	    // picks the kind of request.
	    double[][] bounds =  mapView.getBounds();
	    double latitudeDelta = bounds[1][0] - bounds[0][0];
	    
	    double centerLatitude = (bounds[0][0] + bounds[1][0]) / 2;
	    double centerLongitude = (bounds[0][1] + bounds[1][1]) / 2;
	    
		// A view spanning more than 0.1 degrees of latitude loads city pins with restaurant counts
		// instead of restaurants; for example, a span of 0.3 goes to getLocationsForRegion.
		if (latitudeDelta > 0.1){
		
		dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
		loadingPins = true;
	    DataServices dataService = new DataServices();
	    dataService.getLocationsForRegion(bounds,this);
		} else {

		
	    MathHelpers mh = new MathHelpers();
	    
	    loadingPins = true;
	    // Resetting placemarks makes the response start a new search, which means cleared pins, a
	    // new array and a new center.
	    placemarks = 0;
	    
	    // The radius is half the flat distance between the two corners, multiplied by 1000 and
	    // rounded; for example, a distance of 3.2 gives 1600.
	    int flatDistanceInMeters = (int) Math.round((mh.getFlatDistance(bounds[0][0], bounds[0][1], bounds[1][0], bounds[1][1])*1000)/2);
		
		String searchCriteria;
    
    	// For example, center (48.2, 16.3) and radius 1600 give "AND(POSITION(48.2,16.3,1600),
    	// COUNTRY = 'all')", and searchFilter is wrapped around it as in onCreate.
    	searchCriteria = "AND(POSITION("+ centerLatitude +","+ centerLongitude +","+ flatDistanceInMeters +"), COUNTRY = 'all')";
	    if (searchFilter != ""){
			searchCriteria = "AND(" + searchCriteria + searchFilter + ")";
		}
    	DataServices dataService = new DataServices();
	    
	    // postData is replaced, so the earlier search's request is dropped and later pages follow
	    // this position search.
	    postData = new HashMap<String, Object>();
	    
	    postData.put("Filter",searchCriteria);
		postData.put("MaxResultsCount",PAGING);
		
		String []includedDetails = new String[10];
		
		includedDetails[0] = "NAME";
		includedDetails[1] = "STREET";
		includedDetails[2] = "CITY";
		includedDetails[3] = "CUISINE_REGION";
		includedDetails[4] = "CUISINE_STYLE";
		includedDetails[5] = "CUISINE_SPECIAL";
		includedDetails[6] = "COST_RANGE";
		includedDetails[7] = "THUMBNAIL";
		includedDetails[8] = "RATING";
		
		postData.put("IncludedDetails",includedDetails);
		if (mapMovedCounter == 0){
			String sortFields[] = {"DISTANCE"};
			postData.put("SortFields",sortFields);
		}
		dataService.searchRestaurantsByCriteria(postData,forceServer,"RestaurantList",this);
		
		dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
	    completedCalls = 0;
		mapMovedCounter++;

		}
		
	}

	public void showMapLocations(){
		
		// Replaces all pins with one orange pin per city, each labelled with the restaurant count
		// from its Value, and gives the city list to the adapter.
		mapView = (SimpleMapView) findViewById (R.id.mapview);
		mapView.setBuiltInZoomControls(true);

        mapOverlays = mapView.getOverlays();

	    mapOverlays.clear();
	    
        drawable = getResources().getDrawable(R.drawable.mappin2_orange);
		
		itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
		itemizedOverlay.setBalloonBottomOffset(36);
		
		// locationList is non-null here because getLocationsForRegionCompleted fills it before
		// calling this method.
		for (int i =0; i<locationList.length; i++){
			CLocation location = locationList[i];
			GeoPoint point = new GeoPoint((int)(location.Latitude*1E6),(int)(location.Longitude*1E6));
			OverlayItem overlayItem = new OverlayItem(point, location.Name, location.Value+" "+getString(R.string.RestaurantList_Label_restaurants));
			itemizedOverlay.addOverlay(overlayItem);
		}
		completedCalls++;
		adapter.UpdateLocationList(locationList);
        mapOverlays.clear();
        mapOverlays.add(itemizedOverlay);
		
		// The map view is hidden and then shown again, which leaves it visible whatever state it
		// was in before.
		hideView(findViewById(R.id.mapview));
		showView(findViewById(R.id.mapview));
		
	}
	
	@Override
    protected boolean isRouteDisplayed() {
    	    
    	// Tells the map framework that no route is drawn.
    	return false;
	}
	
	public void getLocationsForRegionCompleted(String responseString) {
		dialog.cancel();
		loadingPins = false;
	    // If parsing fails, this empty array stays in place instead of the previous cities;
	    // restaurantList is cleared only after the array has parsed.
	    locationList = new CLocation[0];//set 0 elements (if error )
	    
	    try {
	    	JSONArray locationsArray = new JSONArray(responseString);
        	
        	restaurantList = null;
        	
        	locationList = new CLocation[locationsArray.length()];
    		for (int i=0; i<locationsArray.length(); i++){
    			JSONObject jLocation = locationsArray.getJSONObject(i);
    			CLocation city = new CLocation();
    			// Each entry carries the city under "Key" and its restaurant count under "Value".
    			city.loadLocationDetails(jLocation.getJSONObject("Key"));
    			city.Value = jLocation.getInt("Value");
    			locationList[i] = city;
    		}
    		showMapLocations();
    		return;
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return;
	}

	public void getLocationsForRegionFailed() {
		dialog.cancel();
		loadingPins = false;
	}
	
	
	
	@Override
	public int getStringResource(Context context, String name) {
		// getIdentifier returns 0 when no string by that name exists in this package.
		return context.getResources().getIdentifier(name, "string", 
																	  "com.valvivia.restaurantguide");
	}
	
	/**
	 * Sets each stored restaurant's Distance from the nearby point, sorts a copy of the first
	 * placemarks entries by Restaurant's natural ordering, and writes them back; trailing null
	 * slots are left out of the sort.
	 */
	private void sortRestaurantListByDistance(){
		MathHelpers mh = new MathHelpers();
		Restaurant []tmpList = new Restaurant[placemarks];
		for (int i=0; i<placemarks; i++){
			restaurantList[i].Distance = mh.getFlatDistance(latitude, longitude, restaurantList[i].Latitude, restaurantList[i].Longitude);
			tmpList[i] = restaurantList[i];
		}
		Arrays.sort(tmpList);
		for (int i=0; i<placemarks; i++){
			restaurantList[i] = tmpList[i];
		}
	}
	
	private void showView(View view)

	{
		view.setVisibility(View.VISIBLE);
	}
	private void hideView(View view)

	{
		// INVISIBLE keeps the view's layout space, unlike GONE, so switching between map and list
		// does not move the other views.
		view.setVisibility(View.INVISIBLE);
	}

		 
	/**
	 * Left empty, so finishing or failing a code group load triggers nothing in this activity.
	 */
	public void loadCodeGroupCompleted(boolean result) {
	}

	public void loadCodeGroupFailed() {
	}

}
