/*
 * Base map screen for the app's activities. onCreate must run first: it stores the application
 * object, makes sure one shared Location exists there, and prepares a location manager plus a
 * listener that copies each fix into that Location. addAppMenu, called after a layout is set, adds
 * a menu whose back button closes the screen. fadeIn and fadeOut play animation resources on a
 * view.
 */
package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.valvivia.restaurantguide.MyApplication;
import com.valvivia.restaurantguide.R;

public class MyActivity extends MapActivity {

	/**
	 * The application object, cast to MyApplication; it holds state shared between activities.
	 */
	public MyApplication appState;
	
	/**
	 * Same object as appState.myLocation, so a fix received in one activity is visible in all of
	 * them.
	 */
	public Location myLocation;
	protected LocationManager locationManager; 
	protected LocationListener locationListener;

    /**
     * Created once in onCreate with empty text and long duration, for reuse.
     */
    protected Toast toast;


	/**
	 * Finds the view named MainLayout by name at run time, so a layout holding a RelativeLayout
	 * with that id must already be set. The inflated menu is appended as its last child, drawn
	 * above the others.
	 */
	protected void addAppMenu() {
		
		RelativeLayout actvLayout = (RelativeLayout)findViewById(getResources().getIdentifier("MainLayout", "id", getPackageName()));			
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		appMenuHolder = new AppMenuViewHolder();
		appMenuHolder.layout = (RelativeLayout) inflater.inflate(R.layout.appmenu, null);
		appMenuHolder.appMenuBackButton = (LinearLayout)appMenuHolder.layout.findViewById(R.id.appMenuBackButton);
		appMenuHolder.appMenuBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyActivity.this.finish();
			}});
		
		actvLayout.addView(appMenuHolder.layout);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		
    	appState = ((MyApplication)getApplicationContext());		
    
    	// The user's position, one Location shared with appState.myLocation (0,0 until a position
    	// is known). Subclasses request and remove the updates; the listener moves it in place.
    	if (appState.myLocation == null) {
    		appState.myLocation = new Location("");
    		appState.myLocation.setLatitude(0);
    		appState.myLocation.setLongitude(0);
    	}
    	myLocation = appState.myLocation;
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	locationListener = new LocationListener() {
    		public void onLocationChanged(Location location) {
    			// Only latitude and longitude are copied, which keeps the shared object's
    			// identity, so references held elsewhere see the new position.
    			myLocation.setLatitude(location.getLatitude());
    			myLocation.setLongitude(location.getLongitude());
    		}
    		public void onStatusChanged(String provider, int status, Bundle extras) {}
    		public void onProviderEnabled(String provider) {}
    		public void onProviderDisabled(String provider) {}
    	};
    } 

    /**
     * Holds the views of the menu layout; addAppMenu fills only layout and appMenuBackButton.
     */
    public static class AppMenuViewHolder {
    	public RelativeLayout layout;
    	public LinearLayout appMenuButton;
    	public RelativeLayout appMenuLayout;
    	public LinearLayout appMenuBackButton;
    	
    	public RelativeLayout appmenu_home;
    	public RelativeLayout appmenu_search;
    	public RelativeLayout appmenu_advancedsearch;
    	public RelativeLayout appmenu_nearme;
    	public RelativeLayout appmenu_myfavourites;
    	public RelativeLayout appmenu_myreviews;
    	public RelativeLayout appmenu_myreservations;
    	public RelativeLayout appmenu_myprofile;
    	public RelativeLayout appmenu_addphoto;
    	public RelativeLayout appmenu_promotions;
    	public RelativeLayout appmenu_changecountry;
    	public TextView appmenu_country;     	
    	
    }
    private AppMenuViewHolder appMenuHolder;

	/**
	 * Resolves a string resource id from its name in the fixed package; returns 0 when no such
	 * resource exists.
	 */
	public int getStringResource(Context context, String string) {
        return context.getResources().getIdentifier(string, "string", "com.valvivia.restaurantguide");
    }
	
	/**
	 * Loads the animation resource on each call and starts it on v.
	 */
	public void fadeIn(View v) {
		 Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
		   R.anim.fadein);
		 
		 v.startAnimation(fadeInAnimation);

	}
	 
	public void fadeOut(View v) {
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
		   R.anim.fadeout);
		
		v.startAnimation(fadeOutAnimation);
	}

    /**
     * Required by MapActivity; this screen reports that no route is displayed.
     */
    protected boolean isRouteDisplayed() { return false; }
}
