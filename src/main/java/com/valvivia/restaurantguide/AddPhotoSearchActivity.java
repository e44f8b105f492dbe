/*
 * Shows a thumbnail of the photo in the shared temporary file and opens the system search dialog
 * so the user can pick a restaurant. Dismissing the search dialog reloads the addPhotoSearchFailed
 * flag and closes the screen. If a restaurant already came in the intent extras, the screen starts
 * AddPhotoDescriptionActivity with it and finishes at once. A RESULT_OK from a child screen is
 * passed on to this screen's caller.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchManager.OnDismissListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AddPhotoSearchActivity extends MyActivity {

	/**
	 * Request code used when starting AddPhotoDescriptionActivity.
	 */
	private static final int ADD_PHOTO_REQUEST = 1339;
	private boolean addPhotoSearchFailed;
	private Restaurant restaurant;
	private Bitmap addImage=null;
	private Uri fileUri;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode==Activity.RESULT_CANCELED) {
		}
		// Only RESULT_OK is passed up. Other result codes leave the screen open.
		if (resultCode==Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addphotosearchactivity);
        
        addAppMenu();
        
        SearchManager searches = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The stored addPhotoSearchFailed value 1 maps to true and anything else to false. The
		// screen finishes whenever the search dialog is dismissed.
		searches.setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
            	SharedPreferences settings = getSharedPreferences("Preferences",
        				Activity.MODE_PRIVATE);
            	addPhotoSearchFailed = (settings.getInt("addPhotoSearchFailed", 0)==1);
            	finish();
            }
        });		
		
		ImageView thumb = (ImageView) findViewById(R.id.thumb);
		
		fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mytable_temp.jpg"));
    	
		// A missing file finishes the screen. Other IO errors are only logged.
		try {
    		InputStream stream = getContentResolver().openInputStream(fileUri);
    		addImage = BitmapFactory.decodeStream(stream);
    		thumb.setImageBitmap(addImage);
    		stream.close();
		} catch (FileNotFoundException e) {
			finish();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        onSearchRequested();
        
        SharedPreferences settings = getSharedPreferences("Preferences",
    			Activity.MODE_PRIVATE);
		addPhotoSearchFailed = (settings.getInt("addPhotoSearchFailed", 0)==1);
        Bundle extras = getIntent().getExtras();
        if (extras!=null)
        {	
        	restaurant = (Restaurant) extras.getSerializable("restaurant");
        }
        // When a restaurant is supplied, the search step is skipped: the description screen is
        // started and this one finishes.
        if (restaurant!=null) {
        	Intent intent = new Intent(this, AddPhotoDescriptionActivity.class);
        	intent.putExtra("restaurant", restaurant);
    		startActivityForResult(intent,ADD_PHOTO_REQUEST);
    		finish();
    		// Stops location updates from the inherited listener, if one was registered.
    		if (locationListener!=null) locationManager.removeUpdates(locationListener);
        }
	}
	
}
