/*
 * Shows one restaurant on a map with a pin and offers directions from the device's position to it,
 * along with an add-photo context menu. onCreate reads the restaurant coordinates from the
 * launching intent, seeds the user's position from the last network fix and registers a GPS
 * listener that removes itself after its first fix; either source reveals the directions panel.
 * The directions button and the back key both stop location updates, and onActivityResult re-reads
 * the position when the maps app returns and passes camera and library results to
 * AddPhotoFunctions. locationManager, locationListener and myLocation are inherited fields shared
 * by these callbacks.
 */
package com.valvivia.restaurantguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.MapViewListener;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.ObservableMapView;

import java.util.List;

public class RestaurantMapActivity extends MyActivity {
	
	//Constants
	private static final int		CAMERA_PIC_REQUEST					= 1337;				//Camera request id							
	/**
	 * The four codes differ so onActivityResult can tell which launched activity is returning.
	 */
	private static final int 		LIBRARY_IMAGE_PICK 					= 1338;     		//Image picked from photo library request id
	private static final int 		ADD_PHOTO_REQUEST 					= 1339;        		//Photo add (choose where to get photo) request id
	private static final int		DIRECTIONS_MAPS						= 1340;				//Directions from maps.google request id
	
	/**
	 * Restaurant coordinates in degrees from the intent extras; they stay 0 when no extras were
	 * passed, which centres the map at 0,0.
	 */
	private double 					latitude, longitude;
	/**
	 * The same position in the integer microdegrees GeoPoint needs; MapOverlay reads it on every
	 * draw.
	 */
	private GeoPoint 				restaurantPoint;
	/**
	 * Made visible once a user position is known, from either the last network fix or the first
	 * GPS fix.
	 */
	private LinearLayout 			mapdirections, mapdirectionshadow;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/*
    	 * Stops location updates when the back key is pressed
    	 */
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Stopping GPS updates keeps the listener from firing after the activity is left;
				// returning super's result still lets the default back handling run.
				locationManager.removeUpdates(locationListener);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The maps app has returned, so the position is re-read from the last network fix; a null
		// fix keeps the previous myLocation.
		if(requestCode == DIRECTIONS_MAPS) {
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				myLocation = location;
			}
		} else
    		if(requestCode == ADD_PHOTO_REQUEST) {
    			// Runs whatever the result code, unlike the camera and library branches below,
    			// which act only on RESULT_OK.
    			AddPhotoFunctions.AddPhotoRequest(this);
    		} else
    			if (requestCode == CAMERA_PIC_REQUEST) {
    				if (resultCode == RESULT_OK) {
    					AddPhotoFunctions.CameraImageOK(data, this);
    				}
    			} else
    				if(requestCode == LIBRARY_IMAGE_PICK) {
    					if (resultCode == RESULT_OK) {
    						AddPhotoFunctions.LibraryImageOK(data, this);
    					}
    	    		}
	}
	    
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.restaurantmapactivity);
        
        addAppMenu();
                
        mapdirections = (LinearLayout) findViewById(R.id.mapdirections);
        mapdirectionshadow = (LinearLayout) findViewById(R.id.mapdirectionshadow);
        Button mapdirectionsbutton = (Button) findViewById(R.id.mapdirectionsbutton);
        mapdirectionsbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// GPS updates stop before handing off; the URL passes the user's position as saddr
        		// and the restaurant as daddr, each as "lat,lng".
        		locationManager.removeUpdates(locationListener);
        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + myLocation.getLatitude()+ "," + myLocation.getLongitude() + "&daddr=" + latitude + "," + longitude));
    			// Forces the Google Maps app. If no activity matches, starting it throws
    			// ActivityNotFoundException.
    			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
    			// Started for a result so the return lands in the DIRECTIONS_MAPS branch of
    			// onActivityResult.
    			startActivityForResult(intent, DIRECTIONS_MAPS);
    		};
        });
        
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // The last network fix gives an immediate, possibly stale, starting point; when it is null
        // the panel is left as laid out until GPS reports.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
        	myLocation = location;
        	mapdirections.setVisibility(View.VISIBLE);
        	mapdirectionshadow.setVisibility(View.VISIBLE);
        }
		
        // On a GPS fix it copies the coordinates into myLocation, unregisters itself and reveals
        // the directions panel, so only the first update is used.
        locationListener = new LocationListener() { 
			public void onLocationChanged(Location location) { 
				myLocation.setLatitude(location.getLatitude());
				myLocation.setLongitude(location.getLongitude());
				locationManager.removeUpdates(locationListener); 
				mapdirections.setVisibility(View.VISIBLE);
				mapdirectionshadow.setVisibility(View.VISIBLE);
			} 
		     
			public void onProviderDisabled(String provider){ 
			} 
		     
			public void onProviderEnabled(String provider) {} 
		     
			public void onStatusChanged(String provider, int status, Bundle extras) {} 
	    };
	    // Minimum time 0 and distance 0 ask for every GPS update; the listener removes itself
	    // after the first.
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	     
	       
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Coordinates arrive as strings, are parsed as float and widened to double; a missing
			// or non-numeric string throws here.
			latitude = Float.valueOf(extras.getString("latitude")).floatValue();			
			longitude = Float.valueOf(extras.getString("longitude")).floatValue();			
		}
		
		ObservableMapView mapView = (ObservableMapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated: 48.8584 becomes
		// about 48858400.
		restaurantPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		mapView.getController().setCenter(restaurantPoint);
		mapView.getController().setZoom(16);
		
		MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first leaves the pin overlay as the only overlay on the map.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);
        
        // All three callbacks are empty, so panning, zooming and taps on the map trigger nothing
        // here.
        mapView.setMapViewListener(new MapViewListener() {
			public void onPan(GeoPoint oldTopLeftGeoPoint, GeoPoint oldCenterGeoPoint, GeoPoint oldBottomRightGeoPoint, GeoPoint newTopLeftGeoPoint, GeoPoint newCenterGeoPoint, GeoPoint newBottomRightGeoPoint) {
			}

			public void onZoom(GeoPoint oldTopLeftGeoPoint, GeoPoint oldCenterGeoPoint, GeoPoint oldBottomRightGeoPoint, GeoPoint newTopLeftGeoPoint, GeoPoint newCenterGeoPoint, GeoPoint newBottomRightGeoPoint, int oldZoomLevel, int newZoomLevel) {
			}

			public void onClick(GeoPoint geopoint) {
			}
        });
	}
	
	/**
	 * Draws the pin bitmap at restaurantPoint.
	 */
	class MapOverlay extends Overlay
	{
		/**
		 * Projects restaurantPoint to screen pixels and decodes the pin bitmap on each redraw; the
		 * bitmap's top-left goes 5 px left and 26 px above the projected point, so that point lies
		 * 5 px in from the image's left edge and 26 px down from its top.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
		{
			super.draw(canvas, mapView, shadow);                   

			Point screenPts = new Point();
			mapView.getProjection().toPixels(restaurantPoint, screenPts);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mappin2);
			canvas.drawBitmap(bmp, screenPts.x-5, screenPts.y-26, null);
			return true;
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		                        
    	menu.setHeaderTitle(R.string.Main_AddPicture_Title);
    		
    	// The items share the view's id and differ only by order 0, 1, 2; onContextItemSelected
    	// dispatches on that order.
    	menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));	  
    	menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
    	menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}

	public boolean onContextItemSelected(MenuItem aItem) {
	    boolean methodResult = true;
	
		// Order 0 is the camera and 1 the library; Cancel, order 2, falls through and returns
		// false, marking the selection as unhandled.
		if(aItem.getOrder() == 0) {
	    	AddPhotoFunctions.CameraImageRequest(this);		        		
	    } else
		    if(aItem.getOrder() == 1) {
		    	AddPhotoFunctions.LibraryImageRequest(this);
		    } else methodResult = false;
	
		return methodResult;
	}

	protected boolean isRouteDisplayed() {
		// Reports that no route is shown on this map.
		return false;
	}
}
