/*
 * Lists the reviews of the restaurant passed in the launching intent, loading them once through
 * DataServices and keeping them across configuration changes. onCreate either copies the array
 * retained by onRetainNonConfigurationInstance or shows a progress dialog and starts the request,
 * whose answer arrives in getRestaurantReviewsCompleted or getRestaurantReviewsFailed.
 * completedCalls records whether a load finished and so decides what is retained. The add-review
 * row sends users without a stored userId to sign in first, and an OK return from sign-in or
 * writing restarts the activity so the list and userId are read afresh.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.Review;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantReviewsActivity extends MyActivity {
	//Variables
	private String 								userId;
    private ListView 							reviewsListView;    
    private ProgressDialog						dialog;
    private RestaurantReviewsActivityAdapter 	adapter;
    /**
     * 0 while the reviews request is pending, 1 once a response was parsed into reviewList.
     */
    private int 								completedCalls;
    private Review[]							reviewList;
    private Restaurant							restaurant;
    
    //Constants
	private static final int		CAMERA_PIC_REQUEST					= 1337;				//Camera request id							
	private static final int 		LIBRARY_IMAGE_PICK 					= 1338;     		//Image picked from photo library request id
	private static final int 		ADD_PHOTO_REQUEST 					= 1339;        		//Photo add (choose where to get photo) request id
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// ADD_PHOTO_REQUEST is handled whatever the result code; camera and library results only
    	// on RESULT_OK.
    	if(requestCode == ADD_PHOTO_REQUEST) {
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
    			} else
    				if(resultCode == RESULT_OK) {	
						startActivity(getIntent());
						finish();
    				}	
	}
    
    public Object onRetainNonConfigurationInstance() {
		Review rlist[] = null;

		// While the load is pending the dialog is dismissed and null is retained, so the new
		// instance shows a fresh dialog and requests the reviews again.
		if (completedCalls != 1) {
			dialog.cancel();
		} else {
			// Retains copies made with the Review copy constructor; onCreate copies them once
			// more.
			rlist = new Review[reviewList.length];
			
			for(int i=0;i<reviewList.length;i++) {
				rlist[i] = new Review(reviewList[i]);
			}
		}

		return rlist;
	}
    
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.restaurantreviewsactivity);
        
        addAppMenu();
        
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        // null means no user is signed in; the add-review row then opens SignInActivity instead of
        // the write screen.
        userId = settings.getString("userId", null);
                
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			restaurant = (Restaurant)extras.getSerializable("restaurant");
		}
		
		LinearLayout addreview = (LinearLayout)findViewById(R.id.addreview);
		addreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userId==null) {
					signIn();
				} else {
					Intent intent = new Intent(RestaurantReviewsActivity.this, RestaurantWriteReviewActivity.class);
					intent.putExtra("restaurant", restaurant);
					// Request code 0 matches none of the photo codes, so an OK result falls to the
					// restart branch of onActivityResult.
					startActivityForResult(intent, 0);
				}
			}
		});
		
		reviewsListView = (ListView)findViewById(R.id.list);
		// The adapter starts with no reviews, showing an empty list until UpdateReviewList is
		// called.
		adapter = new RestaurantReviewsActivityAdapter(this, null, restaurant);
	    reviewsListView.setAdapter(adapter);	    
	    reviewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		adapter.onItemClick(position);
			}
	    });
		
		// Non-null only after a configuration change in which onRetainNonConfigurationInstance
		// returned the loaded reviews.
		Object data = getLastNonConfigurationInstance();
	    if (data != null) {
	    	completedCalls = 1;
	    	
	    	Review rlist[] = (Review[])data;
	    	reviewList = new Review[rlist.length];
	    	
	    	int i = 0;
	    	for(Review r : rlist) {
	    		reviewList[i++] = new Review(r);
	    	}
	    	
			adapter.UpdateReviewList(reviewList);
		} else {
			dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
			DataServices dataService = new DataServices();			
			// The id is turned into a string by concatenation; the answer arrives in
			// getRestaurantReviewsCompleted or getRestaurantReviewsFailed.
			dataService.getRestaurantReviews("" + restaurant.RestaurantId, this);
			completedCalls = 0;
		}
    }
    
    public void getRestaurantReviewsCompleted(String responseString) {
		// A null response closes the screen instead of showing an empty list.
		if(responseString == null) {
			dialog.cancel();
			finish();
    	} else {
    		dialog.cancel();
    		
    		try {
	    		// Expects a JSON array of review objects; each element fills one Review through
	    		// loadReviewData, keeping the array's order.
	    		JSONArray jReviews = new JSONArray(responseString);
	    		
	    		reviewList = new Review[jReviews.length()];
	    		
	    		for(int i=0; i<jReviews.length(); i++) {
	    			JSONObject jReview = jReviews.getJSONObject(i);
	    			Review review = new Review();
	    			review.loadReviewData(jReview, this);
	    			reviewList[i] = review;
	    		}
	    		
	    		completedCalls++;
	    		
				adapter.UpdateReviewList(reviewList);
			} catch (JSONException e) {
				// On a parse error the dialog is already gone, completedCalls stays 0 and the
				// adapter keeps its previous list.
				e.printStackTrace();
			}    		
    	}
	}
    
    /**
     * Only the dialog is dismissed; the activity stays open with an empty list.
     */
    public void getRestaurantReviewsFailed() {
    	dialog.cancel();
    }
    
	public void signIn() {
	    Intent intent = new Intent(this, SignInActivity.class);
		startActivityForResult(intent, 0);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		                        
    	menu.setHeaderTitle(R.string.Main_AddPicture_Title);
    		
    	menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));	  
    	menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
    	menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}

	public boolean onContextItemSelected(MenuItem aItem) {
	    boolean methodResult = true;
	
		// Order 0 is the camera and 1 the library; Cancel, order 2, falls through and returns
		// false.
		if(aItem.getOrder() == 0) {
	    	AddPhotoFunctions.CameraImageRequest(this);		        		
	    } else
		    if(aItem.getOrder() == 1) {
		    	AddPhotoFunctions.LibraryImageRequest(this);
		    } else methodResult = false;
	
		return methodResult;
	}
}
