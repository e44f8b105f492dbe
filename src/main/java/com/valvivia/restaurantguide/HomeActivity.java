/*
 * Runs the main screen of a restaurant guide. It has a map and a list that show restaurants or
 * locations fetched through DataServices, plus price, cuisine and date/time/persons filters, a
 * name search and a country picker. onCreate starts the profile, country and code group downloads.
 * Their callbacks raise a shared counter, and when it reaches 5, initCompleted builds the cuisine
 * adapters and starts location updates; the first fix starts the near-me load. Map moves, filter
 * Apply buttons and searches fill the shared postData map and send a restaurant or location
 * request. The completion callbacks then fill restaurantList or locationList, redraw the map
 * markers and feed the list adapter.
 */
package com.valvivia.restaurantguide;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.Country;
import com.valvivia.restaurantguide.Logic.CuisinesRegion;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.MyItemizedOverlay;
import com.valvivia.restaurantguide.Logic.PanChangeListener;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.SimpleMapView;
import com.valvivia.restaurantguide.Logic.ZoomChangeListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyActivity, from which it inherits appState (country list and index, chosen country
 * code, city and current location) and the locationManager and locationListener fields used below.
 */
public class HomeActivity extends MyActivity  {

	/**
	 * True when the next map move should count as the user's. It is set false after a program zoom
	 * that will report a change, so mapMoved swallows that one event and then rearms the flag.
	 */
	private boolean userMapAction;
	public HomeActivityAdapter adapter;
	public HomeActivityCountryAdapter countryAdapter;
	public FilterActivityAdapter adapterRegion;
	public FilterActivityAdapter adapterStyle;
	public FilterActivityAdapter adapterSpecial;
	private ImageView nearMeButton, mapListButton, userButton, filterButton;
	private ImageView flagButton;
	public ListView listView;
	private LinearLayout listViewOffset;
	private SimpleMapView mapView;
	private ProgressDialog dialog;
	MyItemizedOverlay itemizedOverlay, itemizedOverlay2;
	/**
	 * Sized to the server's FilteredResultsCount but filled only with the current page, so slots
	 * from placemarks onward stay null and the marker loop stops at the first null.
	 */
	private Restaurant[] restaurantList;
	/**
	 * Locations shown on the map and in the list, from either the region download or the name
	 * search; searchBackAction draws them again.
	 */
	private CLocation[] locationList;
	/**
	 * Set back to 0 when a restaurant search is sent, and raised by one each time a result set is
	 * drawn.
	 */
	private int completedCalls;
	
	//app main menu
	private LinearLayout userMenu;
	private LinearLayout userMenu_myProfile;
	private LinearLayout userMenu_myFavorites;
	private LinearLayout userMenu_myReservations;
	private LinearLayout userMenu_myReviews;
	private LinearLayout userMenu_Promotions;
	
	//top menu @layout / top
	private RelativeLayout topBar;
	
	//top menu @layout / country picker
	public LinearLayout countryPicker;
	private ListView countryPickerListView;
	
	//top menu @layout / search bar
	private EditText searchField;
	private ImageView searchBack, searchX;
	private LinearLayout searchSwitch;
	private LinearLayout searchSwitchRestaurants;
	private ImageView searchSwitchRestaurantsImage;
	private TextView searchSwitchRestaurantsText;
	private LinearLayout searchSwitchLocations;
	private ImageView searchSwitchLocationsImage;
	private TextView searchSwitchLocationsText;
	
	//top menu @layout / filter bar
	private RelativeLayout filterBar;
	private RelativeLayout filterBarPrice;
	private RelativeLayout filterBarCuisine;
	private RelativeLayout filterBarDateTime;
	private ImageView filterBarPriceImage;
	private ImageView filterBarCuisineImage;
	private ImageView filterBarDateTimeImage;
	private TextView filterBarPriceText;
	private TextView filterBarCuisineText1;
	private TextView filterBarCuisineText2;
	private TextView filterBarDateTimeMonthText;
	private TextView filterBarDateTimeDayText;
	private TextView filterBarDateTimeTimeText;
	private ImageView filterBarDateTimePersonsImage;
	private TextView filterBarDateTimePersonsText;
	
	//top menu @layout / popup, price filter
	private RelativeLayout filterPricePopup;
	private RelativeLayout filterPrice1;
	private ImageView filterPrice1_tick;
	private TextView filterPrice1_description;
	private RelativeLayout filterPrice2;
	private ImageView filterPrice2_tick;
	private TextView filterPrice2_description;
	private RelativeLayout filterPrice3;
	private ImageView filterPrice3_tick;
	private TextView filterPrice3_description;
	private RelativeLayout filterPrice4;
	private ImageView filterPrice4_tick;
	private TextView filterPrice4_description;
	private LinearLayout filterPrice_ApplyButton;
	private LinearLayout filterPrice_CloseButton;
	
	//top menu @layout / popup, cuisine filter
	private LinearLayout filterCuisine_RegionButton;
	private LinearLayout filterCuisine_StyleButton;
	private LinearLayout filterCuisine_SpecialButton;
	public RelativeLayout filterCuisine_AllButton;
	public RelativeLayout filterCuisine_NoneButton;
	private ListView filterCuisine_RegionListView;
	private ListView filterCuisine_StyleListView;
	private ListView filterCuisine_SpecialListView;
	private RelativeLayout filterCuisinePopup;		
	private LinearLayout filterCuisine_ApplyButton;
	private LinearLayout filterCuisine_CloseButton;
	
	//top menu @layout / popup, date, time, persons
	private RelativeLayout filterDateTimePopup;
	private RelativeLayout filterDateTime_DateLayout;
	private RelativeLayout filterDateTime_TimeLayout;
	private TextView filterDateTime_MonthText;
	private TextView filterDateTime_DayText;
	private TextView filterDateTime_DateText;
	private TextView filterDateTime_TimeText;
	private TextView filterDateTime_PersonsText;	
	private ImageView filterDateTime_PersonsMinus;
	private ImageView filterDateTime_PersonsPlus;
	private LinearLayout filterDateTime_ApplyButton;
	private TextView filterDateTime_ApplyButtonText; 
	private LinearLayout filterDateTime_CloseButton;

	//communication with server
	private HashMap<String, Object> postData;
	
	//search restaurants by name
	private String searchCriteria;
	public String searchName;
	/**
	 * Last query actually sent. A search is skipped while the field still matches it ignoring
	 * case, and searchBackAction restores the field from it.
	 */
	private String searchNameBack;
	/**
	 * True while one location's restaurants are shown; the back key and the searchBack icon then
	 * call searchBackAction.
	 */
	private boolean searchBackOn;
	
	//global variables
	public boolean nearme;
	/**
	 * nearme as it was before a location was picked, restored by searchBackAction.
	 */
	public boolean nearmeBack;
	private String loginEmail;
	private String loginPassword;
	private int counter; //counter needed to determine all callbacks have been executed (only then hide the loader and continue)
	/**
	 * Blocks a new map-driven request while one is running; every completion and failure callback
	 * of the map searches sets it back to false.
	 */
	private boolean loadingMapRestaurants;
	/**
	 * Number of filled entries at the front of restaurantList.
	 */
	public int placemarks;
	/**
	 * Non-null while one location's restaurants are shown. The search TextWatcher ignores edits
	 * then, so writing the city name into the field leaves searchName untouched.
	 */
	public CLocation selectedCity;
	/**
	 * Centre of the bounding box of the last first-page result, used to centre the map.
	 */
	private GeoPoint middlepoint;
	/**
	 * Bounding box of the markers being drawn, restarted for each result set.
	 */
	private double latitude_min, latitude_max, longitude_min, longitude_max;
	/**
	 * 0 means the next near-me search is the first after a reset: it asks for Sort DISTANCE and
	 * may auto-zoom. Each near-me search raises it by one.
	 */
	public int mapMovedCounter;
	/**
	 * Total matches reported by the server; restaurantList gets this length even when fewer are
	 * loaded.
	 */
	public int FilteredResultsCount;
	public int LoadedResultsCount;
	public boolean searchRestaurantsOn;
	Drawable drawable;
	Drawable drawable2;
	/**
	 * The map's own overlay list, emptied and refilled with a single marker layer for each result.
	 */
	List<Overlay> mapOverlays;
	private double[][] loadedRegion; //bounds of the region the map is displaying
	/**
	 * Lets only the first location fix start the near-me load and reveal the near-me button.
	 */
	private boolean firstNearMeCall;
	
	/**
	 * Each date/time/persons value has a Tmp twin that the popup edits. Apply copies the Tmp value
	 * into the applied one, and Close leaves the applied value untouched.
	 */
	private int filterNumberOfPersons;
	private int filterNumberOfPersonsTmp;
	private Date filterDateTime;
	private Date filterDateTimeTmp;
	private boolean filterDateTimeActive;	
	private boolean filterDateTimeActiveTmp;	
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat monthFormatter;
	private SimpleDateFormat dayFormatter;
	private SimpleDateFormat timeFormatter;
	/**
	 * 48 half-hour labels from "0:00" to "23:30"; position p stands for hour p/2, with minute 30
	 * when p is odd.
	 */
	private String[] reservableTimes;
	private Spinner spinner;
	/**
	 * Lookup of cuisine and amenity codes, replaced in clearCodeGroups and loadCodeGroups; results
	 * use it to turn cuisine codes into labels.
	 */
	public CodeGroup codeGroup;
	/**
	 * Label of the last time slot the user picked.
	 */
	private String reservationTime;
	/**
	 * Codes chosen at the last cuisine Apply, taken from the selectedCuisines keys. They stay null
	 * until then and are passed to the adapters when initCompleted creates them.
	 */
	private String[] filterCuisineRegion;
	private String[] filterCuisineStyle;
	private String[] filterCuisineSpecial;
	private int filterCuisinesType;
	private String filterReservationTimeString; //not used yet
	/**
	 * Indexes 1 to 4 stand for COST_1 to COST_4, and every loop reads only those four. All start
	 * true, which means no price filter.
	 */
	private boolean[] filterPrice;
	private boolean[] filterPriceTmp;
	
	//layout for notifications
	private LinearLayout toastLayout;
	private TextView toastText;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Page size sent as PageSize with each restaurant search.
	 */
	private static final int PAGING = 50;
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
    /**
     * Receives the picked date and writes it into filterDateTimeTmp only; the applied filter
     * changes at Apply.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
			
			// The deprecated Date setters work in local time, and the year is stored as an offset
			// from 1900, hence year - 1900. The day is set last, from the 1st, so it cannot
			// overflow into the next month of the date it starts from.
			filterDateTimeTmp.setDate(1);
			// Example: with Tmp on 31 January, picking 15 February goes 1 January, then 1
			// February, then 15 February. Setting the month first would give 31 February, which
			// Date rolls into March.
			filterDateTimeTmp.setMonth(monthOfYear);
			filterDateTimeTmp.setYear(year - 1900);
			filterDateTimeTmp.setDate(dayOfMonth);
			// Only the popup texts change here; the filter bar picks up the date after Apply
			// through displayFilterBarStatus.
			filterDateTime_MonthText.setText(monthFormatter.format(filterDateTimeTmp));
			filterDateTime_DayText.setText(dayFormatter.format(filterDateTimeTmp));
			filterDateTime_DateText.setText(dateFormatter.format(filterDateTimeTmp));
			
			// A date pick counts as a change, so Apply will keep the filter active, and its button
			// turns green.
			filterDateTimeActiveTmp = true;
			filterDateTime_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
			filterDateTime_ApplyButtonText.setText(getString(R.string.Filter_Button_Apply));
			}
		};

	/**
	 * Maps the chosen half-hour slot onto the hour and minute of filterDateTimeTmp and keeps its
	 * date.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		int selectCounter = 0;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The first callback is skipped because it reports the spinner's initial selection
			// from onCreate, not a user pick; otherwise opening the screen would mark the date
			// filter as changed.
			if (selectCounter > 0) {
				reservationTime = parent.getItemAtPosition(pos).toString();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(filterDateTimeTmp);
				// Example: position 39 gives hour 39/2 = 19 and minute 30, so 19:30; position 40
				// gives 20:00.
				calendar.set(Calendar.HOUR_OF_DAY, pos/2);
				calendar.set(Calendar.MINUTE, (pos%2==1? 30 : 0));
				filterDateTimeTmp = calendar.getTime();
				filterDateTime_TimeText.setText(timeFormatter.format(filterDateTimeTmp));
				
				filterDateTimeActiveTmp = true;
				filterDateTime_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
				filterDateTime_ApplyButtonText.setText(getString(R.string.Filter_Button_Apply));
			}
			selectCounter++;
	    }

	    public void onNothingSelected(AdapterView parent) {
	        // Do nothing.
	    }
	}

	/**
	 * The back key closes one layer at a time in this order: country picker, picked-location view
	 * (restoring the earlier results), user menu, then the filter bar with any open popup. Only
	 * when none of these is open does the default handling run. After a layer is closed, false is
	 * returned without calling the default, so the activity stays.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			  //process back key only for specific menu elements, otherwise pass through the back button
			  if (countryPicker.getVisibility()==View.VISIBLE)
				  countryPicker.setVisibility(View.INVISIBLE);
			  else
				  if (searchBackOn)
					  searchBackAction();
				  else
					  if (userMenu.getVisibility()==View.VISIBLE) {
						  userMenu.setVisibility(View.INVISIBLE);
						  userButton.setVisibility(View.VISIBLE);
					  }
					  else
						  if (filterBar.getVisibility()==View.VISIBLE) {
							  filterPricePopup.setVisibility(View.INVISIBLE);
							  filterCuisinePopup.setVisibility(View.INVISIBLE);
							  filterDateTimePopup.setVisibility(View.INVISIBLE);
							  filterBar.setVisibility(View.INVISIBLE);
							  filterButton.setVisibility(View.VISIBLE);
						  }
						  else
							  return super.onKeyDown(keyCode, event);
			    return false;
			  }
		  else {
			  return super.onKeyDown(keyCode, event);
		  }
	}
	
	/**
	 * Runs for every back key event before onKeyDown. It hides the restaurants/locations switch,
	 * drops the list offset unless the filter bar is shown, shows the filter button again and
	 * moves focus to topBar so the search field loses it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//hide the search switch bar when back button is pressed
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			searchSwitch.setVisibility(View.INVISIBLE);
			if (filterBar.getVisibility()==View.INVISIBLE)
				listViewOffset.setVisibility(View.GONE);
			filterButton.setVisibility(View.VISIBLE);
			topBar.requestFocus();
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Every return from an activity started for a result comes here, whatever the codes; only the
	 * map is touched, and only while the list is hidden.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refresh the map view when returning to this activity, so the map icons are displayed
		if (listView.getVisibility()==View.INVISIBLE) {
			// Switching to GONE and back to VISIBLE makes the map lay out and draw again.
			mapView.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up state, views and listeners and starts the startup downloads. The loader stays up
	 * until their callbacks bring counter to 5 and initCompleted runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homeactivity);
		
		// The country code and sign-in details persist across runs in the Preferences file; with
		// no stored country, the code "CH" is used.
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		appState.countrySelection = settings.getString("countrySelection", null);
		if (appState.countrySelection==null)
			appState.countrySelection = "CH";
		loginEmail = settings.getString("loginEmail", null);
		loginPassword = settings.getString("loginPassword", null);
		
		//display the loading spinner
		dialog = ProgressDialog.show(HomeActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
		
		//counter = 5 means that all 5 callbacks have been executed and it's safe to hide the spinner dialog
		//when the user is signed in, the profile download adds a sixth callback
		counter = 0;
		
		//if needed, async download the user profile data
		if (loginEmail!=null && loginPassword!=null) {
			// The profile is fetched only when both a stored email and a stored password exist.
			DataServices dataService = new DataServices();
			dataService.getMyProfile("Home", this);
			// Example: when signed in, counter starts at -1 and six callbacks bring it to 5; when
			// signed out, it starts at 0 and five callbacks do.
			counter = -1;
		}
		
		//async download of the countries
		DataServices dataService = new DataServices();
		// The country list fills appState.countryList and counts toward the startup total whether
		// it succeeds or fails.
		dataService.getCountries(this);
		
		//the activity can be started with a request to clear the cached code groups
		boolean clearCodeGroups = false;
	    // getMyProfileCompleted sets this extra when it restarts the screen after a language
	    // change.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    	clearCodeGroups = extras.getBoolean("clearCodeGroups", false);
		if (clearCodeGroups) //clear code groups (cuisines, amenities)
			clearCodeGroups();
		
		//download cuisine and amenity code groups
		loadCodeGroups();

		//init global variables and layout forms
		appState.countryIndex = -1; //assume no country index is selected
		userMapAction = true; //signal that this action was triggered by a user action and not object (map) initialization 
		searchBackOn = false; //signals that a location is selected and the user can return to the previous search results
		nearme = true; //indicate if we should show restaurants around current position, sorted by distance
		nearmeBack = true; //keep previous nearme state for search switches
		loadingMapRestaurants = false; //alert that we are currently loading (or about to load) restaurants around me and we should avoid multiple calls
		firstNearMeCall = true; //indicate first run for nearme (app start)
		mapMovedCounter = 0; //number of map reloads; 0 means first run
		FilteredResultsCount = 0;
		LoadedResultsCount = 0;
		placemarks = 0;
		searchRestaurantsOn = true; //used in the search window
		selectedCity = null;
		// Two persons by default; the popup keeps the count between 1 and 50.
		filterNumberOfPersons = 2;
		filterDateTimeActive = false;
		filterReservationTimeString = null; //not used yet
		filterPrice = new boolean[5];
		filterPrice[0] = true;
		filterPrice[1] = true;
		filterPrice[2] = true;
		filterPrice[3] = true;
		filterPrice[4] = true;
		// filterPriceTmp is refilled from filterPrice each time the price popup opens.
		filterPriceTmp = new boolean[5];
		filterCuisinesType = 0; //0=region, 1=style, 2=special
		
		//store device details in the preferences
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int display_height = displaymetrics.heightPixels;
	    int display_width = displaymetrics.widthPixels;
		SharedPreferences.Editor editor = settings.edit();
		// A fresh random DeviceId replaces the stored one each time onCreate runs.
		editor.putString("DeviceId", UUID.randomUUID().toString());
		editor.putString("DeviceType", Build.MODEL);
		// Stored as width x height in pixels, for example "1080x1920".
		editor.putString("DeviceResolution", display_width + "x" + display_height);
		editor.putString("DeviceOS", "Android "+Build.VERSION.RELEASE);
		editor.commit();
		settings.getString("DeviceId", null);
		settings.getString("DeviceType", null);
		settings.getString("DeviceResolution",null);
		settings.getString("DeviceOS", null);
		
		topBar = (RelativeLayout)findViewById(R.id.topBar);
		listView = (ListView)findViewById(R.id.listView);
		listViewOffset = (LinearLayout)findViewById(R.id.listViewOffset);
		// Created without data; searchRestaurantsCompleted and showMapLocations later give it
		// restaurants or locations.
		adapter = new HomeActivityAdapter(this, null, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	 // Row clicks are passed to the adapter, which holds what each row shows.
	        	 adapter.onItemClick(position);
	         }
		});
        
	    //top menu
		mapView = (SimpleMapView)findViewById(R.id.mapView);
		nearMeButton = (ImageView)findViewById(R.id.nearMeButton);
		flagButton = (ImageView)findViewById(R.id.flagButton);
		filterButton = (ImageView)findViewById(R.id.filterButton);
	    mapListButton = (ImageView)findViewById(R.id.mapListButton);
	    userButton = (ImageView)findViewById(R.id.userButton);
		countryPicker = (LinearLayout)findViewById(R.id.countryPicker);
		countryPickerListView =(ListView)findViewById(R.id.countryPickerListView);
		// Rows come from appState.countryList; UpdateList is called once the countries load and
		// after each setCountry.
		countryAdapter = new HomeActivityCountryAdapter(this);
		countryPickerListView.setAdapter(countryAdapter);
		countryPickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	 countryAdapter.onItemClick(position);
	         }
	     });
	    toastLayout = (LinearLayout)findViewById(R.id.toastLayout);
	    toastText = (TextView)findViewById(R.id.toastText);
	    
	    //user menu
	    userMenu = (LinearLayout)findViewById(R.id.userMenu);
	    userMenu_myProfile = (LinearLayout)findViewById(R.id.userMenu_myProfile);
	    userMenu_myFavorites = (LinearLayout)findViewById(R.id.userMenu_myFavorites);
	    userMenu_myReservations = (LinearLayout)findViewById(R.id.userMenu_myReservations);
	    userMenu_myReviews = (LinearLayout)findViewById(R.id.userMenu_myReviews);
	    userMenu_Promotions = (LinearLayout)findViewById(R.id.userMenu_Promotions);
	    
	    //search bar
	    searchField = (EditText)findViewById(R.id.searchField);
	    searchBack = (ImageView)findViewById(R.id.searchBack);
	    searchX = (ImageView)findViewById(R.id.searchX);
	    searchSwitch = (LinearLayout)findViewById(R.id.searchSwitch);
	    searchSwitchRestaurants = (LinearLayout)findViewById(R.id.searchSwitchRestaurants);
	    searchSwitchRestaurantsImage = (ImageView)findViewById(R.id.searchSwitchRestaurantsImage);
	    searchSwitchRestaurantsText = (TextView)findViewById(R.id.searchSwitchRestaurantsText);
	    searchSwitchLocations = (LinearLayout)findViewById(R.id.searchSwitchLocations);
	    searchSwitchLocationsImage = (ImageView)findViewById(R.id.searchSwitchLocationsImage);
	    searchSwitchLocationsText = (TextView)findViewById(R.id.searchSwitchLocationsText);
	    
	    //filter bar
	    filterBar = (RelativeLayout)findViewById(R.id.filterBar);
	    filterBarPrice = (RelativeLayout)findViewById(R.id.filterBarPrice);
	    filterBarPriceImage = (ImageView)findViewById(R.id.filterBarPriceImage);
	    filterBarPriceText = (TextView)findViewById(R.id.filterBarPriceText);
	    filterBarCuisine = (RelativeLayout)findViewById(R.id.filterBarCuisine);
	    filterBarCuisineImage = (ImageView)findViewById(R.id.filterBarCuisineImage);
	    filterBarCuisineText1 = (TextView)findViewById(R.id.filterBarCuisineText1);
	    filterBarCuisineText2 = (TextView)findViewById(R.id.filterBarCuisineText2);
	    filterBarDateTime = (RelativeLayout)findViewById(R.id.filterBarDateTime);
	    filterBarDateTimeImage = (ImageView)findViewById(R.id.filterBarDateTimeImage);
	    filterBarDateTimeMonthText = (TextView)findViewById(R.id.filterBarDateTimeMonthText);
	    filterBarDateTimeDayText = (TextView)findViewById(R.id.filterBarDateTimeDayText);
	    filterBarDateTimeTimeText = (TextView)findViewById(R.id.filterBarDateTimeTimeText);
	    filterBarDateTimePersonsImage = (ImageView)findViewById(R.id.filterBarDateTimePersonsImage);
	    filterBarDateTimePersonsText = (TextView)findViewById(R.id.filterBarDateTimePersonsText);

	    //filter popup, price
	    filterPricePopup = (RelativeLayout)findViewById(R.id.filterPricePopup);
	    filterPrice1 = (RelativeLayout)findViewById(R.id.filterPrice1);
	    filterPrice1_tick = (ImageView)findViewById(R.id.filterPrice1_tick);
	    filterPrice1_description = (TextView)findViewById(R.id.filterPrice1_description);
	    filterPrice2 = (RelativeLayout)findViewById(R.id.filterPrice2);
	    filterPrice2_tick = (ImageView)findViewById(R.id.filterPrice2_tick);
	    filterPrice2_description = (TextView)findViewById(R.id.filterPrice2_description);
	    filterPrice3 = (RelativeLayout)findViewById(R.id.filterPrice3);
	    filterPrice3_tick = (ImageView)findViewById(R.id.filterPrice3_tick);
	    filterPrice3_description = (TextView)findViewById(R.id.filterPrice3_description);
	    filterPrice4 = (RelativeLayout)findViewById(R.id.filterPrice4);
	    filterPrice4_tick = (ImageView)findViewById(R.id.filterPrice4_tick);
	    filterPrice4_description = (TextView)findViewById(R.id.filterPrice4_description);
	    filterPrice_ApplyButton = (LinearLayout)findViewById(R.id.filterPrice_ApplyButton);
	    filterPrice_CloseButton = (LinearLayout)findViewById(R.id.filterPrice_CloseButton);
	    
	    //filter popup, cuisine
	    filterCuisine_RegionListView = (ListView)findViewById(R.id.filterCuisine_RegionListView);
	    filterCuisine_StyleListView = (ListView)findViewById(R.id.filterCuisine_StyleListView);
	    filterCuisine_SpecialListView = (ListView)findViewById(R.id.filterCuisine_SpecialListView);
	    filterCuisine_RegionButton = (LinearLayout)findViewById(R.id.filterCuisine_RegionButton);
	    filterCuisine_StyleButton = (LinearLayout)findViewById(R.id.filterCuisine_StyleButton);
	    filterCuisine_SpecialButton = (LinearLayout)findViewById(R.id.filterCuisine_SpecialButton);
	    filterCuisine_AllButton = (RelativeLayout)findViewById(R.id.filterCuisine_AllButton);
	    filterCuisine_NoneButton = (RelativeLayout)findViewById(R.id.filterCuisine_NoneButton);
	    filterCuisinePopup = (RelativeLayout)findViewById(R.id.filterCuisinePopup);
	    filterCuisine_ApplyButton = (LinearLayout)findViewById(R.id.filterCuisine_ApplyButton);
	    filterCuisine_CloseButton = (LinearLayout)findViewById(R.id.filterCuisine_CloseButton);
	    
	    //filter popup, date/time/persons
	    filterDateTimePopup = (RelativeLayout)findViewById(R.id.filterDateTimePopup);
	    filterDateTime_DateLayout = (RelativeLayout)findViewById(R.id.filterDateTime_DateLayout);
	    filterDateTime_TimeLayout = (RelativeLayout)findViewById(R.id.filterDateTime_TimeLayout);
	    filterDateTime_MonthText = (TextView)findViewById(R.id.filterDateTime_MonthText);
	    filterDateTime_DayText = (TextView)findViewById(R.id.filterDateTime_DayText);
	    filterDateTime_DateText = (TextView)findViewById(R.id.filterDateTime_DateText);
	    filterDateTime_TimeText = (TextView)findViewById(R.id.filterDateTime_TimeText);
	    filterDateTime_PersonsText = (TextView)findViewById(R.id.filterDateTime_PersonsText);
	    filterDateTime_PersonsMinus = (ImageView)findViewById(R.id.filterDateTime_PersonsMinus);
	    filterDateTime_PersonsPlus = (ImageView)findViewById(R.id.filterDateTime_PersonsPlus);
	    filterDateTime_ApplyButton = (LinearLayout)findViewById(R.id.filterDateTime_ApplyButton);
	    filterDateTime_ApplyButtonText = (TextView)findViewById(R.id.filterDateTime_ApplyButtonText);
	    filterDateTime_CloseButton = (LinearLayout)findViewById(R.id.filterDateTime_CloseButton);
	    filterDateTime = new Date();
	    
	    MathHelpers mh = new MathHelpers();
	    // The default booking time is now plus 120 minutes, passed through
	    // MathHelpers.roundDateTimeValue.
	    filterDateTime = mh.roundDateTimeValue(mh.addDateTimeMinutesInterval(filterDateTime, 120));
	    
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(filterDateTime);
	    
	    dateFormatter = new SimpleDateFormat("d MMMM yyyy (EEEE)");
	    dayFormatter = new SimpleDateFormat("d");
	    monthFormatter = new SimpleDateFormat("MMM");
	    timeFormatter = new SimpleDateFormat("HH:mm");
	    int spinner_index = 0;
	    reservableTimes = new String[24*2];
	    // Builds the slot labels and finds the slot equal to the default time; for example, 20:00
	    // gives slot 40. A time off the full and half hours leaves slot 0.
	    for (int i = 0; i < 24*2; i++) {
	    	reservableTimes[i] = "" + (i/2) + ":" + (i%2==1? "30" : "00");
	    	if (calendar.get(Calendar.HOUR_OF_DAY)==(i/2) && calendar.get(Calendar.MINUTE)==(i%2==1? 30 : 0))
	    		spinner_index = i;
	    }
	    spinner = (Spinner)findViewById(R.id.spinner);
	    ArrayAdapter<CharSequence> timesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, reservableTimes);
	    timesAdapter.setDropDownViewResource
	            (android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(timesAdapter);
	    // The listener ignores its first callback, so the setSelection below does not activate the
	    // date filter.
	    spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
	    spinner.setSelection(spinner_index);
	    // The bar and popup start out showing the default date; the bar's time and persons texts
	    // are filled only once the filter is active.
	    filterBarDateTimeMonthText.setText(monthFormatter.format(filterDateTime));
		filterBarDateTimeDayText.setText(dayFormatter.format(filterDateTime));
	    filterDateTime_MonthText.setText(monthFormatter.format(filterDateTime));
		filterDateTime_DayText.setText(dayFormatter.format(filterDateTime));
		filterDateTime_DateText.setText(dateFormatter.format(filterDateTime));
	    filterDateTime_TimeText.setText(timeFormatter.format(filterDateTime));
	    
	    // showDialog leads to onCreateDialog with DATE_DIALOG_ID.
	    filterDateTime_DateLayout.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 showDialog(DATE_DIALOG_ID);
	         }
	     });

	    filterDateTime_TimeLayout.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				// Opens the spinner's drop-down from the time row, so picking a slot goes through
				// MyOnItemSelectedListener.
				if (spinner != null) {
						spinner.performClick();
				}
	         }
	     });

	    filterDateTime_PersonsPlus.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	// The count stays between 1 and 50. A click at a limit changes nothing and leaves
	        	// the Apply button as it was, but the text is still rewritten.
	        	if (filterNumberOfPersonsTmp<50) {
					filterNumberOfPersonsTmp++;
					filterDateTimeActiveTmp = true;
					filterDateTime_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
					filterDateTime_ApplyButtonText.setText(getString(R.string.Filter_Button_Apply));
	        	}
	        	filterDateTime_PersonsText.setText(""+filterNumberOfPersonsTmp);
	         }
	     });

	    filterDateTime_PersonsMinus.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 // Lower limit of one person; the same rules apply as for the plus button.
	        	 if (filterNumberOfPersonsTmp>1) {
					filterNumberOfPersonsTmp--;
					filterDateTimeActiveTmp = true;
					filterDateTime_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
					filterDateTime_ApplyButtonText.setText(getString(R.string.Filter_Button_Apply));
	        	 }
				filterDateTime_PersonsText.setText(""+filterNumberOfPersonsTmp);
	         }
	     });

	    // Focus is parked on topBar so the search field does not take it, since focus there shows
	    // the search switch and hides the filter controls.
	    topBar.setFocusableInTouchMode(true);
	    topBar.requestFocus();
	    
	    //don't display the country flag button until we know what country will be loaded and have defaulted to for first time app users
		if (appState.countrySelection==null)
			flagButton.setVisibility(View.GONE);
		else {
			// onCreate has already defaulted countrySelection, so the flag shows here. Flags are
			// looked up by name; for example, code "CH" gives the drawable flag_ch.
			flagButton.setImageResource(getDrawableResource(getApplicationContext(), "flag_" + appState.countrySelection.toLowerCase()));
			flagButton.setVisibility(View.VISIBLE);
		}
		
		mapListButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 // Toggles between list and map. The list either fades out and is hidden when the
	        	 // animation ends, or is shown and faded in; the button icon then shows the other
	        	 // mode, and the user menu closes.
	        	 if (listView.getVisibility()==View.VISIBLE) {
	        		 Animation fadeOutAnimation = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadeout);
	        		 fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
	        			    @Override
	        			    public void onAnimationStart(Animation animation) {
	        			    }

	        			    @Override
	        			    public void onAnimationRepeat(Animation animation) {
	        			    }

	        			    @Override
	        			    public void onAnimationEnd(Animation animation) {
	    		        		listView.setVisibility(View.INVISIBLE);
	    				        searchSwitch.setBackgroundColor(Color.parseColor("#d6ffffff")); //allow peaking through the search switch if it's visible
	    		        		listViewOffset.setVisibility(View.GONE);
	        			    }
	        			});
	        		 listView.startAnimation(fadeOutAnimation);
	        		 listViewOffset.startAnimation(fadeOutAnimation);
		        	 mapListButton.setImageResource(R.drawable.buttonlist);
	        		 userMenu.setVisibility(View.INVISIBLE);
	        		 userButton.setVisibility(View.VISIBLE);
	        	 }
	        	 else {
	        		 listView.setVisibility(View.VISIBLE);
	        		 searchSwitch.setBackgroundColor(Color.parseColor("#d6dddddd")); //fill the background if the search switch becomes visible
	        		 listView.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
	        		 // The list offset is shown only while the filter bar is visible.
	        		 if (filterBar.getVisibility()==View.VISIBLE) { //don't display the listViewOffset when filter bar is not displayed
	        			 listViewOffset.setVisibility(View.VISIBLE);
	        			 listViewOffset.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
	        		 }
	        		 else
	        			 listViewOffset.setVisibility(View.GONE);
	        		 mapListButton.setImageResource(R.drawable.buttonmap);
	        		 userMenu.setVisibility(View.INVISIBLE);
	        		 userButton.setVisibility(View.VISIBLE);
	        	 }
	         }
	     });

		// Recentres on the user's position and reloads nearby restaurants. It also closes every
		// popup and menu and clears the search.
		nearMeButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				// Resetting the counter makes the next load ask for Sort DISTANCE and auto-zoom to
				// the results.
				mapMovedCounter = 0;
	        	userMenu.setVisibility(View.INVISIBLE);
	        	userButton.setVisibility(View.VISIBLE);
	    		countryPicker.setVisibility(View.INVISIBLE);
				filterPricePopup.setVisibility(View.INVISIBLE);
				filterCuisinePopup.setVisibility(View.INVISIBLE);
				filterDateTimePopup.setVisibility(View.INVISIBLE);
				// Clearing both names also lets a later search with the same text be sent again.
				searchName = "";
				searchNameBack = "";
				searchField.setText(searchName);
				hideKeyboard(searchField);
				topBar.requestFocus();
	        	loadRestaurantsNearMe();
	         }
	     });

		flagButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	userMenu.setVisibility(View.INVISIBLE);
	        	userButton.setVisibility(View.VISIBLE);
				filterPricePopup.setVisibility(View.INVISIBLE);
				filterCuisinePopup.setVisibility(View.INVISIBLE);
				filterDateTimePopup.setVisibility(View.INVISIBLE);
				hideKeyboard(searchField);
				topBar.requestFocus();
				// The picker opens only once the countries have loaded.
				countryButtonPressed();
	         }
	     });
	    
		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userMenu.setVisibility(View.INVISIBLE);
				userButton.setVisibility(View.VISIBLE);
				hideKeyboard(searchField);
				topBar.requestFocus();
				// The filter button hides while its bar is shown; the back key and losing search
				// focus bring it back.
				filterButton.setVisibility(View.INVISIBLE);
				filterBar.setVisibility(View.VISIBLE);
				filterBar.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
				if (listView.getVisibility()==View.VISIBLE)
					listViewOffset.setVisibility(View.VISIBLE);
			}
		});

		//price filter listeners
		filterBarPrice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userMenu.setVisibility(View.INVISIBLE);
				userButton.setVisibility(View.VISIBLE);
				hideKeyboard(searchField);
				topBar.requestFocus();
				filterCuisinePopup.setVisibility(View.INVISIBLE);
				filterDateTimePopup.setVisibility(View.INVISIBLE);
				// A second click on the price button closes its popup. The other two popups always
				// close first, so at most one is open.
				if (filterPricePopup.getVisibility()==View.VISIBLE) {
					filterPricePopup.setVisibility(View.INVISIBLE);
				}
				else {
					// The popup edits a copy: Close discards it, and Apply copies it back.
					if (filterPrice!=null)
						for (int i = 1; i < 5; i++)
							filterPriceTmp[i] = filterPrice[i];
					filterPrice1_tick.setVisibility(filterPriceTmp[1]? View.VISIBLE : View.INVISIBLE);
					filterPrice2_tick.setVisibility(filterPriceTmp[2]? View.VISIBLE : View.INVISIBLE);
					filterPrice3_tick.setVisibility(filterPriceTmp[3]? View.VISIBLE : View.INVISIBLE);
					filterPrice4_tick.setVisibility(filterPriceTmp[4]? View.VISIBLE : View.INVISIBLE);
					// countryIndex is -1 until the country list has loaded and contains the stored or
					// carrier country; the ranges are then left unlabelled.
					if (appState.countryIndex != -1) {
						Country country = appState.countryList[appState.countryIndex];
						// Each row shows the country's label for its range from the CostRanges
						// code group.
						filterPrice1_description.setText(country.CostRanges.getValueForKey("COST_1", "COST_RANGES"));
						filterPrice2_description.setText(country.CostRanges.getValueForKey("COST_2", "COST_RANGES"));
						filterPrice3_description.setText(country.CostRanges.getValueForKey("COST_3", "COST_RANGES"));
						filterPrice4_description.setText(country.CostRanges.getValueForKey("COST_4", "COST_RANGES"));
					}
					// Apply starts grey and turns green at the first toggle, showing there is
					// something to apply.
					filterPrice_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
					filterPricePopup.setVisibility(View.VISIBLE);
					filterPricePopup.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
				}
			}
		});
		
		//cuisine filters listeners
		filterBarCuisine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userMenu.setVisibility(View.INVISIBLE);
				userButton.setVisibility(View.VISIBLE);
				hideKeyboard(searchField);
				topBar.requestFocus();
				filterPricePopup.setVisibility(View.INVISIBLE);
				filterDateTimePopup.setVisibility(View.INVISIBLE);
				if (filterCuisinePopup.getVisibility()==View.VISIBLE)
					filterCuisinePopup.setVisibility(View.INVISIBLE);
				else {
					// Unlike the price popup, the cuisine lists are not reset when this opens, so
					// selections left by Close are still shown.
					filterCuisine_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
					filterCuisinePopup.setVisibility(View.VISIBLE);
					filterCuisinePopup.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
				}
			}
		});
		
		//datetime filters listeners
		filterBarDateTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userMenu.setVisibility(View.INVISIBLE);
				userButton.setVisibility(View.VISIBLE);
				hideKeyboard(searchField);
				topBar.requestFocus();
				filterPricePopup.setVisibility(View.INVISIBLE);
				filterCuisinePopup.setVisibility(View.INVISIBLE);
				if (filterDateTimePopup.getVisibility()==View.VISIBLE)
					filterDateTimePopup.setVisibility(View.INVISIBLE);
				else {
					// Opening copies the applied values into the Tmp fields.
					filterNumberOfPersonsTmp = filterNumberOfPersons;
					// A separate Date, so popup edits do not reach filterDateTime before Apply.
					filterDateTimeTmp = new Date(filterDateTime.getTime());
					// Tmp active starts as the opposite of the applied flag, so Apply with no
					// change toggles the filter. An active filter shows a red Clear button that
					// turns it off, and an inactive one a green Apply that turns it on. Any date,
					// time or persons change sets it back to true.
					filterDateTimeActiveTmp = !filterDateTimeActive;
						
					if (filterDateTimeActive) {
						filterDateTime_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_red);
						filterDateTime_ApplyButtonText.setText(getString(R.string.Filter_Button_Clear));
					}
					else {
						filterDateTime_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
						filterDateTime_ApplyButtonText.setText(getString(R.string.Filter_Button_Apply));
					}

					filterDateTimePopup.setVisibility(View.VISIBLE);
					filterDateTimePopup.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
				}
			}
		});
		
		//popup filter price
		filterPrice1.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 // Each row flips its own range in the copy and shows or hides its tick.
	        	 filterPriceTmp[1] = !filterPriceTmp[1];
	        	 filterPrice1_tick.setVisibility(filterPriceTmp[1]? View.VISIBLE : View.INVISIBLE);
	        	 filterPrice_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	         }
		});

		//popup filter price
		filterPrice2.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 filterPriceTmp[2] = !filterPriceTmp[2];
	        	 filterPrice2_tick.setVisibility(filterPriceTmp[2]? View.VISIBLE : View.INVISIBLE);
	        	 filterPrice_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	         }
		});

		//popup filter price
		filterPrice3.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 filterPriceTmp[3] = !filterPriceTmp[3];
	        	 filterPrice3_tick.setVisibility(filterPriceTmp[3]? View.VISIBLE : View.INVISIBLE);
	        	 filterPrice_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	         }
		});

		//popup filter price
		filterPrice4.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 filterPriceTmp[4] = !filterPriceTmp[4];
	        	 filterPrice4_tick.setVisibility(filterPriceTmp[4]? View.VISIBLE : View.INVISIBLE);
	        	 filterPrice_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	         }
		});

		//popup filter price
		filterPrice_ApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if no price range is selected, select all of them
				int numYes = 0;
				numYes = numYes + (filterPriceTmp[1]? 1 : 0);
				numYes = numYes + (filterPriceTmp[2]? 1 : 0);
				numYes = numYes + (filterPriceTmp[3]? 1 : 0);
				numYes = numYes + (filterPriceTmp[4]? 1 : 0);
				// Example: unticking all four gives numYes 0, so all four become true again, which
				// is the same as no price filter.
				if (numYes==0) {
					filterPriceTmp[1] = true;
					filterPriceTmp[2] = true;
					filterPriceTmp[3] = true;
					filterPriceTmp[4] = true;
				}
				if (filterPrice!=null)
					for (int i = 1; i < 5; i++)
						filterPrice[i] = filterPriceTmp[i];
				// The bar text is refreshed before the new search is sent.
				displayFilterBarStatus();
				filterPricePopup.setVisibility(View.INVISIBLE);
				// applyFilter reuses the current postData, so the area or name of the last search
				// is kept.
				applyFilter();
			}
		});

		//popup filter cuisine region
		filterCuisine_RegionButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				// filterCuisinesType tells the All and None buttons which list to act on.
				filterCuisinesType = 0;
				filterCuisine_RegionListView.setVisibility(View.VISIBLE);
				filterCuisine_StyleListView.setVisibility(View.GONE);
				filterCuisine_SpecialListView.setVisibility(View.GONE);
				filterCuisine_RegionButton.setBackgroundResource(R.drawable.roundcorners_button_blue);
				filterCuisine_StyleButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
				filterCuisine_SpecialButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
	         }
		});

		//popup filter cuisine style
		filterCuisine_StyleButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	filterCuisinesType = 1;
				filterCuisine_RegionListView.setVisibility(View.GONE);
				filterCuisine_StyleListView.setVisibility(View.VISIBLE);
				filterCuisine_SpecialListView.setVisibility(View.GONE);
				filterCuisine_RegionButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
				filterCuisine_StyleButton.setBackgroundResource(R.drawable.roundcorners_button_blue);
				filterCuisine_SpecialButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
	         }
		});

		//popup filter cuisine special
		filterCuisine_SpecialButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				filterCuisinesType = 2;
				filterCuisine_RegionListView.setVisibility(View.GONE);
				filterCuisine_StyleListView.setVisibility(View.GONE);
				filterCuisine_SpecialListView.setVisibility(View.VISIBLE);
				filterCuisine_RegionButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
				filterCuisine_StyleButton.setBackgroundResource(R.drawable.roundcorners_button_grey);
				filterCuisine_SpecialButton.setBackgroundResource(R.drawable.roundcorners_button_blue);
	         }
		});

		//popup filter cuisine all
		filterCuisine_AllButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				// Selects every entry of the visible category only.
				if (filterCuisinesType==0)
					adapterRegion.selectAll();
				if (filterCuisinesType==1)
					adapterStyle.selectAll();
				if (filterCuisinesType==2)
					adapterSpecial.selectAll();
				filterCuisine_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	         }
		});

		//popup filter cuisine none
		filterCuisine_NoneButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	if (filterCuisinesType==0)
	        		adapterRegion.selectNone();
	        	if (filterCuisinesType==1)
	        		adapterStyle.selectNone();
	        	if (filterCuisinesType==2)
	        		adapterSpecial.selectNone();
				filterCuisine_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	         }
		});

		//popup filter price close button
		filterPrice_CloseButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				filterPricePopup.setVisibility(View.INVISIBLE);
	         }
		});

		//popup filter cuisine apply button
		filterCuisine_ApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// select all cuisines of the first category that has nothing selected
				if (adapterRegion.selectedCuisines.size()==0) {
					// Only the first empty category, checked in the order region, style, special,
					// is refilled. For example, regions with two codes and no styles fills the
					// styles and leaves an empty special list as it is.
					adapterRegion.selectedCuisines = new HashMap<String, String>();
					Iterator<?> iterator = adapterRegion.sortedCuisines.keySet().iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						// selectedCuisines maps each sortedCuisines value back to its key, so its
						// keys are the values of sortedCuisines.
						adapterRegion.selectedCuisines.put(adapterRegion.sortedCuisines.get(key), (String)key);
					}
					adapterRegion.notifyDataSetChanged();
				}
				else
					if (adapterStyle.selectedCuisines.size()==0) {
						adapterStyle.selectedCuisines = new HashMap<String, String>();
						Iterator<?> iterator = adapterStyle.sortedCuisines.keySet().iterator();
						while (iterator.hasNext()) {
							Object key = iterator.next();
							adapterStyle.selectedCuisines.put(adapterStyle.sortedCuisines.get(key), (String)key);
						}
						adapterStyle.notifyDataSetChanged();
					}
					else
						if (adapterSpecial.selectedCuisines.size()==0) {
							adapterSpecial.selectedCuisines = new HashMap<String, String>();
							Iterator<?> iterator = adapterSpecial.sortedCuisines.keySet().iterator();
							while (iterator.hasNext()) {
								Object key = iterator.next();
								adapterSpecial.selectedCuisines.put(adapterSpecial.sortedCuisines.get(key), (String)key);
							}
							adapterSpecial.notifyDataSetChanged();
						}

				// The selected keys of each category are copied into the matching filter array.
				Set<String> keys = adapterRegion.selectedCuisines.keySet();
				filterCuisineRegion = new String[keys.size()];
				for (int i = 0; i < keys.size(); i++) {
					filterCuisineRegion[i] = (String)keys.toArray()[i];
				}
				keys = adapterStyle.selectedCuisines.keySet();
				filterCuisineStyle = new String[keys.size()];
				for (int i = 0; i < keys.size(); i++) {
					filterCuisineStyle[i] = (String)keys.toArray()[i];
				}
				keys = adapterSpecial.selectedCuisines.keySet();
				filterCuisineSpecial = new String[keys.size()];
				for (int i = 0; i < keys.size(); i++) {
					filterCuisineSpecial[i] = (String)keys.toArray()[i];
				}

				displayFilterBarStatus();
				filterCuisinePopup.setVisibility(View.INVISIBLE);
				applyFilter();
			}
		});

		//popup filter cuisine close button
		filterCuisine_CloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterCuisinePopup.setVisibility(View.INVISIBLE);
			}
		});

		//popup filter date,time,persons apply button
		filterDateTime_ApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the Tmp values, including the active flag that decides whether BookTime
				// and BookCount are sent.
				filterNumberOfPersons = filterNumberOfPersonsTmp;
				filterDateTime = filterDateTimeTmp;
				filterDateTimeActive = filterDateTimeActiveTmp;
	
				displayFilterBarStatus();
				filterDateTimePopup.setVisibility(View.INVISIBLE);
				applyFilter();
			}
		});

		//popup filter date,time,persons close button
		filterDateTime_CloseButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				filterDateTimePopup.setVisibility(View.INVISIBLE);
			}
		});

		//app main menu
		userButton.setOnClickListener(new View.OnClickListener() {
	         // The user button hides while its menu is open and returns when any menu entry or
	         // other button closes the menu.
	         public void onClick(View v) {
				userMenu.setVisibility(View.VISIBLE);
				userMenu.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
	        	userButton.setVisibility(View.INVISIBLE);
	         }
	     });
		
		//app main menu
		userMenu_myProfile.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	userMenu.setVisibility(View.INVISIBLE);
	        	userButton.setVisibility(View.VISIBLE);
				// Sign-in state is read again from the preferences on each click, so a sign-in
				// made since onCreate counts.
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				String loginEmail = settings.getString("loginEmail", null);
				String loginPassword = settings.getString("loginPassword", null);
				if (loginEmail!=null && loginPassword!=null) {
					Intent intent = new Intent(HomeActivity.this, MyProfileActivity.class);
					// Started for a result, so onActivityResult redraws the map on return.
					startActivityForResult(intent, 0);
				}
				else
					signIn();
	         }
	     });

		//app main menu
		userMenu_myFavorites.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
		        	userMenu.setVisibility(View.INVISIBLE);
					userButton.setVisibility(View.VISIBLE);
		        	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
					String loginEmail = settings.getString("loginEmail", null);
					String loginPassword = settings.getString("loginPassword", null);
					if (loginEmail!=null && loginPassword!=null) {
						Intent intent = new Intent(HomeActivity.this, MyFavouritesActivity.class);
						startActivityForResult(intent, 0);
					}
					else
						signIn();
	         }
	     });

		//app main menu
		userMenu_myReservations.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
		        	userMenu.setVisibility(View.INVISIBLE);
					userButton.setVisibility(View.VISIBLE);
					SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
					String loginEmail = settings.getString("loginEmail", null);
					String loginPassword = settings.getString("loginPassword", null);
					if (loginEmail!=null && loginPassword!=null) {
						Intent intent = new Intent(HomeActivity.this, MyReservationsActivity.class);
						startActivityForResult(intent, 0);
					}
					else
						signIn();
	         }
	     });

		//app main menu
		userMenu_myReviews.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	userMenu.setVisibility(View.INVISIBLE);
	        	userButton.setVisibility(View.VISIBLE);
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				String loginEmail = settings.getString("loginEmail", null);
				String loginPassword = settings.getString("loginPassword", null);
				if (loginEmail!=null && loginPassword!=null) {
					Intent intent = new Intent(HomeActivity.this, MyReviewsActivity.class);
					startActivityForResult(intent, 0);
				}
				else
					signIn();
			}
		});

		//app main menu
		userMenu_Promotions.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	userMenu.setVisibility(View.INVISIBLE);
	        	userButton.setVisibility(View.VISIBLE);
				// Promotions need no sign-in and use plain startActivity, so onActivityResult does
				// not run on return.
				Intent intent = new Intent(HomeActivity.this, PromotionLocationsActivity.class);
				startActivity(intent);
	         }
	     });
		
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Focusing the search field swaps the filter controls for the
		        // restaurants/locations switch and closes every popup and menu; losing focus
		        // brings the filter button back.
		        if (hasFocus) {
		        	searchSwitch.setVisibility(View.VISIBLE); // show the switch between searching for restaurants or locations
		        	if (listView.getVisibility()==View.VISIBLE)
		        		listViewOffset.setVisibility(View.VISIBLE);
		        	userMenu.setVisibility(View.INVISIBLE);
		        	userButton.setVisibility(View.VISIBLE);
		        	filterButton.setVisibility(View.INVISIBLE);
		        	filterBar.setVisibility(View.INVISIBLE);
		    		countryPicker.setVisibility(View.INVISIBLE);
					filterPricePopup.setVisibility(View.INVISIBLE);
					filterCuisinePopup.setVisibility(View.INVISIBLE);
					filterDateTimePopup.setVisibility(View.INVISIBLE);
		        }
		        else {
		        	searchSwitch.setVisibility(View.INVISIBLE);
		        	if (filterBar.getVisibility()==View.INVISIBLE)
		        		listViewOffset.setVisibility(View.GONE);
					filterButton.setVisibility(View.VISIBLE);
		        }
		    }
		});
		
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// While a location is picked, the field shows its name, so edits are not copied
				// into searchName.
				if (selectedCity==null) {
					searchName = searchField.getText().toString();
					if (searchName.equalsIgnoreCase("")) 
						searchX.setVisibility(View.INVISIBLE);
					else
						searchX.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchField.setOnKeyListener(new View.OnKeyListener()
	    {
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	        {
	            // Acts only on Enter events that are not key-ups. Returning false lets the field
	            // handle the key as well.
	            if ((event.getAction() != KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	            {
	            	Log.i("SEARCHING", searchName);
	            	// searchRestaurantsOn, set by the switch, decides which search Enter runs.
	            	if (searchRestaurantsOn)
	            		loadRestaurantsByName();
	            	else
	            		loadLocationsByName();
	            }
	            return false;
	        }
	    });
	
		searchX.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing searchNameBack as well lets the next query be sent even if it repeats
				// the earlier one.
				searchName = "";
				searchNameBack = "";
				searchField.setText(searchName);
			}
		});

		//back button on search switch (restaurants / locations) when it comes to a selected location
		searchBack.setOnClickListener(new View.OnClickListener() {
			// Same return path as the back key while a location is picked.
			public void onClick(View v) {
				searchBackAction();
			}
		});

		// The two switch halves select the search mode and run the current query at once.
		searchSwitchRestaurants.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	searchRestaurants(true);
	         }
		});

		searchSwitchLocations.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
		        	searchRestaurants(false);
		         }
			});
	}
	
    /**
     * Opens sign-in for a result; on return, onActivityResult only redraws the map.
     */
    public void signIn() {
		Intent intent = new Intent(HomeActivity.this, SignInActivity.class);
		startActivityForResult(intent, 0);
    }
    
    /**
     * Hides the soft keyboard opened for the given field.
     */
    private void hideKeyboard(EditText editText)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Sets the search mode, recolours both halves of the switch and runs the search for the
     * current text.
     */
    private void searchRestaurants(boolean searchRestOn) {
    	searchRestaurantsOn = searchRestOn;
    	if (searchRestaurantsOn) { //we are searching by restaurants
     		searchSwitchRestaurantsText.setTextColor(Color.parseColor("#FF1A4C"));
     		searchSwitchLocationsText.setTextColor(Color.parseColor("#B1B1B1"));
     		searchSwitchRestaurantsImage.setImageResource(R.drawable.searchswitch_restaurantpin);
     		searchSwitchLocationsImage.setImageResource(R.drawable.searchswitch_locationpin_grey);
     		// Unless the field holds exactly this marker, the repeat check in the load method
     		// passes, so the same text is resent in the new mode; for example, typing "pizza" and
     		// then switching still sends "pizza".
     		searchNameBack = "***";
    		loadRestaurantsByName();
    	}
    	else { //we are searching by locations
     		searchSwitchRestaurantsText.setTextColor(Color.parseColor("#B1B1B1"));
     		searchSwitchLocationsText.setTextColor(Color.parseColor("#FF9501"));
     		searchSwitchRestaurantsImage.setImageResource(R.drawable.searchswitch_restaurantpin_grey);
     		searchSwitchLocationsImage.setImageResource(R.drawable.searchswitch_locationpin);
     		searchNameBack = "***";
     		loadLocationsByName();
    	}		
    }
    
	/**
	 * Shows a new loader and keeps it in dialog, so later cancels reach this one.
	 */
	public void showLoader() {
		dialog = ProgressDialog.show(HomeActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
	}
	
	public void clearFilter() {
	}
	
	/**
	 * Filter changes rerun the search with the loader shown.
	 */
	public void applyFilter() {
		loadRestaurants();
	}

	public void loadRestaurants() {
		loadRestaurantsWithLoader(true);
	}	

	/**
	 * Writes the applied filters into postData, sends it through
	 * DataServices.searchRestaurantsBasic and shows the loader if asked.
	 */
	public void loadRestaurantsWithLoader(boolean showLoader) {
		//search restaurants by map, cuisines and date/time filters
		if (postData==null)
			postData = new HashMap<String, Object>();
		
		//clear previous filter values
		postData.remove("CostRanges");
		// Only filter keys are removed. Area keys such as LatitudeFrom, LocationIDs or
		// RestaurantName, and an earlier Sort, stay in postData.
		postData.remove("Cuisines");
		postData.remove("BookTime");
		postData.remove("BookCount");

		int itemcounter = 0;
		for (int i = 1; i < 5; i++)
			if (filterPrice[i])
				itemcounter++;
		// CostRanges is sent only when fewer than four ranges are ticked; for example, ranges 1
		// and 3 give ["COST_1", "COST_3"], while all four send nothing.
		if (itemcounter < 4) {
			String[] costRangeArray = new String[itemcounter];
			int arrayindex = 0;
			for (int i = 1; i < 5; i++)
				if (filterPrice[i]) {
					costRangeArray[arrayindex] = "COST_" + i;
					arrayindex++;
				}
			postData.put("CostRanges", costRangeArray);
		}
		
		boolean cuisinesFilterOn = false;

		Set<String> keysRegion = adapterRegion.selectedCuisines.keySet();
		int itemcounterRegion = 0;
		// A category counts only when some but not all of its entries are selected, since none or
		// all means no restriction. For example, 3 of 10 regions adds 3 codes, and all 8 styles
		// add none.
		if (keysRegion.size() > 0 && keysRegion.size()<adapterRegion.sortedCuisines.size())
			itemcounterRegion = keysRegion.size();

		Set<String> keysStyle = adapterStyle.selectedCuisines.keySet();
		int itemcounterStyle = 0;
		if (keysStyle.size() > 0 && keysStyle.size()<adapterStyle.sortedCuisines.size())
			itemcounterStyle = keysStyle.size();

		Set<String> keysSpecial = adapterSpecial.selectedCuisines.keySet();
		int itemcounterSpecial = 0;
		if (keysSpecial.size() > 0 && keysSpecial.size()<adapterSpecial.sortedCuisines.size())
			itemcounterSpecial = keysSpecial.size();

		// The array holds only the counted categories, filled in region, style, special order.
		String[] cuisinesArray = new String[itemcounterRegion + itemcounterStyle + itemcounterSpecial];
		int arrayindex = 0;
		if (itemcounterRegion>0) {
			cuisinesFilterOn = true;
			for (int i = 0; i < keysRegion.size(); i++) {
				cuisinesArray[arrayindex] = ""+keysRegion.toArray()[i];
				arrayindex++;
			}
		}
		if (itemcounterStyle>0) {
			cuisinesFilterOn = true;
			for (int i = 0; i < keysStyle.size(); i++) {
				cuisinesArray[arrayindex] = ""+keysStyle.toArray()[i];
				arrayindex++;
			}
		}
		if (itemcounterSpecial>0) {
			cuisinesFilterOn = true;
			for (int i = 0; i < keysSpecial.size(); i++) {
				cuisinesArray[arrayindex] = ""+keysSpecial.toArray()[i];
				arrayindex++;
			}
		}
		if (cuisinesFilterOn) 
			postData.put("Cuisines", cuisinesArray);

		if (filterDateTimeActive) {
			// Seconds are fixed at 00; for example, 19:30 on a date gives that date followed by
			// T19:30:00.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00");
			postData.put("BookTime", formatter.format(filterDateTime));
			postData.put("BookCount", ""+filterNumberOfPersons);
		}
		
		// In near-me mode, only the first search after mapMovedCounter was reset asks for Sort
		// DISTANCE. The increment also limits auto-zoom in searchRestaurantsCompleted to while the
		// counter is at most 1.
		if (nearme) {
			if (mapMovedCounter == 0)
				postData.put("Sort", "DISTANCE");
			mapMovedCounter++;
		}

		postData.put("PageSize", PAGING);

		DataServices dataService = new DataServices();
		dataService.searchRestaurantsBasic(postData, this);
		// The loader is shown after the request starts; the completion and failure callbacks
		// cancel it through dialog.
		if (showLoader)
			dialog = ProgressDialog.show(HomeActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
		completedCalls = 0;
	}
	
	/**
	 * Centres the map on appState.myLocation and zooms it. The restaurant load then comes from
	 * mapMoved.
	 */
	public void loadRestaurantsNearMe() {
		nearme = true;

		// GeoPoint takes microdegrees, so degrees are multiplied by 1E6; for example, 47.5 becomes
		// 47500000.
		GeoPoint middlepoint = new GeoPoint((int) (appState.myLocation.getLatitude() * 1E6), (int) (appState.myLocation.getLongitude() * 1E6));
		MapController mc = mapView.getController();
		mapView.getController().setCenter(middlepoint);

		// zoomToSpan also takes microdegrees: 45000 asks for 0.045 degrees of latitude and
		// longitude.
		mc.zoomToSpan(45000, 45000);

		// Loading happens in mapMoved, as for a move of the user: through these listeners once the
		// map reports the zoom change, or at once when the zoom level stays, as then no event comes.
		userMapAction = true;
		if (mapView.getZoomLevel() == mapView.currentZoomLevel)
			mapMoved();
		mapView.addZoomChangeListener(new ZoomChangeListener() {
			@Override
			public void onZoom(int old, int current) {
				mapMoved();
			}
		});
		mapView.addPanChangeListener(new PanChangeListener() {
			@Override
			public void onPan(GeoPoint old, GeoPoint current) {
				mapMoved();
			}
		});
	}

	/**
	 * Runs for pans and zooms and decides whether the move reloads. When zoomed out it loads
	 * locations in the visible area; when zoomed in it loads restaurants inside the visible
	 * bounds.
	 */
	public void mapMoved() {
    	userMenu.setVisibility(View.INVISIBLE);
    	userButton.setVisibility(View.VISIBLE);

		// A program-driven zoom change sets userMapAction to false. Its map event is swallowed
		// here and the flag is rearmed, so only later moves count as user actions.
		if (userMapAction == false) //it is a map action not triggered by the user, but by the program
			userMapAction = true;
		else {
			if (nearme) { //only reload when we are viewing restaurants nearby
				//do not reload when the action was focussed on a specific restaurant
				if (mapView.lastActionAnimated)
					mapView.lastActionAnimated = false;
				else {
					// No new request while one is running; the completion and failure callbacks
					// clear the flag.
					if (loadingMapRestaurants == false) {
						//if the map is zoomed out, download the locations in the region
						//if the map is zoomed in, download the restaurants in the region
						loadedRegion = mapView.getBounds();
						// Height of the visible area in degrees of latitude; for example, a 0.3
						// degree view loads locations and a 0.05 degree view loads restaurants.
						if (loadedRegion[1][0] - loadedRegion[0][0] > 0.1) {
							//zoomed out, download the locations in the region
							dialog = ProgressDialog.show(HomeActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
							loadingMapRestaurants = true;
			    			DataServices dataService = new DataServices();
			    			dataService.getLocationsForRegion(loadedRegion, this);
			    		}
			    		else { 
			    			//zoomed in, download the restaurants in the region
			    			postData = new HashMap<String, Object>();
							// The fresh postData drops any name, location or Sort key, so the
							// search covers only these bounds plus the filters.
							loadingMapRestaurants = true;
							postData.put("LatitudeFrom", loadedRegion[0][0]);
							postData.put("LatitudeTo", loadedRegion[1][0]);
							postData.put("LongitudeFrom", loadedRegion[0][1]);
							postData.put("LongitudeTo", loadedRegion[1][1]);
							loadRestaurants();
			    		}
					}
				}
			}
		} 	
	}

	public void loadRestaurantsByName() {
		// Needs at least three characters and a text that differs, ignoring case, from the last
		// query sent. For example, "pi", or "Pizza" right after "pizza", sends nothing.
		if (searchName!=null && searchName.length()>=3 && !searchName.equalsIgnoreCase(searchNameBack)) {
    		postData = new HashMap<String, Object>();
			searchNameBack = searchName;
			// Leaving near-me mode stops map moves from reloading.
			nearme = false;
			// Apostrophes are removed from the name before it is sent.
			postData.put("RestaurantName", searchName.replace("'", ""));		
			// Name searches are limited to the chosen country.
			postData.put("Country", appState.countrySelection);
			
			loadRestaurantsWithLoader(true);
    	}
	}

	public void loadLocationsByName() {
		// Same length and repeat checks as loadRestaurantsByName.
		if (searchName!=null && searchName.length()>=3 && !searchName.equalsIgnoreCase(searchNameBack)) {
			searchNameBack = searchName;
			nearme = false;
		    DataServices dataService = new DataServices();
		    dataService.searchLocationsByName(searchName, "Home", this);
			dialog = ProgressDialog.show(HomeActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
	    }
	}

	//SEARCH RESTAURANTS BY MAP, CUISINES, COST RANGES, TIME SLOTS ETC
	public void searchRestaurantsByCriteriaCompleted(String responseString) {
		// Both restaurant result callbacks share one handler.
		searchRestaurantsCompleted(responseString);
	}

	/**
	 * Failure only closes the loader and allows map reloads again; the old results stay shown.
	 */
	public void searchRestaurantsByCriteriaFailed() {
		dialog.cancel();
		loadingMapRestaurants = false;		
	}

	//SEARCH RESTAURANTS BY NAME
	public void searchRestaurantsBasicCompleted(String responseString) {
		searchRestaurantsCompleted(responseString);
	}

	/**
	 * Same handling as the criteria failure.
	 */
	public void searchRestaurantsBasicFailed() {
		dialog.cancel();
		loadingMapRestaurants =  false;		
	}

	/**
	 * Turns one response page into restaurantList, list rows and map markers, then may centre and
	 * zoom the map on the results.
	 */
	public void searchRestaurantsCompleted(String responseString) {
		dialog.cancel();
		loadingMapRestaurants = false;
		placemarks = 0;
		// A null response ends the activity.
		if (responseString==null)
			finish();
		else
			try {
				JSONObject jObject = new JSONObject(responseString);
				JSONArray restaurantsArray = jObject.getJSONArray("Results");

				//on the first page reset the result counters, the overlays and the bounds
				boolean FirstCall = false;
				// placemarks was set to 0 just above, so this runs for every response: counters,
				// overlays and bounds start fresh.
				if (placemarks == 0) {
					FirstCall = true;
					FilteredResultsCount = jObject.getInt("FilteredResultsCount");
					LoadedResultsCount = restaurantsArray.length();
					mapOverlays = mapView.getOverlays();
					mapOverlays.clear();

					// The bounds start inverted, so the first restaurant's coordinates replace
					// them through min and max.
					latitude_min = 90;
					latitude_max = -90;
					longitude_min = 180;
					longitude_max = -180;
				}

				drawable = getResources().getDrawable(R.drawable.pinpoint);
				// Sized to the total match count, for example 120, while a page holds at most
				// PAGING (50) entries, so the rest stays null.
				restaurantList = new Restaurant[FilteredResultsCount];

				for (int i = 0; i < restaurantsArray.length(); i++) {
					JSONObject jRestaurant = restaurantsArray.getJSONObject(i);
					Restaurant restaurant = new Restaurant(); 
					restaurant.loadRestaurantListDetails(jRestaurant, this);
					restaurantList[placemarks] = restaurant;
					placemarks = placemarks + 1;
				}

				// Only near-me results are reordered, by distance to appState.myLocation.
				if (nearme && restaurantList!=null && restaurantList.length>0)
					sortRestaurantListByDistance();

				itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
				itemizedOverlay.setBalloonBottomOffset(56);

				//add a map marker for each restaurant and build its cuisine description
				for (int i = 0; i < restaurantList.length; i++) {
					Restaurant restaurant = restaurantList[i];
					// The first null slot marks the end of the loaded page.
					if (restaurant==null)
						break;
					
					latitude_min = Math.min(latitude_min, restaurant.Latitude);
					latitude_max = Math.max(latitude_max, restaurant.Latitude);
					longitude_min = Math.min(longitude_min, restaurant.Longitude);
					longitude_max = Math.max(longitude_max, restaurant.Longitude);
					
					// allCuisines collects all three categories for Cuisine, while groupCuisines holds each
					// category alone. For example, region codes A, B and style C give Cuisine "A |
					// B | C", CuisineRegion "A | B" and CuisineStyle "C". Codes without a
					// CodeGroup entry are shown as they are.
					String allCuisines = "";
					String groupCuisines;
					if (restaurant.CuisinesRegion != null && restaurant.CuisinesRegion.length > 0) {
						groupCuisines = "";
						for (int j = 0; j < restaurant.CuisinesRegion.length; j++) {
							if (!allCuisines.equalsIgnoreCase(""))
								allCuisines = allCuisines + " | ";
							if (!groupCuisines.equalsIgnoreCase(""))
								groupCuisines = groupCuisines + " | ";
							String cuisine = restaurant.CuisinesRegion[j];
							if (codeGroup.getValueForKey(cuisine, "CUISINE_REGION")!=null)
								cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_REGION");
							allCuisines = allCuisines + cuisine;
							groupCuisines = groupCuisines + cuisine;
						}
						restaurant.CuisineRegion = groupCuisines;
					}
					if (restaurant.CuisinesStyle != null && restaurant.CuisinesStyle.length > 0) {
						groupCuisines = "";
						for (int j = 0; j < restaurant.CuisinesStyle.length; j++) {
							if (!allCuisines.equalsIgnoreCase(""))
								allCuisines = allCuisines + " | ";
							if (!groupCuisines.equalsIgnoreCase(""))
								groupCuisines = groupCuisines + " | ";
							String cuisine = restaurant.CuisinesStyle[j];
							if (codeGroup.getValueForKey(cuisine, "CUISINE_STYLE")!=null)
								cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_STYLE");
							allCuisines = allCuisines + cuisine;
							groupCuisines = groupCuisines + cuisine;
						}
						restaurant.CuisineStyle = groupCuisines;
					}
					if (restaurant.CuisinesSpecial != null && restaurant.CuisinesSpecial.length > 0) {
						groupCuisines = "";
						for (int j = 0; j < restaurant.CuisinesSpecial.length; j++) {
							if (!allCuisines.equalsIgnoreCase(""))
								allCuisines = allCuisines + " | ";
							if (!groupCuisines.equalsIgnoreCase(""))
								groupCuisines = groupCuisines + " | ";
							String cuisine = restaurant.CuisinesSpecial[j];
							if (codeGroup.getValueForKey(cuisine, "CUISINE_SPECIAL")!=null)
								cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_SPECIAL");
							allCuisines = allCuisines + cuisine;
							groupCuisines = groupCuisines + cuisine;
						}
						restaurant.CuisineSpecial = groupCuisines;
					}
					restaurant.Cuisine = allCuisines;

					// Coordinates are converted to microdegrees as the map expects.
					GeoPoint point = new GeoPoint((int) (restaurant.Latitude * 1E6), (int) (restaurant.Longitude * 1E6));
					OverlayItem overlayItem = new OverlayItem(point, restaurant.Name, restaurant.Cuisine);
					itemizedOverlay.addOverlay(overlayItem);
				}

				completedCalls = completedCalls + 1;
				// The list adapter receives the whole array, null slots included.
				adapter.UpdateRestaurantList(restaurantList);

				// The overlay list is emptied again, so only the new marker layer remains.
				mapOverlays.clear();
				mapOverlays.add(itemizedOverlay);
				mapView.invalidate();

				// Refresh the map view
				mapView.setVisibility(View.INVISIBLE);
				mapView.setVisibility(View.VISIBLE);

				MapController mc = mapView.getController();

				// Middle of the bounding box; for example, latitudes 47.30 and 47.40 give 47.35.
				if (FirstCall)
					middlepoint = new GeoPoint((int) (((latitude_min + latitude_max) / 2.0) * 1E6), (int) (((longitude_min + longitude_max) / 2.0) * 1E6));

				// Auto-centring runs for name and location searches. In near-me mode it runs only
				// for the first load, when mapMovedCounter is 1.
				if (!nearme || (nearme && mapMovedCounter <= 1)) { //do not auto zoom when we are doing "nearby" search and auto re-searching restaurants around map
					// An empty result leaves the map where it is.
					if (itemizedOverlay.size() > 0) {
						mapView.getController().setCenter(middlepoint);
						if (FirstCall) {
							int latSpan = itemizedOverlay.getLatSpanE6();
							int lonSpan = itemizedOverlay.getLonSpanE6();
							// Spans below 8000 microdegrees (0.008 degrees) are raised, so a
							// single restaurant or a tight cluster never asks for a smaller span.
							if (latSpan < 8000)
								latSpan = 8000;
							if (lonSpan < 8000)
								lonSpan = 8000;
							mc.zoomToSpan(latSpan, lonSpan);
						}
					}
				}
				// a zoom level changed here is reported when the map is drawn: skip that move, not the user's next one
				userMapAction = mapView.getZoomLevel() == mapView.currentZoomLevel;
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Fills Distance for the first placemarks entries with MathHelpers.getFlatDistance, then sorts
	 * a copy of just those entries by Restaurant's own ordering. Leaving out the null tail keeps
	 * nulls out of the sort.
	 */
	private void sortRestaurantListByDistance() {
		MathHelpers mh = new MathHelpers();
		Restaurant[] tmpList = new Restaurant[placemarks];
		for (int i = 0; i < placemarks; i++) {
			restaurantList[i].Distance = mh.getFlatDistance(appState.myLocation.getLatitude(), appState.myLocation.getLongitude(), restaurantList[i].Latitude, restaurantList[i].Longitude);
			tmpList[i] = restaurantList[i];
		}
		Arrays.sort(tmpList);
		for (int i = 0; i < placemarks; i++)
			restaurantList[i] = tmpList[i];
	}
	
	/**
	 * Parses a JSON array whose items hold a location under Key and its count under Value, then
	 * shows them without moving the map, since the user set the view.
	 */
	public void getLocationsForRegionCompleted(String responseString) {
		dialog.cancel();
		loadingMapRestaurants = false;
		// Emptied first, so a response that fails to parse leaves no old locations behind;
		// showMapLocations is then not called.
		locationList = new CLocation[0];
		try {
			JSONArray locationsArray = new JSONArray(responseString);
			// restaurantList is dropped because the map now shows locations.
			restaurantList = null;
			locationList = new CLocation[locationsArray.length()];
			for (int i = 0; i < locationsArray.length(); i++) {
				JSONObject jLocation = locationsArray.getJSONObject(i);
				CLocation city = new CLocation();
				city.loadLocationDetails(jLocation.getJSONObject("Key"));
				city.Value = jLocation.getInt("Value");
				locationList[i] = city;
			}
			showMapLocations(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getLocationsForRegionFailed() {
		dialog.cancel();
		loadingMapRestaurants = false;
	}

	/**
	 * Each item is itself a location; its RestaurantCount is shown as the count, and the map then
	 * zooms to the results.
	 */
	public void searchLocationsByNameCompleted(String responseString) {
		dialog.cancel();
		loadingMapRestaurants = false;
		locationList = new CLocation[0];
		try {
			JSONArray locationsArray = new JSONArray(responseString);
			restaurantList = null;
			locationList = new CLocation[locationsArray.length()];
			for (int i = 0; i < locationsArray.length(); i++) {
				JSONObject jLocation = locationsArray.getJSONObject(i);
				CLocation city = new CLocation();
				city.loadLocationDetails(jLocation);
				city.Value = city.RestaurantCount; 
				locationList[i] = city;
			}
			showMapLocations(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void searchLocationsByNameFailed() {
		dialog.cancel();
	}

	/**
	 * Replaces the map markers with one pin per location, labelled with its count, and hands the
	 * locations to the list. When asked, it also centres and zooms the map on them.
	 */
	public void showMapLocations(boolean autoZoomMap) {
		mapView.setBuiltInZoomControls(true);

		mapOverlays = mapView.getOverlays();
		mapOverlays.clear();

		drawable = getResources().getDrawable(R.drawable.pinpoint_city);
		itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
		itemizedOverlay.setBalloonBottomOffset(50);

		// The bounds start inverted, as in searchRestaurantsCompleted; an empty list leaves them
		// that way.
		latitude_min = 90;
		latitude_max = -90;
		longitude_min = 180;
		longitude_max = -180;

		for (int i = 0; i < locationList.length; i++) {
			CLocation location = locationList[i];
			GeoPoint point = new GeoPoint((int) (location.Latitude * 1E6), (int) (location.Longitude * 1E6));
			// The pin text reads the count followed by the localized restaurants label.
			OverlayItem overlayItem = new OverlayItem(point, location.Name, location.Value + " " + getString(R.string.RestaurantList_Label_restaurants));
			itemizedOverlay.addOverlay(overlayItem);

			latitude_min = Math.min(latitude_min, location.Latitude);
			latitude_max = Math.max(latitude_max, location.Latitude);
			longitude_min = Math.min(longitude_min, location.Longitude);
			longitude_max = Math.max(longitude_max, location.Longitude);
		}
		
		if (autoZoomMap) {
			middlepoint = new GeoPoint((int) (((latitude_min + latitude_max) / 2.0) * 1E6), (int) (((longitude_min + longitude_max) / 2.0) * 1E6));
			mapView.getController().setCenter(middlepoint);
			int latSpan = itemizedOverlay.getLatSpanE6();
			int lonSpan = itemizedOverlay.getLonSpanE6();
			// Spans are kept at 80000 microdegrees (0.08 degrees) or more, ten times the
			// restaurant minimum, so a single city still shows its surroundings.
			if (latSpan < 80000)
				latSpan = 80000;
			if (lonSpan < 80000)
				lonSpan = 80000;
			mapView.getController().zoomToSpan(latSpan, lonSpan);
			// a zoom level changed here is reported when the map is drawn: skip that move, not the user's next one
			userMapAction = mapView.getZoomLevel() == mapView.currentZoomLevel;
		}
		
		// Counted like a drawn restaurant result.
		completedCalls = completedCalls + 1;
		adapter.UpdateLocationList(locationList);

		mapOverlays.clear();
		mapOverlays.add(itemizedOverlay);
		mapView.invalidate();

		// Refresh the map view
		mapView.setVisibility(View.INVISIBLE);
		mapView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears five cached groups, CUISINE among them, while loadCodeGroups requests only the other
	 * four.
	 */
	public void clearCodeGroups() {
		codeGroup = new CodeGroup(this);
		codeGroup.clearCodeGroup("CUISINE");		
		codeGroup.clearCodeGroup("CUISINE_REGION");		
		codeGroup.clearCodeGroup("CUISINE_STYLE");		
		codeGroup.clearCodeGroup("CUISINE_SPECIAL");		
		codeGroup.clearCodeGroup("AMENITY");		
	}

	/**
	 * Requests the four groups used by the filters and the cuisine labels.
	 */
	public void loadCodeGroups() {
		codeGroup = new CodeGroup(this);
		codeGroup.loadCodeGroup("CUISINE_REGION", "Home");
		codeGroup.loadCodeGroup("CUISINE_STYLE", "Home");
		codeGroup.loadCodeGroup("CUISINE_SPECIAL", "Home");
		codeGroup.loadCodeGroup("AMENITY", "Home");
	}
	
	//Code group loaded
	public void loadCodeGroupCompleted(boolean result) {
		// Counts toward the startup total of 5; see onCreate for how the start value is chosen.
		counter = counter + 1;
		if (counter == 5)
			initCompleted();
	}

	//Code group load failed
	public void loadCodeGroupFailed() {
		// A failed group still counts, so startup can finish; here the loader is also cancelled
		// after initCompleted.
		counter = counter + 1;
		if (counter == 5) {
			initCompleted();
			dialog.cancel();
		}
	}

	/**
	 * Looks up a drawable id by name in the app package; Resources.getIdentifier returns 0 when no
	 * drawable has that name.
	 */
	public int getDrawableResource(Context context, String name)
    {    
		return context.getResources().getIdentifier(name, "drawable", "com.valvivia.restaurantguide");
	}

	/**
	 * Counts toward startup. Unless the reply is "401", it then stores the profile fields in the
	 * preferences and switches the app locale to the user's language.
	 */
	public void getMyProfileCompleted(String responseString) {
		counter = counter + 1;
		if (counter == 5)
			initCompleted();
		// A "401" reply still counts toward startup, but nothing is stored.
		if (!"401".equals(responseString)) {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			try {
				JSONObject jObject = new JSONObject(responseString);
				
				// Each field is stored only when present, so absent ones keep their earlier
				// values.
				if (jObject.has("Email")) {
					editor.putString("userEmail", jObject.getString("Email"));
				}
				if (jObject.has("FirstName")) {
					editor.putString("userFirstName", jObject.getString("FirstName"));
				}
				if (jObject.has("LastName")) {
					editor.putString("userLastName", jObject.getString("LastName"));
				}
				if (jObject.has("ScreenName")) {
					editor.putString("userScreenName", jObject.getString("ScreenName"));
				}
				if (jObject.has("Id")) {
					editor.putString("userId", jObject.getString("Id"));
				}
				if (jObject.has("UILanguage")) {
					int UILanguage = jObject.getInt("UILanguage");
					editor.putInt("userUILanguage", UILanguage);
					
					// translate user's language id to a locale, English by default
					String language_code = "en";
					if (UILanguage==7)
						language_code = "de";
					if (UILanguage==12)
						language_code = "fr";
					if (UILanguage==16)
						language_code = "it";
					if (UILanguage==10)
						language_code = "es";

			        Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    // Only a change of language restarts the screen, so the new instance, with the
                    // locale already set, does not restart again.
                    if (!conf.locale.getLanguage().toLowerCase().equals(language_code.toLowerCase())) {
                    	conf.locale = new Locale(language_code.toLowerCase());
                    	res.updateConfiguration(conf, null);
        				//reload the home activity now when the update has been done
        				if (locationManager!=null)
        					locationManager.removeUpdates(locationListener);
        				// The new instance gets clearCodeGroups, so the cached groups are emptied
        				// and fetched again.
        				Intent intent = new Intent(this, HomeActivity.class);
        				intent.putExtra("tabHome", true);
        				intent.putExtra("clearCodeGroups", true);
        				startActivity(intent);
        				finish();
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Committed after the try, so fields read before a JSON error are still saved.
			editor.commit();
		}
	}

	/**
	 * Cancels the loader and counts the failure after onCreate has returned;
	 * countFailedStartupCall explains why.
	 */
	public void getMyProfileFailed() {
		dialog.cancel();
		new Handler().post(countFailedStartupCall);
	}

	/**
	 * Builds appState.countryList and finds the index of the chosen country. If no country is
	 * chosen, it picks the mobile network's country. It counts toward startup even when parsing
	 * fails.
	 */
	public void getCountriesCompleted(String responseString) {
		String carrierCountryCode = null;
		if (appState.countrySelection==null) {
			//get the network provider and the country it's working in
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Read only when no country is chosen. GB is rewritten as UK before it is compared
			// with each CountryCode.
			carrierCountryCode = manager.getNetworkCountryIso().toUpperCase();
			if (carrierCountryCode.equalsIgnoreCase("GB"))
				carrierCountryCode = "UK";
		}

		try {
			JSONArray jArray = new JSONArray(responseString);
			appState.countryList = new Country[jArray.length()];
			int carrierCountryIndex = -1;
			for (int i = 0; i < jArray.length(); i++) {
				Country country = new Country();
				country.loadCountryData(jArray.getJSONObject(i));
				if (carrierCountryCode!=null) {
					if (carrierCountryCode.equalsIgnoreCase(country.CountryCode)) {
						carrierCountryIndex = i;
					}
				}
				appState.countryList[i] = country;
			}
			
			// A matching code sets countryIndex and clears the chosen city.
			for (int i = 0; i < jArray.length(); i++) {
				Country country = appState.countryList[i];
				if (appState.countrySelection==null)
					appState.countryIndex = -1; //no menu item is selected
				else
					if (country.CountryCode.equalsIgnoreCase(appState.countrySelection)) {
						appState.countryIndex = i;
						appState.cityId = null;
						appState.cityName = null;
					}
			}
			
			// A carrier match wins and is stored through setCountry.
			if (carrierCountryIndex != -1)
				setCountry(carrierCountryIndex);

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even after a parse error, so the picker refresh and the startup count still happen.
		countryAdapter.UpdateList();
		counter = counter + 1;
		if (counter == 5)
			initCompleted();
	}

	public void getCountriesFailed() {
		dialog.cancel();
		new Handler().post(countFailedStartupCall);
	}

	/**
	 * Counts a failed startup call toward startup too. Offline it is reported from within onCreate,
	 * before the views initCompleted uses are set, so the failure callbacks post it to run once
	 * onCreate is done.
	 */
	private final Runnable countFailedStartupCall = new Runnable() {
		public void run() {
			counter = counter + 1;
			if (counter == 5)
				initCompleted();
		}
	};
	
	/**
	 * Makes index the chosen country. It clears the search when the country changes, updates the
	 * flag, stores the code in the preferences and refreshes the picker.
	 */
	public void setCountry(int index) {
		// Reselecting the same country keeps the search text.
		if (appState.countryIndex!=index) {
			searchName = "";
			searchNameBack = "";
			searchField.setText(searchName);
		}
		appState.countryIndex = index;
		appState.countrySelection = appState.countryList[appState.countryIndex].CountryCode;
		flagButton.setImageResource(getDrawableResource(getApplicationContext(), "flag_" + appState.countrySelection.toLowerCase()));
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("countrySelection", appState.countrySelection);
		editor.commit();

  		countryAdapter.UpdateList();
	}

	public void initCompleted() {
		// The startup loader closes here, once the startup callbacks have all counted.
		dialog.cancel();

		Log.i("codeGroup", String.valueOf(codeGroup.getCodeGroup("CUISINE_REGION")));
		// filterCuisineRegion is still null at startup unless a cuisine Apply came first. The last
		// argument picks the category (0 region, 1 style, 2 special), matching filterCuisinesType.
		adapterRegion = new FilterActivityAdapter(this, codeGroup, filterCuisineRegion, 0);
		filterCuisine_RegionListView.setAdapter(adapterRegion);
		filterCuisine_RegionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	 adapterRegion.onItemClick(position);
	         }
		});

		adapterStyle = new FilterActivityAdapter(this, codeGroup, filterCuisineStyle, 1);
		filterCuisine_StyleListView.setAdapter(adapterStyle);
		filterCuisine_StyleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	 adapterStyle.onItemClick(position);
	         }
		});

		adapterSpecial = new FilterActivityAdapter(this, codeGroup, filterCuisineSpecial, 2);
		filterCuisine_SpecialListView.setAdapter(adapterSpecial);
		filterCuisine_SpecialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	 adapterSpecial.onItemClick(position);
	         }
		});
		
		//retrieve the user's GPS position and then load restaurants for "restaurants nearby"
		appState.myLocation = new Location("");
		// The 0,0 placeholder gives appState.myLocation a value before any fix arrives.
		appState.myLocation.setLatitude(0);
		appState.myLocation.setLongitude(0);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The network provider's last fix, when there is one, starts the near-me load at once.
		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastLocation!=null) {
			appState.myLocation = lastLocation;
			// The first fix, from here or from the listener, reveals the near-me button and starts
			// the near-me load; later fixes only update the position.
			if (firstNearMeCall) {
				firstNearMeCall = false;
				nearMeButton.setVisibility(View.VISIBLE);
				nearMeButton.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
				loadRestaurantsNearMe();
			}
		}
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Coordinates are copied into the existing object, so a last-known Location taken
				// above is updated in place.
				appState.myLocation.setLatitude(location.getLatitude());
				appState.myLocation.setLongitude(location.getLongitude());
				if (firstNearMeCall) {
					firstNearMeCall = false;
					nearMeButton.setVisibility(View.VISIBLE);
					nearMeButton.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fadein));
					loadRestaurantsNearMe();
				}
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
		// GPS updates with 0 ms and 0 m thresholds report every fix.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	/**
	 * Toggles the picker only once countries have loaded; before that, the press does nothing.
	 */
	public void countryButtonPressed() {
		if (appState.countryList==null || appState.countryList.length==0) {
			//we are waiting for country list to be downloaded
		}
		else
			countryPicker.setVisibility(countryPicker.getVisibility()==View.VISIBLE? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Shows the restaurants of one location and turns the search icon into a back button to the
	 * earlier location results.
	 */
	public void showLocationRestaurants(CLocation location) {
		//download the restaurants in the LOCATION provided
    	postData = new HashMap<String, Object>();
		// nearme is saved so searchBackAction can restore the earlier mode.
		nearmeBack = nearme;
    	nearme = false;
		// A copy of the location; being non-null, it also makes the TextWatcher ignore the city
		// name written below.
		selectedCity = new CLocation(location);
		searchBack.setImageResource(R.drawable.search_back);
		searchBackOn = true;
		// FullName is shown when present, otherwise Name.
		searchField.setText(selectedCity.FullName!=null && !selectedCity.FullName.equalsIgnoreCase("") ? selectedCity.FullName : selectedCity.Name);
	    searchField.setTextColor(Color.parseColor("#BE001E"));
		searchX.setVisibility(View.INVISIBLE);
		// The location id is sent as a one-item string array.
		String[] locationIDs = { ""+selectedCity.LocationId };
		postData.put("LocationIDs", locationIDs);
    	loadRestaurants();
	}

	/**
	 * Writes the applied filters onto the three filter bar buttons: a price range, up to four
	 * region names plus up to four style and special names, and the booking date, time and
	 * persons. Each button turns grey when its filter is off.
	 */
	public void displayFilterBarStatus() {
		// Without a country (countryIndex -1, as in the price popup) the ranges have no labels, so
		// the price text stays empty.
		Country country = (appState.countryIndex == -1) ? null : appState.countryList[appState.countryIndex];
		
		//update text on the price filter button
		int numYes = 0;
		// Default text parts; they are shown only when a country and a partial selection exist,
		// and are otherwise overwritten.
		String currency = "CHF";
		String priceFrom = "0";
		String priceTo = "+";
		String[] splitItems;
		String[] splitItems2;
		
		// Ranges are read as "<currency> <from>-<to>". The first ticked range gives the lower
		// bound and the last the upper; for example, ranges 2 and 3 labelled "C 20-40" and "C
		// 40-60" give "C 20-60".
		if (filterPrice[1] && country != null) {
			splitItems = country.CostRanges.getValueForKey("COST_1", "COST_RANGES").split(" ");
			currency = splitItems[0];
			splitItems2 = splitItems[1].split("-");
			if (numYes==0)
				priceFrom = splitItems2[0];
			priceTo = "-" + splitItems2[1];
			numYes++;
		}
		if (filterPrice[2] && country != null) {
			splitItems = country.CostRanges.getValueForKey("COST_2", "COST_RANGES").split(" ");
			currency = splitItems[0];
			splitItems2 = splitItems[1].split("-");
			if (numYes==0)
				priceFrom = splitItems2[0];
			priceTo = "-" + splitItems2[1];
			numYes++;
		}
		if (filterPrice[3] && country != null) {
			splitItems = country.CostRanges.getValueForKey("COST_3", "COST_RANGES").split(" ");
			currency = splitItems[0];
			splitItems2 = splitItems[1].split("-");
			if (numYes==0)
				priceFrom = splitItems2[0];
			priceTo = "-" + splitItems2[1];
			numYes++;
		}
		// The top range has no upper bound: its label is "<currency> <from>" and the text ends in
		// "+", so range 4 alone as "C 60" gives "C 60+".
		if (filterPrice[4] && country != null) {
			splitItems = country.CostRanges.getValueForKey("COST_4", "COST_RANGES").split(" ");
			currency = splitItems[0];
			if (numYes==0)
				priceFrom = splitItems[1];
			priceTo = "+";
			numYes++;
		}
		// All four ticked means no filter, so the text is empty.
		if (numYes==4 || country == null) {
			filterBarPriceText.setText("");
			filterBarPriceImage.setImageResource(R.drawable.filterprice_inactive);
		}
		else {
			filterBarPriceText.setText(currency+" "+priceFrom+priceTo);
			filterBarPriceImage.setImageResource(R.drawable.filterprice);
		}

		//update text on the cuisine filter button
		String cuisineRegion = "";
		String cuisineStyleSpecial = "";
		boolean selected = false;
		
		// Region labels come from cuisinesRegions by code, and only the first four selected names
		// are joined.
		Set<String> keysRegion = adapterRegion.sortedCuisines.keySet();
		numYes = 0;
		for (int i = 0; i < keysRegion.size(); i++) {
			selected = false;
			if (adapterRegion.selectedCuisines.get(adapterRegion.sortedCuisines.get(keysRegion.toArray()[i]))!=null)
				selected = true;

			if (selected) {
				final CuisinesRegion cr = adapterRegion.cuisinesRegions.get(adapterRegion.sortedCuisines.get(keysRegion.toArray()[i]));
				if (numYes==0)
					cuisineRegion = cr.Name;
				else {
					if (numYes<4) // concatenate only the first four cuisines
						cuisineRegion = cuisineRegion + ", " + cr.Name;
				}
				numYes++;
			}
		}
		// All selected means no filter, so the text is cleared; for example, 12 of 12 regions show
		// nothing, and 5 of 12 show the first four names.
		if (numYes==keysRegion.size()) //all cuisines are selected
			cuisineRegion = "";
		
		Set<String> keysStyle = adapterStyle.sortedCuisines.keySet();
		numYes = 0;
		int numYesS = 0; //number of style and special cuisines listed on the button
		String cuisineName = "";
		//count the selected cuisines
		for (int i = 0; i < keysStyle.size(); i++) {
			selected = false;
			if (adapterStyle.selectedCuisines.get(adapterStyle.sortedCuisines.get(keysStyle.toArray()[i]))!=null)
				selected = true;
			if (selected)
				numYes++;
		}
		//list the selected cuisines unless all are selected
		if (numYes!=keysStyle.size()) {
			// Only reached for a partial selection; none selected also leaves the text empty,
			// since no entry is appended.
			for (int i = 0; i < keysStyle.size(); i++) {
				selected = false;
				if (adapterStyle.selectedCuisines.get(adapterStyle.sortedCuisines.get(keysStyle.toArray()[i]))!=null)
					selected = true;
				// Unlike regions, the sortedCuisines key itself is used as the label.
				cuisineName = ""+keysStyle.toArray()[i];
				if (selected) {
					if (numYesS==0)
						cuisineStyleSpecial = cuisineName;
					else
						if (numYesS<4) // concatenate only the first four cuisines
							cuisineStyleSpecial = cuisineStyleSpecial + ", " + cuisineName;
					// numYesS carries over into the special list, so style and special share the
					// four-name limit.
					numYesS++;
				}
			}
		}

		// Same steps as the style list, appending to the same text.
		Set<String> keysSpecial = adapterSpecial.sortedCuisines.keySet();
		numYes = 0;
		cuisineName = "";
		//count the selected cuisines
		for (int i = 0; i < keysSpecial.size(); i++) {
			selected = false;
			if (adapterSpecial.selectedCuisines.get(adapterSpecial.sortedCuisines.get(keysSpecial.toArray()[i]))!=null)
				selected = true;
			if (selected)
				numYes++;
		}
		//list the selected cuisines unless all are selected
		if (numYes!=keysSpecial.size()) {
			for (int i = 0; i < keysSpecial.size(); i++) {
				selected = false;
				if (adapterSpecial.selectedCuisines.get(adapterSpecial.sortedCuisines.get(keysSpecial.toArray()[i]))!=null)
					selected = true;
				cuisineName = ""+keysSpecial.toArray()[i];
				if (selected) {
					if (numYesS==0)
						cuisineStyleSpecial = cuisineName;
					else
						if (numYesS<4) // concatenate only the first four cuisines
							cuisineStyleSpecial = cuisineStyleSpecial + ", " + cuisineName;
					numYesS++;
				}
			}
		}

		filterBarCuisineText1.setText(cuisineRegion);
		filterBarCuisineText2.setText(cuisineStyleSpecial);
		// The icon is grey when neither line has text; otherwise only the lines with text are
		// shown.
		if (cuisineRegion.equalsIgnoreCase("") && cuisineStyleSpecial.equalsIgnoreCase("")) {
			filterBarCuisineImage.setImageResource(R.drawable.filtercuisine_inactive);
		}
		else {
			if (!cuisineRegion.equalsIgnoreCase("") && cuisineStyleSpecial.equalsIgnoreCase("")) {
				filterBarCuisineImage.setImageResource(R.drawable.filtercuisine);
				filterBarCuisineText1.setVisibility(View.VISIBLE);
				filterBarCuisineText2.setVisibility(View.GONE);
			}
			else {
				if (cuisineRegion.equalsIgnoreCase("") && !cuisineStyleSpecial.equalsIgnoreCase("")) {
					filterBarCuisineImage.setImageResource(R.drawable.filtercuisine);
					filterBarCuisineText1.setVisibility(View.GONE);
					filterBarCuisineText2.setVisibility(View.VISIBLE);
				}
				else {
					filterBarCuisineImage.setImageResource(R.drawable.filtercuisine);
					filterBarCuisineText1.setVisibility(View.VISIBLE);
					filterBarCuisineText2.setVisibility(View.VISIBLE);
				}
			}
		}
			
		//update text on the date/time/persons filter button
		if (filterDateTimeActive) {
			// The active filter shows its month, day, time and persons in white.
			filterBarDateTimeImage.setImageResource(R.drawable.filterdatetime);			
			filterBarDateTimeMonthText.setTextColor(Color.parseColor("#ffffff"));
			filterBarDateTimeDayText.setTextColor(Color.parseColor("#ffffff"));
			filterBarDateTimeMonthText.setText(monthFormatter.format(filterDateTime));
			filterBarDateTimeDayText.setText(dayFormatter.format(filterDateTime));
			filterBarDateTimeTimeText.setText(timeFormatter.format(filterDateTime));
			filterBarDateTimePersonsText.setText(""+filterNumberOfPersons);
			filterBarDateTimePersonsImage.setVisibility(View.VISIBLE);
		}
		else {
			// When the filter is off, the bar shows today's month and day in grey, with no time or
			// persons.
			filterBarDateTimeImage.setImageResource(R.drawable.filterdatetime_inactive);			
			filterBarDateTimeMonthText.setTextColor(Color.parseColor("#aaaaaa"));
			filterBarDateTimeDayText.setTextColor(Color.parseColor("#aaaaaa"));
			Date today = new Date();
			filterBarDateTimeMonthText.setText(monthFormatter.format(today));
			filterBarDateTimeDayText.setText(dayFormatter.format(today));
			filterBarDateTimeTimeText.setText("");
			filterBarDateTimePersonsText.setText("");
			filterBarDateTimePersonsImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Marks the cuisine Apply button green to show there are edits to apply.
	 */
	public void cuisinesChanged() {
		filterCuisine_ApplyButton.setBackgroundResource(R.drawable.roundcorners_button_green);
	}

	/**
	 * Builds the date picker from the applied filterDateTime; its result goes to mDateSetListener,
	 * which edits only the Tmp copy.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DATE_DIALOG_ID:
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(filterDateTime);
	
				// Calendar months start at 0, as the DatePickerDialog's do, so no conversion is
				// needed.
				return new DatePickerDialog(this, mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		return null;
	}

	/**
	 * Returns from one location's restaurants to the earlier location results. It restores the
	 * mode and the query, resets the field to plain search and redraws locationList with
	 * auto-zoom.
	 */
	public void searchBackAction() {
		nearme = nearmeBack; //restore this first, as mapMoved checks it
		// searchName and the field go back to the last query sent.
		searchName = searchNameBack;
		searchField.setText(searchName);
		searchField.setTextColor(Color.BLACK);
		searchBack.setImageResource(R.drawable.search_search);
		searchBackOn = false;
		searchX.setVisibility(View.VISIBLE);
		// Cleared after setText, so the TextWatcher skipped that change; searchName was already
		// restored above.
		selectedCity = null;
		// locationList still holds the last location results, which are drawn again.
		showMapLocations(true);
	}
	
	/**
	 * Shows text in the in-layout toast bar and fades it out after 1200 ms. A second call within
	 * that time replaces the text, and each call schedules its own hide.
	 */
	public void showToast(String text) {
		toastText.setText(text);
		toastLayout.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        toastLayout.startAnimation(fadeInAnimation);
	
		Handler mHandler = new Handler();
	    mHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
				hideToast();
	        }
	    }, 1200);
	}

	/**
	 * Fades the toast out; it is hidden only when the animation ends, so it stays visible during
	 * the fade.
	 */
	public void hideToast() {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {
		    }

		    @Override
		    public void onAnimationRepeat(Animation animation) {
		    }

		    @Override
		    public void onAnimationEnd(Animation animation) {
				toastLayout.setVisibility(View.INVISIBLE);
		    }
		});
        toastLayout.startAnimation(fadeOutAnimation);
	}
}
