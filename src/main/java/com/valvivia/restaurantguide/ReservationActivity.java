/*
 * Shows one reservation passed in the launching Intent, together with its restaurant's map pin,
 * address and thumbnail, and lets the user cancel it or open the restaurant's details or map.
 * onCreate reads the serialized Reservation and Restaurant extras. When no restaurant came along,
 * it shows a progress dialog and asks DataServices for the details, which come back through
 * loadRestaurantDetailsCompleted or loadRestaurantDetailsFailed. Cancelling goes from a
 * confirmation alert through showProgressDialog to DataServices.cancelReservation, which reports
 * back through cancelReservationCompleted or cancelReservationFailed. Each of these callbacks
 * cancels the shared dialog field, so it must be set before they run.
 */
package com.valvivia.restaurantguide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Reservation;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationActivity extends MyActivity 
{
	/**
	 * Set in showRestaurantData and read by MapOverlay.draw to place the pin, so it is null until
	 * the restaurant is shown.
	 */
	private GeoPoint restaurantPoint;
	private ImageLoader imageLoader;
	/**
	 * Taken from the "reservation" extra; onCreate dereferences it without a check after reading
	 * the extras, so the activity requires that extra.
	 */
	private Reservation reservation;
	/**
	 * Null until the extra supplies it or loadRestaurantDetailsCompleted parses it; the two click
	 * handlers check it before use.
	 */
	private Restaurant restaurant;
	/**
	 * The progress dialog currently open; showProgressDialog replaces it, and every completion or
	 * failure callback cancels whichever dialog it points at.
	 */
	private ProgressDialog dialog;  
	/**
	 * Request codes that onActivityResult tells apart.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST  = 1339;
	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}	
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The add-photo result is forwarded whatever its resultCode, while camera and library
		// results are handled only on RESULT_OK; any other request code is ignored.
		if(requestCode == ADD_PHOTO_REQUEST)
		{
			AddPhotoFunctions.AddPhotoRequest(this);
		}
		else if(requestCode == CAMERA_PIC_REQUEST)
		{
			if (resultCode == RESULT_OK) 
			{  
				AddPhotoFunctions.CameraImageOK(data, this);
			}
		}
		else if(requestCode == LIBRARY_IMAGE_PICK)
		{
			if (resultCode == RESULT_OK) 
			{  
				AddPhotoFunctions.LibraryImageOK(data,this);
			}
		}
	}
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reservationactivity);
        addAppMenu();
        
        Bundle extras = getIntent().getExtras(); 
		reservation = null;
		if (extras != null) 
		{
			// A missing "restaurant" extra leaves restaurant null, which selects the loading path
			// below.
			reservation = (Reservation) extras.getSerializable("reservation");
			restaurant =  (Restaurant) extras.getSerializable("restaurant");
		}	
        // Built before the branch below because showRestaurantData, called directly or later from
        // the load callback, uses it.
        imageLoader=new ImageLoader(getApplicationContext(),70,"THUMB",0);
		// The load is asynchronous: the rest of onCreate runs meanwhile and fills the screen from
		// reservation alone, and the dialog stays up until a load callback cancels it.
		if(restaurant == null)
		{
			dialog = ProgressDialog.show(this, this.getString(R.string.Loader_Loading), 
					this.getString(R.string.Loader_PleaseWait), true);
			DataServices dataService = new DataServices();
			dataService.loadRestaurantDetails(reservation.RestaurantId, "Reservation",this);
		}
		else
		{
			showRestaurantData();
		}
		
		// restaurant name and icon. (for clicking on the restaurant profile)
		LinearLayout restaurantprofile = (LinearLayout) findViewById(R.id.restaurantprofile);
		restaurantprofile.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(ReservationActivity.this, RestaurantDetailsActivity.class);
				// Until the restaurant has loaded, the reservation's own restaurant id is used.
				intent.putExtra("restaurantId", ""+(restaurant != null ? restaurant.RestaurantId : reservation.RestaurantId));
				startActivity(intent);
			}
		});	
		
		// Cancel reservation button
		Button cancelbutton = (Button) findViewById(R.id.cancelbutton);
		cancelbutton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
		    	// The No button closes the dialog and does nothing else.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ReservationActivity.this);
		    	builder.setTitle(getString(R.string.Reservation_Alert_ReservationCancelConfirm_Title));
		    	builder.setIcon(R.drawable.iconnew);
		    	builder.setMessage(getString(R.string.Reservation_Alert_ReservationCancelConfirm_Text));
				builder.setNegativeButton(getString(R.string.Reservation_Alert_ReservationCancelConfirm_Button_No), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						
					}	
				});	
				builder.setPositiveButton(getString(R.string.Reservation_Alert_ReservationCancelConfirm_Button_Yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						
						// The progress dialog opened here is closed by cancelReservationCompleted
						// or cancelReservationFailed.
						ReservationActivity.this.showProgressDialog();
						DataServices dataService = new DataServices();
						dataService.cancelReservation(reservation.Id, ReservationActivity.this);
						
					}	
				});	
				builder.show();
			}
		});
		
		// Map button (for clicking on the map)
		LinearLayout mapClick = (LinearLayout) findViewById(R.id.mapclick);
		mapClick.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Without the loaded restaurant there is no position to show.
				if (restaurant == null) return;
				Intent intent = new Intent(ReservationActivity.this, RestaurantMapActivity.class);
				intent.putExtra("restaurantId", ""+restaurant.RestaurantId);
				intent.putExtra("restaurantName", restaurant.Name);
				intent.putExtra("latitude", ""+restaurant.Latitude);
				intent.putExtra("longitude", ""+restaurant.Longitude);
				startActivity(intent);
			}
		});
		
		// Description title and text
		TextView descriptiontitle = (TextView) findViewById(R.id.descriptiontitle);
		TextView descriptiontext = (TextView) findViewById(R.id.descriptiontext);
		
		// Remove the cancel button if the reservation is cancelled or the reservation time has passed
		Date nowTime = new Date();
		// A positive compareTo means now is after ReservationTime; for example, a reservation at
		// 19:00 viewed at 19:05 loses its cancel bar. A cancelled reservation also gets the
		// cancelled title, and its description is collapsed to zero height.
		if(reservation.CancellationTime != null || nowTime.compareTo(reservation.ReservationTime) > 0)
		{
			if(reservation.CancellationTime != null)
			{
				descriptiontitle.setText(getString(R.string.Reservation_Label_CancelledReservation));
				descriptiontext.setVisibility(View.INVISIBLE);	
				descriptiontext.setHeight(0);
			}
			
			// Hide cancel bar
			LinearLayout cancelbarshadow = (LinearLayout) findViewById(R.id.cancelbarshadow);
			LinearLayout cancelbar = (LinearLayout) findViewById(R.id.cancelbar);
			cancelbarshadow.setVisibility(View.INVISIBLE);	
			cancelbar.setVisibility(View.INVISIBLE);	
			       
			// Remove margins from the layout
			LinearLayout linlayout = (LinearLayout) findViewById(R.id.layout);
	        // Rebuilds the layout's params from the current ones with all margins set to zero,
	        // then sets them as LinearLayout params.
	        android.view.ViewGroup.MarginLayoutParams marginParams = new android.view.ViewGroup.MarginLayoutParams(linlayout.getLayoutParams());
	        marginParams.setMargins(0, 0, 0, 0);
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
	        linlayout.setLayoutParams(layoutParams);
		}

		// set the date and party size for the reservation
		TextView reservationinfo = (TextView) findViewById(R.id.reservationinfo);
		// The time pattern is applied with the locale taken from the R.string.locale resource,
		// followed by the party count and the persons label.
		reservationinfo.setText(reservation.ReservationTimeFormatted("EEE d MMM yyyy, HH:mm",getString(R.string.locale)) +
				" - " + reservation.PartyCount + " " + getString(R.string.MyReservations_Label_Persons));
	
		// set the name of the restaurant
		TextView restaurantNameText = (TextView) findViewById(R.id.restaurantname);
		restaurantNameText.setText(reservation.RestaurantName.toUpperCase());
		
		// set the reservation number
		TextView reservationnumbertext = (TextView) findViewById(R.id.reservationnumbertext);
		reservationnumbertext.setText(reservation.Id);
		
		// If the reservation has a promo code then show it
		LinearLayout promocodeline = (LinearLayout) findViewById(R.id.promocodeline);
		LinearLayout promocodelayout = (LinearLayout) findViewById(R.id.promocodelayout);
		TextView promocodetext = (TextView) findViewById(R.id.promocodetext);
		TextView promocodetitle = (TextView) findViewById(R.id.promocodetitle);
		TextView promocodedescription = (TextView) findViewById(R.id.promocodedescription);
		// The promo lines are made visible only for a non-null, non-empty code; otherwise their
		// visibility is left as the layout sets it.
		if(reservation.PromoCode != null && !reservation.PromoCode.equalsIgnoreCase(""))
		{
			promocodeline.setVisibility(View.VISIBLE);
			promocodelayout.setVisibility(View.VISIBLE);
			promocodetext.setText(reservation.PromoCode);
			promocodetitle.setText(reservation.PromoCodeTitle);
			promocodedescription.setText(reservation.PromoCodeDescription);
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		// The order values 0, 1 and 2 are what onContextItemSelected tests, and each item's id is
		// the clicked view's id.
		menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));  
		menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));  
		menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));  
	}
	@Override  
	public boolean onContextItemSelected(MenuItem item) 
	{  
		// Order 2, the Cancel entry, falls through to return false.
		if(item.getOrder()==0)
			AddPhotoFunctions.CameraImageRequest(this);
		else if(item.getOrder()==1)
			AddPhotoFunctions.LibraryImageRequest(this);
		else
			return false;
		return true;
	}  
	

	
	/**
	 * Callback for the details request made in onCreate.
	 */
	public void loadRestaurantDetailsCompleted(String responseString)
	{
		// No response at all is a failed load: restaurant stays null.
		if (responseString == null)
		{
			loadRestaurantDetailsFailed();
			return;
		}
		// If new JSONObject rejects the response, the exception is only printed and restaurant
		// stays null, so the map and thumbnail are never filled.
		try 
		{
			JSONObject jObject = new JSONObject(responseString);
			restaurant = new Restaurant();
			restaurant.loadRestaurantDetails(jObject,this);
			showRestaurantData();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
        // Runs after success and after a caught JSONException alike, so the dialog closes either
        // way.
        dialog.cancel();
	}
	
	/**
	 * Requires restaurant to be non-null; it is called from onCreate when the extra is present, or
	 * after a successful load.
	 */
	public void showRestaurantData()
	{
		// Set the map
		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(false);    		
		// GeoPoint takes microdegrees, so a latitude of 52.370216 becomes 52370216 after scaling
		// by 1E6 and truncating to int.
		restaurantPoint = new GeoPoint((int)( restaurant.Latitude * 1E6 ),(int)( restaurant.Longitude * 1E6 ));				
		mapView.getController().setCenter(restaurantPoint);
		mapView.getController().setZoom(16);	
		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first keeps a single pin if this method runs again.
		mapOverlays.clear();
		mapOverlays.add(mapOverlay);
		
		// set address text
		TextView restaurantAddressText = (TextView) findViewById(R.id.restaurantaddress);
		restaurantAddressText.setText(""+restaurant.Street+", "+restaurant.City);
		
		// set thumbnail image
		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
	    // The source is picked in this order: Thumbnail as a full URL, else the first entry of
	    // Photos, else the first entry of UserPhotos, the last two prefixed with urlDocument. Each
	    // branch tags the view with its URL before handing it to imageLoader.
	    if(restaurant.Thumbnail!=null)
	    {
	    	String imageUrl=restaurant.Thumbnail;
	    	thumbnail.setTag(imageUrl);
	    	this.imageLoader.DisplayImage(imageUrl,this,thumbnail);
	    }
	    else if(restaurant.Photos!=null)
	    {
	    	String imageUrl = (getString(R.string.urlDocument) + restaurant.Photos[0]);
	    	thumbnail.setTag(imageUrl);
	    	this.imageLoader.DisplayImage(imageUrl,this,thumbnail);
	    }    
	    else if(restaurant.UserPhotos!=null)
	    {
	    	String imageUrl = (getString(R.string.urlDocument) + restaurant.UserPhotos[0]);
	    	thumbnail.setTag(imageUrl);
	    	this.imageLoader.DisplayImage(imageUrl,this,thumbnail);
	    }        
	    else
	    {
	    	ReservationActivity.this.hideView(findViewById(R.id.thumbnail));
	    }
	}
	
	/**
	 * Zeroes the height as well as setting GONE.
	 */
	private void hideView(View view)
	{
		view.getLayoutParams().height = 0;
		view.setVisibility(View.GONE);
	}

	
	
	/**
	 * Only closes the dialog: restaurant stays null, so the map section stays unfilled and map
	 * clicks do nothing.
	 */
	public void loadRestaurantDetailsFailed()
	{
        dialog.cancel();
	}
	
	/**
	 * Draws the pin bitmap at restaurantPoint. It is only added in showRestaurantData, after restaurantPoint is set.
	 */
	class MapOverlay extends Overlay
	{     
	    /**
	     * Decodes the pin bitmap again on every draw.
	     */
	    @Override
	    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	    {
	        super.draw(canvas, mapView, shadow);                   

	        Point screenPts = new Point();
	        // Projects restaurantPoint to screen pixels for the map's current position and zoom.
	        mapView.getProjection().toPixels(restaurantPoint, screenPts);

	        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mappin2);       
	        // The offsets move the bitmap left and up from the projected point; a point at (200,
	        // 300) draws the bitmap from (195, 274).
	        canvas.drawBitmap(bmp, screenPts.x-5, screenPts.y-26, null);         
	        return true;
	    }
	}
	
	/**
	 * Both reservation-fetch callbacks only close the dialog; the response is ignored.
	 */
	public void getReservationCompleted(String responseString)
	{
        dialog.cancel();
	}
	public void getReservationFailed()
	{
        dialog.cancel();
	}

	/**
	 * The response is ignored. After the progress dialog closes, a notice is shown, and its OK
	 * button returns RESULT_OK to the caller and finishes the activity.
	 */
	public void cancelReservationCompleted(String responseString)
	{
        dialog.cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(this.getString(R.string.Reservation_Alert_ReservationCancelled_Title));
    	builder.setIcon(R.drawable.iconnew);
    	builder.setMessage(this.getString(R.string.Reservation_Alert_ReservationCancelled_Text));
		builder.setNeutralButton(this.getString(R.string.Reservation_Alert_ReservationCancelled_Button_OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				setResult(RESULT_OK);
				finish();
			}	
		});	
		builder.show();
	}
	/**
	 * Only closes the dialog: no message is shown and the activity stays open.
	 */
	public void cancelReservationFailed()
	{
        dialog.cancel();
		
	}
	/**
	 * Overwrites the dialog field, so the callbacks cancel this new dialog.
	 */
	public void showProgressDialog()
	{
		dialog = ProgressDialog.show(this, this.getString(R.string.Loader_Loading), 
				this.getString(R.string.Loader_PleaseWait), true);		
	}
}
