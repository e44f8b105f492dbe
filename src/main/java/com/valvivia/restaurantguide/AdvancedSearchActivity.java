/*
 * Collects restaurant search criteria and launches RestaurantsListActivity with them as intent
 * extras. The criteria are a location found by name or the device position, a date, a half-hour
 * time slot and a party size. Typing three or more characters in the location field shows a
 * progress dialog and calls DataServices.searchLocationsByName. searchLocationsByNameCompleted
 * parses the JSON reply into locationList, and showLocationsSelector turns that list into tappable
 * rows. dateTime is shared state: the date picker changes its day, the spinner listener changes
 * its hour and minute, and the confirm button formats it. Photo requests made from the context
 * menu are handled in onActivityResult.
 */
package com.valvivia.restaurantguide;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.Country;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.MyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSearchActivity extends MyActivity {
	
	/**
	 * onActivityResult dispatches on these three request codes; any other code only refreshes
	 * myLocation from the network provider.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;

	/**
	 * Passed to showDialog by the date views and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	private ScrollView scrollview;
	private TextView restaurantNameTextView;
	private LinearLayout locationsSelector;
	private Country country;
	/**
	 * Current search results; null means no suggestion rows. Handlers set it to null before
	 * calling showLocationsSelector so that the rows are removed.
	 */
	private CLocation[] locationList;
	/**
	 * 0 means no location is chosen, and the confirm button then falls back to myLocation
	 * coordinates.
	 */
	private int locationId;
	private String searchString;
	private String locationName;
	private String reservationTime;
	private String[] reservableTimes;
	/**
	 * Holds both the chosen date and the chosen time of day; the two pickers each overwrite only
	 * their own part.
	 */
	private Date dateTime;
	/**
	 * The minus and plus buttons keep this between 1 and 50.
	 */
	private int numberOfPersons;
	private MathHelpers mh;
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat timeFormatter;
	private Spinner spinner;
	private ImageView[] imageViews;
	private ProgressDialog dialog;

	private DatePickerDialog.OnDateSetListener mDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			// The day is set last, from the 1st, so it cannot overflow into the next month of the
			// date it starts from.
			dateTime.setDate(1);
			dateTime.setMonth(monthOfYear);
			// Date.setYear counts years from 1900, and DatePicker months are already 0-based as
			// setMonth expects. The hours and minutes of dateTime are left unchanged.
			dateTime.setYear(year - 1900);
			dateTime.setDate(dayOfMonth);
			
			TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
			dateTextView.setText(dateFormatter.format(dateTime));
		}
	};
	

	/**
	 * For ADD_PHOTO_REQUEST the result code is not checked; for camera and library picks the data
	 * is used only on RESULT_OK. myLocation is overwritten only when the network provider has a
	 * last known fix.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AdvancedSearchActivity.ADD_PHOTO_REQUEST) {
			AddPhotoFunctions.AddPhotoRequest(this);
		} else
        if (requestCode == AdvancedSearchActivity.CAMERA_PIC_REQUEST) { 
            if (resultCode == RESULT_OK)  {
            	AddPhotoFunctions.CameraImageOK(data, this);
            }
        }
        else
        if (requestCode == AdvancedSearchActivity.LIBRARY_IMAGE_PICK) { 
            if (resultCode == RESULT_OK)  {
            	AddPhotoFunctions.LibraryImageOK(data, this);
            }
        } else {
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation != null) {
				myLocation = lastLocation;
			}
        }
	}
	
	 /**
	  * Stops the GPS updates that the confirm button may have requested before the default back
	  * handling finishes the activity.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			locationManager.removeUpdates(locationListener);
		}
		return super.onKeyDown(keyCode, event);
	}
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsearchactivity);
		addAppMenu();
		
		locationsSelector = (LinearLayout) findViewById(R.id.locationsSelector);
		// A countryIndex of -1 falls back to the first country in the list.
		country = appState.countryList[appState.countryIndex == -1 ? 0 : appState.countryIndex];
		searchString = "";
		locationId = 0;

		dateTime = new Date();
		mh = new MathHelpers();
		// The start time is two hours from now, rounded by MathHelpers. If the rounded time does
		// not land on :00 or :30, no slot matches below and the spinner starts at index 0.
		dateTime = mh.roundDateTimeValue(mh.addDateTimeMinutesInterval(dateTime, 2 * 60));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		
		dateFormatter = new SimpleDateFormat("d MMMM yyyy (EEE)");
		timeFormatter = new SimpleDateFormat("HH:mm");
		
		// There are 48 half-hour slots. Slot i has hour i/2 and minute 30 when i is odd, so slot
		// 19 is "9:30" and slot 0 is "0:00"; hours are not zero-padded.
		reservableTimes = new String[48];
    	int spinner_index = 0;
		for (int i = 0; i < 48; i++){
			reservableTimes[i] = "" + (i/2) + ":" + ((i % 2 == 1) ? "30" : "00") ;
			if ((calendar.get(Calendar.HOUR_OF_DAY) == (i/2)) && (calendar.get(Calendar.MINUTE) == ((i % 2 == 1) ? 30 : 0))) {
				spinner_index = i;
			}
		}

		spinner = (Spinner) findViewById(R.id.spinner);

		scrollview = (ScrollView) findViewById(R.id.scrollview);
		restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reservableTimes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter); 
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener()); 
		
		// Setting the initial selection makes the spinner report a selection.
		// MyOnItemSelectedListener ignores its first call so that this report does not overwrite
		// dateTime.
		spinner.setSelection(spinner_index);
		
		numberOfPersons = 2;

		TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
		TextView timeTextView = (TextView) findViewById(R.id.timeTextView);
		TextView numberOfPersonsTextView = (TextView) findViewById(R.id.numberOfPersonsTextView);
		ImageView timeTextViewSelector = (ImageView) findViewById(R.id.timeTextViewSelector);
		ImageView dateTextViewSelector = (ImageView) findViewById(R.id.dateTextViewSelector);
		
		dateTextView.setText(dateFormatter.format(dateTime));
		timeTextView.setText(timeFormatter.format(dateTime));
		numberOfPersonsTextView.setText("" + numberOfPersons);
		
		EditText locationEditText = (EditText) findViewById(R.id.locationEditText);
		
		locationEditText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				String searchTerm = locationEditText.getText().toString();
				// A row tap stores FullName in locationName before putting it in the field. The
				// text then matches case-insensitively, so the watcher does not start a new search
				// for the chosen location.
				if ((locationName == null) || (!locationName.equalsIgnoreCase(searchTerm))) {
					locationName = searchTerm;
					// Fewer than 3 characters clears the list and the chosen location instead of
					// searching. Starting a search resets locationId to 0 until results arrive.
					if (searchTerm.length() >= 3) {
						dialog = ProgressDialog.show(AdvancedSearchActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
						DataServices dataService = new DataServices();
						dataService.searchLocationsByName(searchTerm, "AdvancedSearch", AdvancedSearchActivity.this);
						locationId = 0;
					} else {
						locationList = null;
						locationId = 0;
						showLocationsSelector();
					}
				}
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void	onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		TextView locationTextView = (TextView) findViewById(R.id.locationTextView);
		// The country label comes from a string resource whose name is built from
		// "Main_Label_Country_" and countrySelection, looked up through getStringResource.
		locationTextView.setText(getString(R.string.AdvancedSearch_Label_Location) + " (" + getString(getStringResource(getApplicationContext(), "Main_Label_Country_" + appState.countrySelection)) + ")");
		Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				locationList = null;
				showLocationsSelector();
				// With neither a chosen location nor a fix (0,0), GPS updates are started and nothing is
				// launched. The user must confirm again once myLocation is set.
				boolean noFix = (myLocation.getLatitude() == 0) && (myLocation.getLongitude() == 0);
				if ((locationId == 0) && noFix) {
					toast.setText(getString(R.string.AdvancedSearch_Error_LocationNeeded_Description));
					toast.show();
					locationManager.removeUpdates(locationListener);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				}
				// This condition is the negation of the one above, so each tap either requests GPS
				// updates or launches the list, never both.
				if ((locationId != 0) || !noFix) {
					ArrayList<String> amenities = new ArrayList<String>();
					EditText restaurantNameEditText = (EditText) findViewById(R.id.restaurantNameEditText);
					locationManager.removeUpdates(locationListener);
					Intent intent = new Intent(AdvancedSearchActivity.this, RestaurantsListActivity.class);
					intent.putExtra("restaurantName", (restaurantNameEditText.getText() == null) ? null : restaurantNameEditText.getText().toString());
					intent.putExtra("locationId", locationId);
					// With a chosen location, the coordinates and distance are sent as null and
					// the list relies on locationId. Otherwise latitude and longitude are sent as
					// strings, with distance "20000".
					intent.putExtra("latitude", (locationId == 0) ? ""+myLocation.getLatitude() : null);
					intent.putExtra("longitude", (locationId == 0) ? ""+myLocation.getLongitude() : null);
					intent.putExtra("distance", (locationId == 0) ? "20000" : null);
					String costRange = null;
					intent.putExtra("costRange", costRange);
					// The local time is sent without a time zone, for example "…T19:30:00" for a
					// 19:30 slot.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					intent.putExtra("dateTime", df.format(dateTime));
					intent.putExtra("numberOfPersons", numberOfPersons);
					String cuisineRegion = null;
					String cuisineStyle = null;
					String cuisineSpecial = null;
					intent.putExtra("cuisineRegion", cuisineRegion);
					intent.putExtra("cuisineStyle", cuisineStyle);
					intent.putExtra("cuisineSpecial", cuisineSpecial);
					intent.putExtra("amenities", amenities);
					startActivity(intent);
				}
			}
		});

		dateTextViewSelector.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each date and time opener hides the keyboard and drops any pending location
				// suggestions before showing its picker.
				hideKeyboard();
				locationList = null;
				hideLocationsSelector();
				showDialog(DATE_DIALOG_ID);
			}
		});

		dateTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				locationList = null;
				hideLocationsSelector();
				showDialog(DATE_DIALOG_ID);
			}
		});

		timeTextViewSelector.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			     if (spinner != null) {
					locationList = null;
					hideLocationsSelector();
			         // Opens the spinner's drop-down, so the hidden spinner acts as the time
			         // picker.
			         spinner.performClick();
			     }
			}
		});

		timeTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			     if (spinner != null) {
					locationList = null;
					hideLocationsSelector();
			         spinner.performClick();
			     }
			}
		});

		numberOfPersonsTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		ImageView numberOfPersonsMinus = (ImageView) findViewById(R.id.numberOfPersonsMinus);
		numberOfPersonsMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the location suggestions; showLocationsSelector with a null list only
				// empties the rows and scrolls the view.
				hideKeyboard();
				locationList = null;
				showLocationsSelector();
				// The count never goes below one person.
				if (numberOfPersons > 1) {
					numberOfPersons--;
				}
				TextView numberOfPersonsTextView = (TextView) findViewById(R.id.numberOfPersonsTextView);
				numberOfPersonsTextView.setText("" + numberOfPersons);
			}
		});

		ImageView numberOfPersonsPlus = (ImageView) findViewById(R.id.numberOfPersonsPlus);
		numberOfPersonsPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				locationList = null;
				showLocationsSelector();
				// The count is capped at 50 persons.
				if (numberOfPersons < 50) {
					numberOfPersons++;
				}
				TextView numberOfPersonsTextView = (TextView) findViewById(R.id.numberOfPersonsTextView);
				numberOfPersonsTextView.setText("" + numberOfPersons);
			}
		});
    }
 

    /**
     * The three items differ only by their order value 0, 1 or 2, which onContextItemSelected uses
     * to tell them apart; each item's id is the clicked view's id.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {  
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture)); 
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto)); 
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel)); 
    } 

    /**
     * Order 0 starts a camera capture and order 1 a library pick; both stop location updates
     * first. Cancel (order 2) returns false.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean bSelectionMade = true;
    	if         (item.getOrder() == 0) {
    		locationManager.removeUpdates(locationListener);
    		AddPhotoFunctions.CameraImageRequest(this);
    	} else
    	if  (item.getOrder() == 1) {
    		locationManager.removeUpdates(locationListener);
    		AddPhotoFunctions.LibraryImageRequest(this);
    	} else bSelectionMade = false;
    	return bSelectionMade;
    } 

    /**
     * Activity-managed dialogs are created once per id and then reused. The picker therefore
     * starts at dateTime as it was when first opened, and later opens keep its own last state.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DATE_DIALOG_ID:
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTime(dateTime);
        	dialog = new DatePickerDialog(
        			this, 
        			mDateSetListener, 
        			calendar.get(Calendar.YEAR),
        			calendar.get(Calendar.MONTH), 
        			calendar.get(Calendar.DAY_OF_MONTH)); 
        	
        	break;
        }
        return dialog;
    }

	public void loadCodeGroupCompleted(boolean codeGroupsLoaded) 
	{
	}

	public void loadCodeGroupFailed() 
	{
	}
	
	public void hideLocationsSelector(){
		locationsSelector.removeAllViews();
	}

	/**
	 * Always clears the old rows and scrolls so that the location area sits below the restaurant
	 * name. It then adds one row per entry in locationList. Each row's view id is its index, which
	 * the click handler uses to find the matching CLocation.
	 */
	public void showLocationsSelector(){
		hideLocationsSelector();
		scrollview.scrollTo(0, restaurantNameTextView.getBottom());
		if (locationList != null){
			for (int i = 0; i < locationList.length; i++){
				RelativeLayout layout = new RelativeLayout(this);
	            layout.setId(i);
	            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	            		ViewGroup.LayoutParams.WRAP_CONTENT));
		           
	            layout.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Copies the tapped entry into locationName and locationId, shows its name
	    				// in the field and clears the list, which removes all rows.
	    				int i = v.getId();
	    				locationName = locationList[i].FullName;
	    				locationId = locationList[i].LocationId;
	    				EditText locationEditText = (EditText) findViewById(R.id.locationEditText);
	    				locationEditText.setText(locationName);
	    				locationList = null;
	    				showLocationsSelector();
	    			}
	            });

	            TextView textView = new TextView(this);			
				textView.setText(locationList[i].FullName);
	            textView.setTextColor(Color.BLACK);
	            textView.setPadding(10, 10, 10, 10);
				textView.setTextSize(18f);
	            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	            		ViewGroup.LayoutParams.WRAP_CONTENT));
	            layout.addView(textView);
				locationsSelector.addView(layout);
			}
		}
	}
	
	/**
	 * The progress dialog opened when the search started is dismissed first. Until the user taps a
	 * row, locationId is preset to the first result. An empty array leaves locationId at 0 and
	 * shows no rows.
	 */
	public void searchLocationsByNameCompleted(String responseString) {
		dialog.cancel();
		try {
			JSONArray locationsArray = new JSONArray(responseString);
			locationList = new CLocation[locationsArray.length()];
			for (int i = 0; i < locationsArray.length(); i++) {
				JSONObject jLocation = locationsArray.getJSONObject(i);
				CLocation location = new CLocation();
				location.loadLocationDetails(jLocation);
				locationList[i] = location;
				if (i == 0) {
					locationId = location.LocationId;
				}
			}
			showLocationsSelector();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void searchLocationsByNameFailed(){
		dialog.cancel();
	}

	
	/**
	 * getIdentifier returns 0 when no string resource has the given name in this package.
	 */
	public int getStringResource(Context context, String name) {
    	return context.getResources().getIdentifier(name, "string", "com.valvivia.restaurantguide"); 
	}
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		/**
		 * Counts onItemSelected calls so that the first one, caused by the initial setSelection,
		 * can be skipped.
		 */
		int selectCounter;

		public MyOnItemSelectedListener(){
			selectCounter = 0;
		}
		
	    /**
	     * Keeps the date part of dateTime and replaces only the hour and minute with the slot at
	     * pos. For example, pos 39 sets 19:30. The text of the slot is kept in reservationTime.
	     */
	    public void	onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	if (selectCounter > 0) {
				reservationTime = parent.getItemAtPosition(pos).toString();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateTime);
				calendar.set(Calendar.HOUR_OF_DAY, pos/2);
				calendar.set(Calendar.MINUTE, (pos % 2 == 1) ? 30 : 0);
				dateTime = calendar.getTime();
				TextView timeTextView = (TextView) findViewById(R.id.timeTextView);
				timeTextView.setText(timeFormatter.format(dateTime));
	    	}
			selectCounter++;
	    }

	    public void	onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}

	public void hideKeyboard() {   
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		// check if no view has focus:
		View v = this.getCurrentFocus();
		if (v == null) return;
		// With HIDE_NOT_ALWAYS, a keyboard that the user opened explicitly stays visible.
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
