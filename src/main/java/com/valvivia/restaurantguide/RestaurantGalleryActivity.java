/*
 * Shows the photos of a restaurant passed in the "restaurant" extra as full-screen pages of a
 * horizontal pager, the restaurant's own Photos first and then its UserPhotos. onCreate builds one
 * ImageView per photo and passes each URL to an ImageLoader while a progress dialog is shown.
 * ImageLoadCompleted closes the dialog once the reported count reaches the total. Switching to a
 * user photo that has a non-empty text shows a toast marking it as user-submitted.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.HorizontalPager;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.Restaurant;

public class RestaurantGalleryActivity extends Activity 
{
	 /**
	  * Screens with an index below numPhotos show restaurant photos; later screens show user
	  * photos.
	  */
	 private int numPhotos;
	 private int numUserPhotos;
	 private ProgressDialog dialog; 
	 ImageLoader imageLoader;
	 private Restaurant restaurant;
	 /**
	  * A single toast is reused, so each switch updates its text instead of stacking new toasts.
	  */
	 private Toast toast;
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurantgalleryactivity);
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        
        imageLoader=new ImageLoader(this,600,"GALLERY",0);
        // This stays up until ImageLoadCompleted reports every image loaded (with no photos, until
        // the loop below), or until the activity is destroyed.
        dialog = ProgressDialog.show(this, this.getString(R.string.Loader_Loading), 
				this.getString(R.string.Loader_PleaseWait), true);
		Bundle extras = getIntent().getExtras(); 
		restaurant = null;
		if (extras != null) 
		{
			// The extra is required: the code below dereferences restaurant without a check.
			restaurant =  (Restaurant) extras.getSerializable("restaurant");
		}
        
        HorizontalPager realViewSwitcher = new HorizontalPager(getApplicationContext());
		
        numPhotos = 0;
        numUserPhotos = 0;
        
        if(restaurant.Photos != null) numPhotos = restaurant.Photos.length;
        if(restaurant.UserPhotos != null)numUserPhotos = restaurant.UserPhotos.length; 
                
        // With 3 photos and 2 user photos, screens 0–2 show Photos[0..2] and screens 3–4 show
        // UserPhotos[0..1]. Each name is prefixed with urlDocument, as ReservationActivity does.
        for(int i=0;i<numPhotos+numUserPhotos;i++)
        {
        	String imageUrl;
        	if(i<numPhotos)
        		imageUrl = restaurant.Photos[i];
        	else
        		imageUrl = restaurant.UserPhotos[i-numPhotos];
        	imageUrl = getString(R.string.urlDocument) + imageUrl;
    		
        	
        	ImageView imageView = new ImageView( this );
        	imageView.setAdjustViewBounds(true);
        	imageView.setBackgroundColor(Color.BLACK);
        	realViewSwitcher.addView(imageView);

        	imageView.setTag(imageUrl);
        	imageLoader.DisplayImage(imageUrl,this,imageView);
        }
        // With no photos nothing is loaded, so the dialog is closed here.
        if(numPhotos+numUserPhotos==0)
        	dialog.cancel();
        
        // Replaces the inflated layout with the pager.
        setContentView(realViewSwitcher);
        realViewSwitcher.setOnScreenSwitchListener(onScreenSwitchListener);
    }

	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() 
	{
        public void onScreenSwitched(int screen) 
        {
			// screen minus numPhotos indexes UserPhotoTexts, so with 3 photos screen 4 reads entry
			// 1; UserPhotoTexts is read in step with UserPhotos.
			if(screen>=numPhotos && !(restaurant.UserPhotoTexts[screen - numPhotos]==null || restaurant.UserPhotoTexts[screen - numPhotos].compareTo("")==0))
			{
				toast.setText(RestaurantGalleryActivity.this.getString(R.string.RestaurantGallery_Label_UserSubmitted));
				toast.show();
			}        	
        }
    };  
    /**
     * Closes the dialog when numLoaded equals the total; with 3 photos and 2 user photos, it
     * closes at 5.
     */
    public void ImageLoadCompleted(int numLoaded) 
    {
        if(numPhotos+numUserPhotos==numLoaded)
    		dialog.cancel();
    }	

    @Override
    protected void onDestroy()
    {
    	// Images still loading must not keep the dialog's window beyond the activity.
    	dialog.dismiss();
    	super.onDestroy();
    }
    
}
