/*
 * Runs a restaurant search from a search intent and lists the results so the user can pick one for
 * a photo. The filter is either a position filter, when latitude, longitude and distance extras
 * are given, or a name match within the selected country. DataServices returns the search result
 * asynchronously to searchRestaurantsByCriteriaCompleted, which parses the JSON into Restaurant
 * objects for the adapter. Finished results are copied across configuration changes through
 * onRetainNonConfigurationInstance, so a rotation does not search again. completedCalls controls
 * when the dialog is closed and whether data is retained.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* ASYNCH OBJECT */
public class AddPhotoSearchResultsActivity extends MyActivity {

	private CodeGroup codeGroup;
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	/**
	 * Page size, sent to the search as MaxResultsCount.
	 */
	private static final int PAGING = 20;
	private AddPhotoSearchResultsActivityAdapter adapter;
	public double latitude;
	public double longitude;
	private int distance;
	public boolean nearby;
	private HashMap<String,Object> postData;
	private String searchString;
	private String searchCriteria;
	private Restaurant[] restaurantList;
	private ProgressDialog dialog;
	/**
	 * 0 while the search is pending, 1 once it has completed or its results were restored.
	 */
	private int completedCalls;
	private ListView restaurantsList;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key reopens the search screen instead of returning to the previous one, and
        // consumes nothing (returns false).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent(this, AddPhotoSearchActivity.class);
    		startActivityForResult(intent,ADD_PHOTO_REQUEST);
    		finish();
            return false;
        }
        else
            return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// RESULT_CANCELED and RESULT_OK both close this screen. Only the OK result is passed up.
		if (resultCode==Activity.RESULT_CANCELED) {
			finish();
		}
		if (resultCode==Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object[] dataArray=null;
		// If the search has not finished, nothing is retained and the dialog is cancelled. The new
		// instance then gets null and searches again if its intent is ACTION_SEARCH.
		if (completedCalls!=1) {
			if (dialog!=null) dialog.cancel();
		} else {
			// Only slot 0 is filled. The restaurants are copied with the Restaurant copy
			// constructor.
			dataArray = new Object[2];
			Restaurant[] newRestaurantList;
			if (restaurantList==null) {
				newRestaurantList = null;
			} else {
				newRestaurantList = new Restaurant[restaurantList.length];
				int i=0;
				for (Restaurant restaurant : restaurantList) {
					newRestaurantList[i++] = new Restaurant(restaurant);
				}
			}
			dataArray[0] = newRestaurantList;
		}
		return dataArray;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The mode is decided from the extras before super.onCreate and before the adapter is
		// built, because the adapter receives nearby.
		nearby=false;
        Bundle extras = getIntent().getExtras();
        if (extras!=null)
        {	
        	// A latitude extra switches on nearby mode. Longitude and distance must then be
        	// present and numeric, or parsing throws. The coordinates go through float before
        	// being stored as doubles.
        	if (extras.getString("latitude")!=null)
        	{
        		nearby=true;
        		latitude = Float.parseFloat(extras.getString("latitude"));
        		longitude = Float.parseFloat(extras.getString("longitude"));
        		distance = Integer.parseInt(extras.getString("distance"));
        	}
        }
		super.onCreate(savedInstanceState);
        setContentView(R.layout.addphotosearchresultsactivity);
        
        addAppMenu();
		
        codeGroup=new CodeGroup(this);
    	codeGroup.loadCodeGroup("CUISINE","AddPhotoSearchResults");
    	codeGroup.loadCodeGroup("COST_RANGE","AddPhotoSearchResults");
        
    	restaurantsList = (ListView) findViewById(R.id.list);
        adapter = new AddPhotoSearchResultsActivityAdapter(this,codeGroup,nearby);
        restaurantsList.setAdapter(adapter);
        restaurantsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.onItemClick(position);
			}
		});
        
        // Non-null only after a configuration change in which the previous instance had completed
        // its search.
        Object data=getLastNonConfigurationInstance();
        if (data==null) {
			Intent intent = getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            	searchString = intent.getStringExtra(SearchManager.QUERY);
            	adapter.searchString = searchString;
            	dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
                DataServices dataService = new DataServices();
                postData=new HashMap<String, Object>();
                if (nearby) {
                    // For example, latitude 45.5, longitude 9.2 and distance 500 give
                    // "POSITION(45.5,9.2,500)", sorted by DISTANCE. Otherwise single quotes are
                    // removed from the query, so "O'Hara" becomes 'OHara' inside the quoted NAME
                    // term.
                    searchCriteria="POSITION("+latitude+","+longitude+","+distance+")";
                    String[] sortFields={"DISTANCE"};
                    postData.put("SortFields",sortFields);
                } else {
                    searchCriteria = "AND(NAME !?! \'"+searchString.replace("'", "")+"\',COUNTRY = \'"+appState.countrySelection+"\')";
                }
                postData.put("Filter",searchCriteria);
                postData.put("MaxResultsCount",PAGING);
                dataService.searchRestaurantsByCriteria(postData, false, "AddPhotoSearchResults", this);
                completedCalls=0;
            }
        } else {
        	// Restored results count as completed, so another rotation retains them again.
        	completedCalls=1;
            Restaurant[] oldRestaurantList = (Restaurant[]) ((Object[])data)[0];
            if (oldRestaurantList==null) {
            	restaurantList = null;
            } else {
            	restaurantList = new Restaurant[oldRestaurantList.length];
            	int i=0;
            	for (Restaurant oldRestaurant : oldRestaurantList) {
            		restaurantList[i++] = new Restaurant(oldRestaurant);
            	}
            }
            adapter.UpdateRestaurantList(restaurantList);
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (item.getOrder()==0) {
    		// The camera and library results come back to onActivityResult, which looks only at
    		// the resultCode.
    		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
    		return true;
    	} else 
    	if (item.getOrder()==1) {
    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
            intent.setType("image/*");
            startActivityForResult(intent, LIBRARY_IMAGE_PICK);
    		return true;
    	} else return false;
    }
	
	/* CALLED IN BY ASYNCH */
	public void searchRestaurantsByCriteriaCompleted(String responseString) {
		try {
			JSONObject response=new JSONObject(responseString);
			JSONArray results = response.getJSONArray("Results");
			// The array holds one Restaurant per JSON result, in server order.
			restaurantList=new Restaurant[results.length()];
			for (int i=0;i<results.length();i++)
			{
				JSONObject jRestaurant = results.getJSONObject(i);
				Restaurant restaurant=new Restaurant();
				restaurant.loadRestaurantListDetails(jRestaurant, this);
				restaurantList[i] = restaurant;
			}
			adapter.UpdateRestaurantList(restaurantList);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		// The counter increases even if parsing failed, so the dialog is still dismissed.
		completedCalls++;
        if (completedCalls==1) {
        	dialog.cancel();
        	adapter.updateList();
        }
	}
	/**
	 * A failed search only dismisses the dialog. completedCalls stays 0, so a rotation will not
	 * retain any data.
	 */
	public void searchRestaurantsByCriteriaFailed() {
		dialog.cancel();
	}
	/**
	 * Callbacks for the two code group loads started in onCreate. They take no action here.
	 */
	public void loadCodeGroupCompleted(boolean result) {}
	public void loadCodeGroupFailed() {}
	/* CALLED IN BY ASYNCH END */
	
}
