/*
 * Drives the app's home screen: it wires navigation buttons to other activities, tracks the device
 * position through GPS updates, and lets the user pick a country and then a city from one list
 * whose adapter switches between a country mode and a city mode. On create it stores device
 * details in the private "Preferences" store, opens a blocking progress dialog and sends
 * asynchronous DataServices and CodeGroup requests that report back through the public
 * ...Completed and ...Failed methods, which count finished requests to close the dialog. The
 * country reply restores a saved country or preselects the mobile network's country, and the
 * profile reply can switch the UI locale by restarting this activity. Most paths that leave for
 * another screen first remove the location listener.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.Country;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses appState, locationManager, locationListener, myLocation and toast without declaring them,
 * so they come from the superclass chain.
 */
public class MainActivity extends MyActivity {

	private static final int UPDATE_INTERVAL_HOURS = 1;
	
	/**
	 * Request codes that onActivityResult matches; results with any other code, such as the 0 used
	 * for sign-in and favourites, fall through to the location refresh at its end.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;

	private LinearLayout home1;
	private RelativeLayout searchRestaurantsButton;
	private RelativeLayout buttonAdvancedSearch;
	private RelativeLayout buttonPromotions;
	private RelativeLayout countryButton;
	
	private ImageView imageFlag;
	private TextView textCountry;

	private LinearLayout layoutPicker;

	private MainActivityAdapter adapter;
	private ListView listView;

	/**
	 * True while the picker layout is open; countryPickerOn then tells whether the list shows
	 * countries (true) or the selected country's cities (false).
	 */
	private boolean pickerOn;
	private boolean countryPickerOn;	

	private String loginEmail;
	private String loginPassword;

	private int timestamp;

	private ProgressDialog dialog;
	/**
	 * Counts finished startup requests; the progress dialog closes when it reaches exactly 2, and
	 * onCreate starts it at -1 when a profile request is also sent.
	 */
	private int counter;

	private CodeGroup codeGroup;
	
	public RelativeLayout buttonAddPhoto;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops GPS updates before the default handling, which finishes the activity on back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {        		
        	locationManager.removeUpdates(locationListener);		        	
        }
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each add-photo result returns early, so it never reaches the location refresh at the end
		// of this method.
		if (requestCode==ADD_PHOTO_REQUEST)
		{			
			AddPhotoFunctions.AddPhotoRequest(this);
			return;
		}	
		
		if (requestCode==CAMERA_PIC_REQUEST)
		{
			// A cancelled camera or library result starts nothing but still returns early.
			if (resultCode == RESULT_OK)
			{
				locationManager.removeUpdates(locationListener);				
				AddPhotoFunctions.CameraImageOK(data,this);
			}
			return;
		}
		
		if (requestCode==LIBRARY_IMAGE_PICK)
		{
			if (resultCode == RESULT_OK)
			{
				locationManager.removeUpdates(locationListener);
				AddPhotoFunctions.LibraryImageOK(data,this);
			}
			return;
		}
		
		// Any other request code lands here; the network provider's last fix replaces myLocation
		// only when one exists, otherwise the previous value stays.
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		Location lastLocation = locationManager.getLastKnownLocation("network");
		if (lastLocation != null)
			myLocation = lastLocation;		
	}
	
	private void HideHomeImage()
	{
        home1.setVisibility(View.INVISIBLE);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.mainactivity);        
        
        this.home1 = (LinearLayout) findViewById(R.id.home1);
        
        // Get arguments
		Bundle extras = getIntent().getExtras();
		// Extras are optional; without them the home image is shown and the code groups are not
		// cleared.
		boolean tabHome = false;
		boolean clearCodeGroups = false;
		String action = null;
		if (extras != null) {
			tabHome = extras.getBoolean("tabHome", false);
			action = extras.getString("action");
			clearCodeGroups = extras.getBoolean("clearCodeGroups", false);
		}
                        
        final Runnable HideHomeImageTimerTask = new Runnable() {
           public void run() {           	 
           	 home1.setVisibility(View.INVISIBLE);
           }
        };

        // tabHome is set by the language restart in getMyProfileCompleted, so after a restart the
        // home image is hidden at once instead of after 4000 ms.
        if (tabHome) {
        	HideHomeImage();	
        } else {
	        home1.setVisibility(View.VISIBLE);	        
	        Handler mHandler = new Handler();  
	        mHandler.postDelayed(HideHomeImageTimerTask, 4000);	  
	    }
        
        // AppState

        SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Null until a country has been picked once; setCountry writes it back under the same key.
        appState.countrySelection = settings.getString("countrySelection", null);         
                	        	               
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int display_height = displaymetrics.heightPixels;
        int display_width = displaymetrics.widthPixels;

        // A random DeviceId is written on the first onCreate and kept afterwards. commit() writes
        // synchronously, so the reads below return these values.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DeviceId", settings.getString("DeviceId", UUID.randomUUID().toString()));
        editor.putString("DeviceType", android.os.Build.MODEL);
        // For example, a 1080 by 1920 pixel display is stored as 1080x1920.
        editor.putString("DeviceResolution", display_width + "x" + display_height);
        editor.putString("DeviceOS", "Android " + android.os.Build.VERSION.RELEASE);
        editor.commit();
        
        // Some variables
        String deviceId = settings.getString("DeviceId", null); 
        String deviceType = settings.getString("DeviceType", null);
        String deviceResolution = settings.getString("DeviceResolution", null);
        String deviceOS = settings.getString("DeviceOS", null);
        loginEmail = settings.getString("loginEmail", null);
        loginPassword = settings.getString("loginPassword", null);

        searchRestaurantsButton = (RelativeLayout)findViewById(R.id.buttonSearchRestaurants);
        searchRestaurantsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The three country-dependent buttons open the country picker instead of their
					// screen until a country is chosen; countryButtonPressed does nothing while
					// the country list is still empty.
					if (appState.countrySelection == null)
				        countryButtonPressed();
					else {
						locationManager.removeUpdates(locationListener);
						Intent intent = new Intent(MainActivity.this, SearchActivity.class);
						startActivity(intent);			
					}
				}
			}
        );
        
        RelativeLayout nearMeButton = (RelativeLayout)findViewById(R.id.buttonNearby);
        nearMeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				// Latitude and longitude both 0 is treated as no fix yet, so it shows an error and
				// requests GPS updates again instead of searching; myLocation must be non-null
				// here.
				if ((myLocation.getLatitude()==0) && (myLocation.getLongitude()==0))
    			{
    				toast.setText(getString(R.string.Main_Error_LocationOff));
    				toast.show();
    				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    			}
    			else
    			{
					locationManager.removeUpdates(locationListener);
					Intent intent = new Intent(MainActivity.this, RestaurantsListActivity.class);
					// Coordinates and the distance are passed as strings, built by concatenating
					// with an empty string.
					intent.putExtra("latitude", ""+myLocation.getLatitude());
					intent.putExtra("longitude", ""+myLocation.getLongitude());
					intent.putExtra("distance", "1000000");
					startActivity(intent);		
				}	
			}
		}
        );
        
        this.buttonAdvancedSearch = (RelativeLayout)findViewById(R.id.buttonAdvancedSearch);
        this.buttonAdvancedSearch.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				if (appState.countrySelection == null)
			        countryButtonPressed();
				else {
					locationManager.removeUpdates(locationListener);
					Intent intent = new Intent(MainActivity.this, AdvancedSearchActivity.class);
	    			startActivity(intent);
				}	
			}
		}
        );
            
        this.buttonPromotions = (RelativeLayout)findViewById(R.id.buttonPromotions);
        this.buttonPromotions.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				if (appState.countrySelection == null)
			        countryButtonPressed();
				else {
					locationManager.removeUpdates(locationListener);
					Intent intent = new Intent(MainActivity.this, PromotionLocationsActivity.class);
	    			startActivity(intent);
				}
			}
		}
        );
            
        RelativeLayout buttonMyFavourites = (RelativeLayout)findViewById(R.id.buttonMyFavourites);
        buttonMyFavourites.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		
	            // Credentials are read from preferences again rather than from the fields set in
	            // onCreate, so values stored after onCreate are seen.
	            SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	        	String loginEmail = settings.getString("loginEmail", null);
	        	String loginPassword = settings.getString("loginPassword", null);
	        	
				if ((loginEmail == null) || (loginPassword == null)) {
					signIn();
					return;
				}
				
				locationManager.removeUpdates(locationListener);					
				Intent intent = new Intent(MainActivity.this, MyFavouritesActivity.class);
				// Started for a result with code 0, so returning here runs the location refresh in
				// onActivityResult.
				startActivityForResult(intent, 0);
			}
		}
        );
            
        RelativeLayout buttonMyProfile = (RelativeLayout)findViewById(R.id.buttonMyProfile);
        buttonMyProfile.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				locationManager.removeUpdates(locationListener);
				Intent intent = new Intent(MainActivity.this, MoreActivity.class);
				startActivity(intent);
			}
		}
        );
        
        buttonAddPhoto = (RelativeLayout)findViewById(R.id.buttonAddPhoto);
        buttonAddPhoto.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		addPhotoButtonPressed();
			}
		}
        );
        
        LinearLayout infoButton = (LinearLayout)findViewById(R.id.buttonInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				locationManager.removeUpdates(locationListener);
				Intent intent = new Intent(MainActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		}
        );
		   
		// Location		
		locationListener = new LocationListener() {
		    // Only latitude and longitude are copied into the existing myLocation object, so the
		    // 0,0 check in the nearby button sees each new fix.
		    public void onLocationChanged(Location location) {		    					
		    	myLocation.setLatitude(location.getLatitude());
				myLocation.setLongitude(location.getLongitude());
		    }
		    
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    
	    public void onProviderEnabled(String provider) {}

	    public void onProviderDisabled(String provider) {}
		};
		// Register the listener with the Location Manager to receive location updates
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		
		// Progress dialog
		dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
		// With no saved login two counted callbacks close the dialog; with a login counter starts
		// at -1, so three are needed.
		counter=0;
  		
		// The profile request is sent only when both login email and password are stored.
		if ((loginEmail != null) && (loginPassword != null))
		{
			DataServices dataService = new DataServices();
			dataService.getMyProfile("Main", this);
			counter = -1;
		}		
	  	DataServices dataService = new DataServices();
		dataService.getCountries(this);
		
		// clearCodeGroups is requested by the language restart in getMyProfileCompleted and runs
		// before loadCodeGroups.
		if (clearCodeGroups)
			clearCodeGroups();
		loadCodeGroups();
		
		this.pickerOn = false;
		this.countryPickerOn = false;
		// -1 means no country is indexed yet; getCountriesCompleted or setCountry set a real index
		// once the list has arrived.
		this.appState.countryIndex = -1;
		
		this.imageFlag = (ImageView)findViewById(R.id.imageFlag);
		this.textCountry = (TextView)findViewById(R.id.textCountry);
		this.layoutPicker = (LinearLayout)findViewById(R.id.layoutPicker);
		this.countryButton = (RelativeLayout)findViewById(R.id.countryButton);
		this.countryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				countryButtonPressed();					
			}
		});
		// Label and flag come from resources named after the country code; for example code DE
		// looks up string Main_Label_Country_DE and drawable flag_de.
		if (appState.countrySelection == null)
		{
			// land on country page
			this.textCountry.setText(getString(R.string.Main_Label_SelectCountry));
			this.imageFlag.setVisibility(View.GONE);
		}
		else
		{
			// country selected previously - just show that screen
			this.textCountry.setText(getString(getStringResource(getApplicationContext(), "Main_Label_Country_" + appState.countrySelection)));
			this.imageFlag.setImageResource(getDrawableResource(getApplicationContext(), "flag_" + appState.countrySelection.toLowerCase()));
			this.imageFlag.setVisibility(View.VISIBLE);	
		}

		listView = (ListView) findViewById(R.id.listview);
		adapter = new MainActivityAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Taps are forwarded by position to the adapter, whose content was last set by
					// UpdateList.
					adapter.onItemClick(position);
				}
			});
		
		final Runnable addPhotoButtonTask = new Runnable() {								
				public void run() {
					addPhotoButtonPressed();					
				}
			};		
		
		// The action extra lets a caller open the country picker or the add-photo menu right away;
		// the photo menu is posted 100 ms later on the main thread, so it opens after onCreate has
		// returned.
		if (action != null) {
			if (action.equalsIgnoreCase("changeCountry"))
				countryButtonPressed();
			if (action.equalsIgnoreCase("addPhoto")) {
				Handler mHandler =  new Handler();				
				mHandler.postDelayed(addPhotoButtonTask, 100);
			}
		}
    }		
    
	/**
	 * Toggles the picker. When closed it opens in country mode and hides the other buttons. When
	 * open with no saved country, or on a country that is not indexed or has no cities, it closes
	 * and restores the buttons. When open on a country with cities, each press swaps between the
	 * country list and that country's city list while the extra buttons stay hidden; for example,
	 * with the city list showing, a press returns to the country list.
	 */
	public void countryButtonPressed()
	{	
		// Nothing happens until getCountriesCompleted has filled the list.
		if ((this.appState.countryList == null) || (this.appState.countryList.length == 0))
			return;
		if (pickerOn == false)
		{
			pickerOn = true;
			countryPickerOn = true;
			layoutPicker.setVisibility(View.VISIBLE);
			searchRestaurantsButton.setVisibility(View.INVISIBLE);

			adapter.UpdateList("COUNTRY");
			
			this.buttonAdvancedSearch.setVisibility(View.GONE);
			this.buttonPromotions.setVisibility(View.GONE);				
		}
		else
		{
			if (appState.countrySelection == null)
			{
				pickerOn = false;
				countryPickerOn = false;
				layoutPicker.setVisibility(View.INVISIBLE);
				searchRestaurantsButton.setVisibility(View.VISIBLE);
				countryButton.setVisibility(View.VISIBLE);

				this.buttonAdvancedSearch.setVisibility(View.VISIBLE);
				this.buttonPromotions.setVisibility(View.VISIBLE);	
			}
			else if ((appState.countryIndex == -1) || (this.appState.countryList[appState.countryIndex].countryCityList == null) || (this.appState.countryList[appState.countryIndex].countryCityList.length == 0))
			{
				pickerOn = false;
				countryPickerOn = false;
				layoutPicker.setVisibility(View.INVISIBLE);
				searchRestaurantsButton.setVisibility(View.VISIBLE);
				countryButton.setVisibility(View.VISIBLE);					
				this.buttonAdvancedSearch.setVisibility(View.VISIBLE);
				this.buttonPromotions.setVisibility(View.VISIBLE);				
			}
			else {
				if (countryPickerOn == true)
				{
					countryPickerOn = false;
					
					adapter.UpdateList("COUNTRYCITY");
					countryButton.setVisibility(View.VISIBLE);
				}
				else
				{
					countryPickerOn = true;
					adapter.UpdateList("COUNTRY");
				}					
				this.buttonAdvancedSearch.setVisibility(View.GONE);
				this.buttonPromotions.setVisibility(View.GONE);				
			}
		}
	}

	/**
	 * Looks the drawable up by name in this package; getIdentifier returns 0 when no drawable has
	 * that name.
	 */
	public int getDrawableResource(Context context, String name) 
	{
		return context.getResources().getIdentifier(name, "drawable", "com.valvivia.restaurantguide");
	}
	
	/**
	 * Makes the country at index the selection, shows its flag and label, and persists its code;
	 * index must lie inside countryList. A country without cities closes the picker, while one
	 * with cities switches the list to its cities and leaves the picker layout's visibility
	 * unchanged.
	 */
	public void setCountry(int index)
	{			
		appState.countryIndex = index;
		
		appState.countrySelection = appState.countryList[appState.countryIndex].CountryCode;
		imageFlag.setImageResource(getDrawableResource(getApplicationContext(), "flag_" + appState.countrySelection.toLowerCase()));
		textCountry.setText(getString(getStringResource(getApplicationContext(), "Main_Label_Country_" + appState.countrySelection)));
		imageFlag.setVisibility(View.VISIBLE);	

		SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("countrySelection", appState.countrySelection);
		// commit writes synchronously, so the choice is stored before this method goes on.
		editor.commit();
		
		if ((this.appState.countryList[appState.countryIndex].countryCityList ==  null) || (appState.countryList[appState.countryIndex].countryCityList.length == 0))
		{
			pickerOn = false;
			countryPickerOn = false;
			layoutPicker.setVisibility(View.INVISIBLE);
			searchRestaurantsButton.setVisibility(View.VISIBLE);
			countryButton.setVisibility(View.VISIBLE);
			this.buttonAdvancedSearch.setVisibility(View.VISIBLE);
			this.buttonPromotions.setVisibility(View.VISIBLE);				
		}
		else {
			countryPickerOn = false;
			adapter.UpdateList("COUNTRYCITY");
			countryButton.setVisibility(View.VISIBLE);					
			this.buttonAdvancedSearch.setVisibility(View.GONE);
			this.buttonPromotions.setVisibility(View.GONE);				
		}		
	}
	
	/**
	 * The three items share the button's id and differ only in order 0, 1 and 2, which
	 * onContextItemSelected uses to tell them apart.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
			super.onCreateContextMenu(menu, v, menuInfo);		
			menu.setHeaderTitle(R.string.Main_AddPicture_Title);
			menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
			menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
			menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		
		if (item.getOrder()==0) {
			AddPhotoFunctions.CameraImageRequest(this);
			return true;
		}
		
		if (item.getOrder()==1) {			
			AddPhotoFunctions.LibraryImageRequest(this);
			return true;
		}
			
		// Order 2, the cancel item, is not handled, so the menu closes with nothing started.
		return false;
	}

	/**
	 * position indexes the city list of the currently indexed country, so countryIndex must not be
	 * -1. The city id goes through Integer.parseInt and must hold a decimal integer; the progress
	 * dialog opened here is closed by getLocationCompleted or getLocationFailed.
	 */
	public void loadCity(int position)
    {
		appState.cityId = appState.countryList[appState.countryIndex].countryCityList[position].Id;	
		appState.cityName = appState.countryList[appState.countryIndex].countryCityList[position].Name;	
		
		dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
	  	DataServices dataService = new DataServices();
		dataService.getLocation(Integer.parseInt(appState.cityId), "Main", this);
    }
	
	/**
	 * Code-group callbacks count toward the startup dialog whether they succeed or fail.
	 */
	public void loadCodeGroupCompleted(boolean result) {
		counter++;
		if (counter == 2) dialog.cancel();
	}

	public void loadCodeGroupFailed() {
		counter++;
		if (counter == 2) dialog.cancel();
	}

	/**
	 * Counts toward the startup dialog first, then returns early on a literal "401" reply without
	 * touching preferences. Otherwise each field present in the reply is copied into preferences
	 * under a user-prefixed key; because commit comes after the catch, fields stored before a
	 * JSONException are still saved.
	 */
	public void getMyProfileCompleted(String responseString) {
		counter++;
		if (counter==2) dialog.cancel();
		
		if ("401".equals(responseString)) {
			return;
		}
		
        SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		try {	            
            JSONObject jObject = new JSONObject(responseString);
			String Email;
            String FirstName;
            String LastName;
            String ScreenName;
            String Id;

            if (jObject.has("Email")) {
            	Email = jObject.getString("Email");
                editor.putString("userEmail", Email);
            }
            if (jObject.has("FirstName")) {
            	FirstName = jObject.getString("FirstName");
	            editor.putString("userFirstName", FirstName);
            }	
            if (jObject.has("LastName")) {
            	LastName = jObject.getString("LastName");
                editor.putString("userLastName", LastName);
            }
            if (jObject.has("ScreenName")) {
            	ScreenName = jObject.getString("ScreenName");
                editor.putString("userScreenName", ScreenName);
            }	            
            if (jObject.has("Id")) {
            	Id = jObject.getString("Id");
	            editor.putString("userId", Id);
            }	  
            if (jObject.has("UILanguage")) {
            	// Maps the numeric language to a code: 7 gives de, 12 fr, 16 it, 10 es and any
            	// other value en. If it differs from the current locale's language, the
            	// configuration is updated and the activity restarts itself with tabHome and
            	// clearCodeGroups set; for example 12 on an English device restarts in fr, while
            	// 12 on a French one changes nothing.
            	int UILanguage = jObject.getInt("UILanguage");
            	editor.putInt("userUILanguage", UILanguage);
            	String language_code = "en";
            	if (UILanguage == 7)
            		language_code = "de";
            	if (UILanguage == 12)
            		language_code = "fr";
            	if (UILanguage == 16)
            		language_code = "it";
            	if (UILanguage == 10)
            		language_code = "es";
            	
            	Resources res = getResources();
            	Configuration conf = res.getConfiguration();
            	if (!conf.locale.getLanguage().toLowerCase().equals(language_code.toLowerCase())) {
	            	conf.locale = new Locale(language_code.toLowerCase());
	            	res.updateConfiguration(conf, null);
	            	locationManager.removeUpdates(locationListener);
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("tabHome", true);
					intent.putExtra("clearCodeGroups", true);
					startActivity(intent);
					// finish does not end this method, so the editor commit below still runs.
					finish();
            	}
            }	                    
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();        
	}

	/**
	 * A failed profile request closes the startup dialog at once, even if other requests are still
	 * pending.
	 */
	public void getMyProfileFailed() {
		dialog.cancel();
	}

	/**
	 * Each call replaces codeGroup with a new instance bound to this activity.
	 */
	public void clearCodeGroups() {
		codeGroup = new CodeGroup(this);
		codeGroup.clearCodeGroup("CUISINE");
		codeGroup.clearCodeGroup("CUISINE_REGION");
		codeGroup.clearCodeGroup("CUISINE_STYLE");
		codeGroup.clearCodeGroup("CUISINE_SPECIAL");
		codeGroup.clearCodeGroup("AMENITY");		
	}
	
	public void loadCodeGroups() {
		codeGroup = new CodeGroup(this);
		codeGroup.loadCodeGroup("CUISINE_REGION", "Main");
		codeGroup.loadCodeGroup("CUISINE_STYLE", "Main");
		codeGroup.loadCodeGroup("CUISINE_SPECIAL", "Main");
		codeGroup.loadCodeGroup("AMENITY", "Main");		
	}
	
	/**
	 * Builds appState.countryList from the JSON array, then restores the saved country or, when
	 * none was saved, preselects the country of the mobile network.
	 */
	public void getCountriesCompleted(String responseString) {
		
		String carrierCountryCode = null;
		
		// The network country is read only without a saved selection, so carrierCountryIndex can
		// be set only then and a saved choice is never replaced by it.
		if (appState.countrySelection == null) {
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			carrierCountryCode = manager.getNetworkCountryIso().toUpperCase();
			// GB from the telephony service is rewritten to UK so it can match a CountryCode of
			// UK.
			if (carrierCountryCode.equalsIgnoreCase("GB"))
				carrierCountryCode = "UK";
		}
		
		try {		
			JSONArray jArray = new JSONArray(responseString);
			// The whole list is replaced on each reply; a JSONException part way leaves the later
			// entries null.
			appState.countryList = new Country[jArray.length()];
			int carrierCountryIndex = -1;
			for (int i = 0; i < jArray.length(); i++) {
				Country country = new Country();
				country.loadCountryData(jArray.getJSONObject(i));
				if (carrierCountryCode != null && carrierCountryCode.equalsIgnoreCase(country.CountryCode))
					carrierCountryIndex = i;
				appState.countryList[i] = country;					
			}
			
			for (int i = 0; i < jArray.length(); i++) {				
				Country country = appState.countryList[i];
				// With no saved selection this loop only resets countryIndex to -1.
				if (appState.countrySelection == null) {

					// land on country page
					appState.countryIndex = -1;
				} else if (country.CountryCode.equalsIgnoreCase(appState.countrySelection)) {
					// country selected previously - just show that screen
					if ((country.countryCityList != null) && (country.countryCityList.length > 0)) {
						
							// A saved country with cities reopens the picker on its city list and
							// makes its first city the current one.
							appState.countryIndex = i;
							appState.countrySelection = appState.countryList[appState.countryIndex].CountryCode;
												
							adapter.UpdateList("COUNTRYCITY");
							countryPickerOn = false;
							layoutPicker.setVisibility(View.VISIBLE);
							searchRestaurantsButton.setVisibility(View.INVISIBLE);
							countryButton.setVisibility(View.VISIBLE);					
							this.buttonAdvancedSearch.setVisibility(View.GONE);
							this.buttonPromotions.setVisibility(View.GONE);				
							appState.cityId = country.countryCityList[0].Id;	
							appState.cityName = country.countryCityList[0].Name;
					} else {
							// A saved country without cities shows the search buttons and clears
							// any current city; countryIndex is not updated here.
							this.buttonAdvancedSearch.setVisibility(View.VISIBLE);
							this.buttonPromotions.setVisibility(View.VISIBLE);
							
							appState.cityId = null;	
							appState.cityName = null;
					}
				}						
			}
			// Runs after both loops, so setCountry persists the network's country and switches the
			// list to its cities when it has any.
			if (carrierCountryIndex != -1) {
				setCountry(carrierCountryIndex);
			}			
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// Counted even when parsing failed, so the dialog can still close.
		counter++;
		if (counter==2) dialog.cancel();
	}

	public void signIn()
	{
		Intent intent = new Intent(this, SignInActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Closes the dialog directly instead of counting.
	 */
	public void getCountriesFailed() {
		dialog.cancel();
	}

	/**
	 * The parsed location is passed to the results screen as an extra; on a JSONException nothing
	 * opens, but the dialog is already closed.
	 */
	public void getLocationCompleted(String result) {
		dialog.cancel();		
        try {
            JSONObject jObject = new JSONObject(result);
            CLocation location = new CLocation();
            location.loadLocationDetails(jObject);
			locationManager.removeUpdates(locationListener);
			Intent intent = new Intent(this, RestaurantsListActivity.class);
			intent.putExtra("location", location);
			startActivity(intent);
						
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	public void getLocationFailed() {
		dialog.cancel();
	}
	
	/**
	 * The reply string is stored as the authorization token as received.
	 */
	public void loadApplicationTokenCompleted(String responseString) {
		dialog.cancel();
		appState.setAuthorizationToken(responseString);
	}

	public void loadApplicationTokenFailed() {
		dialog.cancel();
	}
	
	public void searchRestaurantsByCriteriaCompleted(String responseString) {		
	}
	
	public void searchRestaurantsByCriteriaFailed() {		
	}

	/**
	 * Registering and then clearing long-clickable means a long press does not show the menu; it
	 * opens only through this explicit call, from the button or from the addPhoto action.
	 */
	public void addPhotoButtonPressed() 
	{			
		registerForContextMenu(buttonAddPhoto);
		buttonAddPhoto.setLongClickable(false); 
		openContextMenu(buttonAddPhoto);
	}
}
