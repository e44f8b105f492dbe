/*
 * Shows the "more" screen, with rows for reservations, reviews, favourites and profile, a
 * nearby-restaurants search, an advanced search and a logout button. The four account rows share
 * one rule: with no stored login email or password they open SignInActivity. Otherwise they stop
 * the location updates inherited from MyActivity and open their screen for a result with request
 * code 0. onActivityResult sends photo request codes to AddPhotoFunctions and treats any other
 * code as a return from those screens, restarting this activity on success so the logged-in layout
 * is rebuilt. Logout clears the stored user keys and returns to MainActivity.
 */
package com.valvivia.restaurantguide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.MyActivity;

public class MoreActivity extends MyActivity
{
	// ----------------------------------------------------------------------------------------------
	// Constants

	private static final int CAMERA_PIC_REQUEST = 1337;
	/**
	 * Request codes compared in onActivityResult; any other code, including the 0 used by signIn
	 * and the account rows, falls into its last branch.
	 */
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST  = 1339;
	
	// ----------------------------------------------------------------------------------------------	
	// Life-cycle management 
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.moreactivity);

    	addAppMenu();
    	
    	RelativeLayout myReservations = (RelativeLayout) findViewById(R.id.myReservations);
    	myReservations.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// Credentials are read again on each click rather than once in onCreate, so a
				// sign-in completed in the meantime counts.
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);  
		    	String loginEmail    = settings.getString("loginEmail", null);
		    	String loginPassword = settings.getString("loginPassword", null);
		    	if (loginEmail == null || loginPassword == null)
		    	     signIn();
		    	else
		    	{
		    		// Location updates are stopped before leaving for another screen; the same
		    		// step comes before each navigation here.
		    		locationManager.removeUpdates(locationListener);
		    		
		    		Intent intent = new Intent(MoreActivity.this, MyReservationsActivity.class);
	   				startActivityForResult(intent, 0);
		    	}
			}
		});
    	
    	RelativeLayout myReviews = (RelativeLayout) findViewById(R.id.myReviews);
    	myReviews.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);  
		    	String loginEmail    = settings.getString("loginEmail", null);
		    	String loginPassword = settings.getString("loginPassword", null);
		    	if (loginEmail == null || loginPassword == null)
		    	     signIn();
		    	else
		    	{
		    		locationManager.removeUpdates(locationListener);
		    		
		    		Intent intent = new Intent(MoreActivity.this, MyReviewsActivity.class);
	   				startActivityForResult(intent, 0);
		    	}
			}
		});
    	
    	RelativeLayout myFavourites = (RelativeLayout) findViewById(R.id.myFavourites);
    	myFavourites.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);  
		    	String loginEmail    = settings.getString("loginEmail", null);
		    	String loginPassword = settings.getString("loginPassword", null);
		    	if (loginEmail == null || loginPassword == null)
		    	     signIn();
		    	else
		    	{
		    		locationManager.removeUpdates(locationListener);
		    		
		    		Intent intent = new Intent(MoreActivity.this, MyFavouritesActivity.class);
	   				startActivityForResult(intent, 0);
		    	}
			}
		});
    	
    	RelativeLayout myProfile = (RelativeLayout) findViewById(R.id.myProfile);
    	myProfile.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);  
		    	String loginEmail    = settings.getString("loginEmail", null);
		    	String loginPassword = settings.getString("loginPassword", null);
		    	if (loginEmail == null || loginPassword == null)
		    	     signIn();
		    	else
		    	{
		    		locationManager.removeUpdates(locationListener);
		    		
		    		Intent intent = new Intent(MoreActivity.this, MyProfileActivity.class);
	   				startActivityForResult(intent, 0);
		    	}
			}
		});
    	
    	RelativeLayout nearMe = (RelativeLayout) findViewById(R.id.nearMe);
    	nearMe.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// A location of exactly 0,0 is taken as having no fix yet. The user is told
				// location is off, and GPS updates are requested with no minimum time or distance,
				// so a later tap can use the new fix.
				if (myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0)
				{
					toast.setText(getString(R.string.Main_Error_LocationOff));
					toast.show();
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				}
				else
				{
					locationManager.removeUpdates(locationListener);
					
					Intent intent = new Intent(MoreActivity.this, RestaurantsListActivity.class);
					// Coordinates and search radius are passed as string extras; the radius
					// "1000000" goes through unchanged.
					intent.putExtra("latitude", ""+myLocation.getLatitude());
					intent.putExtra("longitude", ""+myLocation.getLongitude());
					intent.putExtra("distance", "1000000");
    				startActivity(intent);
				}
			}
		});
    	
    	RelativeLayout advancedSearch = (RelativeLayout) findViewById(R.id.advancedSearch);
    	advancedSearch.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				locationManager.removeUpdates(locationListener);
				
				Intent intent = new Intent(MoreActivity.this, AdvancedSearchActivity.class);
				// With no country chosen yet, the main screen opens its country picker instead.
				if (appState.countrySelection == null)
					intent = new Intent(MoreActivity.this, MainActivity.class).putExtra("tabHome", true).putExtra("action", "changeCountry");
				startActivity(intent);
			}
		});
    	
    	 // Only the positive button does anything; the negative button matches no case, so the
    	 // dialog simply closes.
    	 final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int which) 
             {
                 switch (which)
                 { 
                     case DialogInterface.BUTTON_POSITIVE:
                    	 // Local reference obtained from the application context; the logged-in
                    	 // flag is cleared before the stored keys are.
                    	 MyApplication appState = ((MyApplication)getApplicationContext());
         				 appState.setLoggedIn(false);
         					
         				 // Clear stored user data in SharedPreferences
         				 SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
         				 SharedPreferences.Editor editor = settings.edit();
         				 // Putting null through SharedPreferences.Editor removes each key, so
         				 // later getString calls return their null default and the account rows
         				 // treat the user as signed out.
         				 editor.putString("userEmail", null);
         				 editor.putString("userFirstName", null);
         				 editor.putString("userLastName", null);
         				 editor.putString("userScreenName", null);
         				 editor.putString("userId", null);
         				 editor.putString("loginEmail", null);
         				 editor.putString("loginPassword", null);
         				 // commit writes synchronously, so the keys are gone before MainActivity
         				 // starts reading them.
         				 editor.commit();
         				 
         				locationManager.removeUpdates(locationListener);

         				// Redirect to Home page
         				Intent intent = new Intent(MoreActivity.this, MainActivity.class);
   						startActivity(intent);
                    	 
                         break;
                 }
             }
         };
    	
    	RelativeLayout logoutButton = (RelativeLayout) findViewById(R.id.logoutButton);
    	logoutButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
		           AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this);
		           // Both Yes and No route to dialogClickListener, which tells them apart by the
		           // button constant.
		           builder.setMessage(getString(R.string.More_Alert_Logout_Text))
		               .setPositiveButton(getString(R.string.More_Alert_Button_Yes), dialogClickListener)
		               .setNegativeButton(getString(R.string.More_Alert_Button_No), dialogClickListener)
		               .setTitle(getString(R.string.More_Button_Logout))
		               .setIcon(R.drawable.iconnew).show();
			}
		});
    	
    	LinearLayout logoutButtonShadow = (LinearLayout)findViewById(R.id.logoutButtonShadow);
    	
    	// Get user email-password from SharedPreferences
    	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);  
    	String loginEmail    = settings.getString("loginEmail", null);
    	String loginPassword = settings.getString("loginPassword", null);
    	// The logout button and its shadow are hidden when no credentials are stored. They come
    	// back only when onCreate runs again, for example after onActivityResult restarts the
    	// activity following a sign-in.
    	if (loginEmail == null || loginPassword == null)
    	{
    		logoutButton.setVisibility(View.GONE);
    		logoutButtonShadow.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Photo request codes go to AddPhotoFunctions; camera and library results are used only on
     * RESULT_OK, while ADD_PHOTO_REQUEST is handled whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Check which request we're responding to 
	    if (requestCode == ADD_PHOTO_REQUEST)
	       AddPhotoFunctions.AddPhotoRequest(this);	    	
	    else
	    if (requestCode == CAMERA_PIC_REQUEST)
		{
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK)
	           AddPhotoFunctions.CameraImageOK(data, this);
	    }
	    else
	    if (requestCode == LIBRARY_IMAGE_PICK)
	    {
	    	// Make sure the request was successful
	        if (resultCode == RESULT_OK)
	        	AddPhotoFunctions.LibraryImageOK(data, this);
	    }
	    else
	    {
	    	// Request code 0 (sign-in or an account screen) lands here. On RESULT_OK the activity
	    	// relaunches itself with its own intent and finishes, so the rows and the logout
	    	// visibility are rebuilt.
	    	if (resultCode == RESULT_OK)
			{
	    		// Get intent and finish
				startActivity(getIntent());
	    		finish();
			}
	    	else
	    	{
	    		// Otherwise the last known network-provider location replaces myLocation for the
	    		// nearby search; when there is none, the old value stays.
	    		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    			if (lastLocation != null)
    				myLocation = lastLocation;

	    	}
	    }
    }
    
    // ----------------------------------------------------------------------------------------------
  	// Context menu
    
  	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        // The three items share the clicked view's id and differ only in order (0 take picture, 1
        // library photo, 2 cancel), which onContextItemSelected uses to dispatch.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }
 
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // Order 0 starts the camera request and order 1 the library pick; order 2 (cancel) returns
        // false, leaving the selection unhandled.
        if (item.getOrder() == 0) 
        	AddPhotoFunctions.CameraImageRequest(this);
        else
        if (item.getOrder() == 1) 
        	AddPhotoFunctions.LibraryImageRequest(this);
        else
        	return false;
        
        return true;
    }
    
    // ----------------------------------------------------------------------------------------------
    // Helper methods
    
    public void signIn()
    {	
	    // Started with request code 0, so a successful sign-in returns through onActivityResult's
	    // last branch and restarts this screen.
	    Intent intent = new Intent(MoreActivity.this, SignInActivity.class);
		startActivityForResult(intent, 0);
    }


}
