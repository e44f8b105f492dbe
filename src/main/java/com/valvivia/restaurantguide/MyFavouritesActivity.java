/*
 * Shows the signed-in user's favourite restaurants. onCreate either restores a copied list kept
 * across a configuration change or, when credentials are stored, shows a progress dialog and asks
 * DataServices for the favourites. The request reports back through getUserFavoritesCompleted or
 * getUserFavoritesFailed. completedCalls records whether the list has loaded, and only then does
 * onRetainNonConfigurationInstance pass a copy to the next instance. Create and delete favourite
 * callbacks, like a successful sign-in, reload the screen by restarting this activity with its own
 * intent.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Restaurant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavouritesActivity extends MyActivity 
{
	private final Handler handler = new Handler();

	private Restaurant[] favouriteRestaurantsList;
	private MyFavouritesActivityAdapter adapter;
	private ListView favouritesListView;
	private CodeGroup codeGroup;

	/**
	 * 0 while the favourites request is outstanding and 1 once a list is loaded or restored;
	 * onRetainNonConfigurationInstance keeps the list only at 1.
	 */
	private int completedCalls;
	private String userId;
	ProgressDialog dialog;
	
	// ----------------------------------------------------------------------------------------------	
	// Constants
	
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST  = 1339;
	private static final int BUMP_API_REQUEST_CODE = 1330;

	// ----------------------------------------------------------------------------------------------	
	// Life-cycle management 

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.myfavouritesactivity);

    	addAppMenu();
    	
    	codeGroup = new CodeGroup(this);
    	// Loads the cuisine and cost-range code groups used with the list; their results come back
    	// through loadCodeGroupCompleted or loadCodeGroupFailed, which do nothing here.
    	codeGroup.loadCodeGroup("CUISINE", "MyFavourites");
    	codeGroup.loadCodeGroup("COST_RANGE", "MyFavourites");
    	
    	favouritesListView = (ListView) findViewById(R.id.list);
	   	adapter = new MyFavouritesActivityAdapter(this, null, codeGroup, dialog);
    	favouritesListView.setAdapter(adapter);
    	favouritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				adapter.onItemClick(position);
			}
		});
    	
    	// Get user favourites
    	final Object data = getLastNonConfigurationInstance();
    	// A retained list means the previous instance had finished loading. No request is made,
    	// and completedCalls is set to 1 so the list is kept again on the next change.
    	if (data != null)
    	{
    		completedCalls = 1;
    		// Each restaurant is rebuilt with the Restaurant copy constructor before the adapter
    		// gets the list.
    		Restaurant[] rlist = (Restaurant[])data;
    		this.favouriteRestaurantsList = new Restaurant[rlist.length];
    		int i=0;
    		for (Restaurant r : rlist)
    			this.favouriteRestaurantsList[i++] = new Restaurant(r);
    		
    		adapter.UpdateFavouriteList(this.favouriteRestaurantsList);
    	}
    	else
    	{
    		// Get user email-password from SharedPreferences
    		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);  
    		String loginEmail    = settings.getString("loginEmail", null);
    		String loginPassword = settings.getString("loginPassword", null);
    		userId               = settings.getString("userId", null);
    		// Without stored credentials the sign-in screen opens instead, and its successful
    		// result restarts this activity.
    		if (loginEmail == null || loginPassword == null)
    			signIn();
    		else
    		{
    			// The dialog is indeterminate and shown before the request starts, because every
    			// result callback cancels it.
    			dialog = ProgressDialog.show(MyFavouritesActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
    			DataServices dataService = new DataServices();
    			dataService.getUserFavorites(userId, this);
    			completedCalls = 0;
    		}
    	}
    }
	
	/**
	 * Any request code other than the photo codes, such as the 0 used by signIn, restarts this
	 * activity on RESULT_OK, so the favourites are fetched again with the new credentials.
	 */
	@SuppressWarnings("deprecation")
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
	    if (resultCode == RESULT_OK)
	    {
	    	// Get intent and finish
	    	startActivity(getIntent());
	    	finish();
	    }
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() 
    {
		// Keep a copy of the favourites list across configuration changes (only once fully loaded)
		Restaurant[] rlist = null;
		// While loading, the dialog is cancelled and null is returned, so the next instance starts
		// a fresh request.
		if (completedCalls != 1)
		{
			if (dialog != null)
				dialog.cancel();
		}
		else
		{
			// Each restaurant is copied, so the retained array is separate from the one this
			// instance's adapter holds.
			rlist = new Restaurant[favouriteRestaurantsList.length];
			for (int i=0; i<favouriteRestaurantsList.length; i++)
                rlist[i] = new Restaurant(favouriteRestaurantsList[i]);
		}
		return rlist;
    }
	
	// ----------------------------------------------------------------------------------------------
  	// Context menu
    
  	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }
 
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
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
	// Get/Post methods result processors
	
	// Get USER FAVORITES result processor
	public void getUserFavoritesCompleted(String responseString)
	{
		// The dialog shown before the request is closed first; a null response then closes the
		// screen.
		dialog.cancel();
		if (responseString == null)
			finish();
		else
		{
			try 
			{
				// The response must be a JSON array whose elements each hold their restaurant
				// under "Restaurant"; loadRestaurantListDetails fills each Restaurant from that
				// object.
				JSONArray favouriteRestaurantsArray = new JSONArray(responseString);				
				
				favouriteRestaurantsList = new Restaurant[favouriteRestaurantsArray.length()];
        		
				for (int i=0; i<favouriteRestaurantsArray.length(); i++)
        		{
					JSONObject jFavouriteRestaurant = favouriteRestaurantsArray.getJSONObject(i).getJSONObject("Restaurant");
					Restaurant favouriteRestaurant = new Restaurant();
					favouriteRestaurant.loadRestaurantListDetails(jFavouriteRestaurant, this);
					favouriteRestaurantsList[i] = favouriteRestaurant;
        		}
				
				// completedCalls goes from 0 to 1 only after the whole array has parsed; a
				// JSONException skips this and the adapter update, so the list is not retained.
				completedCalls += 1;
				adapter.UpdateFavouriteList(favouriteRestaurantsList);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	// Get USER FAVORITES failed
	public void getUserFavoritesFailed()
	{
		dialog.cancel();
	}
	
	// LOAD CODE GROUP result processor
	public void loadCodeGroupCompleted(boolean result)
	{
	}
	
	// LOAD CODE GROUP failed
	public void loadCodeGroupFailed()
	{
	}
	
	public void deleteFavoriteCompleted(String responseString)
	{
		 // Deleting a favourite reloads the list by relaunching this activity and finishing the
		 // current one.
		 dialog.cancel();
		 // Get intent and finish
		 startActivity(getIntent());
		 finish();
	}
	
	public void deleteFavoriteFailed()
	{
		 dialog.cancel();
	}
	
	public void createFavoriteCompleted(String responseString)
	{
		 // Unlike the delete path, this checks dialog for null, because dialog is only set when
		 // onCreate starts the favourites fetch.
		 if (dialog != null)
			 dialog.cancel();
		 // Get intent and finish
		 startActivity(getIntent());
		 finish();
	}
	
	public void createFavoriteFailed()
	{
		 if (dialog != null)
			 dialog.cancel();
	}
    
    // ----------------------------------------------------------------------------------------------
    // Helper methods
    
    public void signIn()
    {	
	    Intent intent = new Intent(MyFavouritesActivity.this, SignInActivity.class);
	   	// Passes tab 2 to SignInActivity; request code 0 brings a successful sign-in back through
	   	// onActivityResult, which restarts this screen.
	   	intent.putExtra("tab", 2);
		startActivityForResult(intent, 0);
    }
}
