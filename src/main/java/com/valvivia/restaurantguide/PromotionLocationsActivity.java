/*
 * Shows a two-section list: promotions at the location nearest the user ("Near me"), then every
 * promo-code location in the selected country ("Cities"). On a fresh start onCreate asks
 * DataServices for the locations. Its callback finds the nearest one by flat distance, and if that
 * is close enough it requests that location's promotions before calling showList; otherwise it
 * calls showList directly. showList builds the section items, and StandardArrayAdapter sends
 * positions below promotionListLength to promotion rows and the rest to city rows. The dialog
 * field is shared: each request shows a new progress dialog, and the matching callback cancels it.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Promotion;
import com.valvivia.restaurantguide.Logic.SectionListAdapter;
import com.valvivia.restaurantguide.Logic.SectionListItem;
import com.valvivia.restaurantguide.Logic.SectionListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionLocationsActivity extends MyActivity {
    
    public CLocation[] locationList;
    public Promotion[] promotionList;
    /**
     * Number of leading list rows that are promotions, set in showList; getItemViewType, getView
     * and the click handlers all split positions on it.
     */
    public int promotionListLength;
    
    private StandardArrayAdapter arrayAdapter;
    private SectionListView listView;
    private SectionListAdapter sectionAdapter;
    private ProgressDialog dialog;
    
    private ImageLoader imageLoader;
    
    /**
     * The nearest location must be at most this far away, as measured by
     * MathHelpers.getFlatDistance, for its promotions to be loaded into the near-me section.
     */
    private final static int PROMOTIONSNEARMEDISTANCE = 20;

    CodeGroup codeGroup;

    /**
     * Built anew on every getView call and never attached to the row view, so it only groups the
     * view lookups within that one call.
     */
    public static class PromotionViewHolder {
        public LinearLayout layout;
    	public TextView title;
        public TextView description;
    	public TextView valid;
     	public TextView code;
    	public TextView name;
        public TextView cuisines;
    	public ImageView thumbnail;
    	public Button bookWithPromotion;
    }
    public static class LocationViewHolder {
        public TextView text;
    }
 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
       
    	super.onCreate(savedInstanceState);
 
        setContentView(R.layout.promotionlocationsactivity);
      
        addAppMenu();
        
        imageLoader = new ImageLoader(getApplicationContext(), 70, "THUMB", 0);
        
        promotionListLength = 0;
        
        ListView list = (ListView) findViewById(R.id.list);
        	
        // These code groups let getValueForKey turn cuisine keys into display text when promotions
        // are parsed; a key with no value at that point is shown as the raw key.
        codeGroup = new CodeGroup(this);
	    codeGroup.loadCodeGroup("CUISINE_REGION", "PromotionLocations");
	    codeGroup.loadCodeGroup("CUISINE_STYLE", "PromotionLocations");
	    codeGroup.loadCodeGroup("CUISINE_SPECIAL", "PromotionLocations");
    	
        // Null on a fresh start, so the loading dialog is shown and locations are requested;
        // otherwise the value is cast to a CLocation array and each entry is copied with the
        // CLocation copy constructor.
        final Object data = getLastNonConfigurationInstance();
        if (data == null) {
    		dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
   
        	DataServices dataService = new DataServices();
        	dataService.getPromocodeLocationsInCountry(appState.countrySelection, this);
    	} else {
    		CLocation[] retainedLocationList = (CLocation[])data;
        	locationList = new CLocation[retainedLocationList.length];    
            int i = 0;
    	    for (CLocation retainedLocation:retainedLocationList) {
    	        locationList[i++] = new CLocation(retainedLocation);
    	    }
    	}
    }
    
    /**
     * Add Image Context Menu
     */
    @Override
    public void onCreateContextMenu (ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo){
    	super.onCreateContextMenu(contextMenu, view, menuInfo);
    	
    	contextMenu.setHeaderTitle(R.string.Main_AddPicture_Title);
    	contextMenu.add(0, view.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
    	contextMenu.add(0, view.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
    	contextMenu.add(0, view.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }
    
    /**
     * Context Menu Item Selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	boolean result = true;
      	// The order values match the add calls in onCreateContextMenu: 0 takes a picture, 1 picks
      	// a library photo, and anything else (Cancel, order 2) returns false as unhandled.
      	if (menuItem.getOrder()==0) {
    		AddPhotoFunctions.CameraImageRequest(this);
    	} else if (menuItem.getOrder()==1) {
    		AddPhotoFunctions.LibraryImageRequest(this);
    	} else {
    		result = false;
    	}
    	return result;
    }
   
	/**
     * Load Promo Locations
     */
    public void getPromocodeLocationsInCountryCompleted(String strResponse) {
		// A null response cancels the dialog and closes the activity, with no list shown.
		if (strResponse==null){
			dialog.cancel();
			finish();
		} else {
    		dialog.cancel();
    		
		    try {
				JSONArray array = new JSONArray(strResponse);
        		locationList = new CLocation[array.length()];   
				// Starts at a large value so the first location replaces it. The comparison is
				// strict, so on a tie the earlier index is kept: distances 5, 3, 3 give index 1.
				double shortestDistance = 999999.0;
				int shortestDistanceIndex = 0;
				for (int i = 0; i < array.length(); i++){
					JSONObject jObject = array.getJSONObject(i);  
                    CLocation location = new CLocation();
		            location.loadLocationDetails(jObject);
		            locationList[i] = location;
		            
		            MathHelpers mathHelpers = new MathHelpers();
		            // Needs appState.myLocation to be non-null for every location in the response.
		            double flatDistance = mathHelpers.getFlatDistance(location.Latitude,location.Longitude,appState.myLocation.getLatitude(),appState.myLocation.getLongitude());
		            if (shortestDistance>flatDistance){
		            	shortestDistance=flatDistance;
		            	shortestDistanceIndex=i;
		            }
				}
				
				// The length check covers an empty response, where index 0 would not exist. For
				// example, a nearest distance of 12 loads promotions, while 25 goes straight to
				// showList with promotionList still null, so only cities appear.
				if (locationList.length>0 && shortestDistance<=PROMOTIONSNEARMEDISTANCE){
					CLocation location = locationList[shortestDistanceIndex];
					loadPromotionsInLocation(location.LocationId);
				} else {   	
					showList();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Replaces the dialog field with a new progress dialog, which
     * getPromocodeRestaurantsInLocationCompleted or Failed then cancels.
     */
    public void loadPromotionsInLocation(int locationId){
		dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
	    DataServices dataService = new DataServices();
	    dataService.getPromocodeRestaurantsInLocation("" + locationId, appState.countrySelection, "PromotionLocations", this);
    }
    
    /**
     * Only closes the dialog; no list is built after a failed location request.
     */
    public void getPromocodeLocationsInCountryFailed() {
        dialog.cancel();
    }
 
    /**
     * Callbacks for the code group loads; nothing here reacts to them.
     */
    public void loadCodeGroupCompleted(boolean result) {
	}

	public void loadCodeGroupFailed() {
	}

    /**
     * Data Services callback - Load Promo Restaurants
     */
    public void getPromocodeRestaurantsInLocationCompleted(String strResponse) {
		if (strResponse==null){
			dialog.cancel();
			finish();
		} else {
    		dialog.cancel();
    		
		    try {
				JSONArray array = new JSONArray(strResponse);
				promotionList = new Promotion[array.length()];   
				for (int i = 0; i < array.length(); i++){
					JSONObject jObject = array.getJSONObject(i);  
                    Promotion promotion = new Promotion();
		            promotion.loadPromotionDetails(jObject,this);
                    // cuisines gathers region, style and special values into one " | "-separated
                    // string, and each group also gets its own string. A separator is added only
                    // when the string is non-empty. For example, region key A and style keys B and
                    // C, translated to a, b and c, give Cuisine "a | b | c", CuisineRegion "a" and
                    // CuisineStyle "b | c".
                    String cuisines = "";
                    String cuisineRegion = "";
                    // When a group has no keys, its per-group restaurant field is left as
                    // loadPromotionDetails set it.
                    if (promotion.restaurant.CuisinesRegion!=null && promotion.restaurant.CuisinesRegion.length>0) {
                        for (int j=0;j<promotion.restaurant.CuisinesRegion.length;j++) {
                            if (!cuisines.equalsIgnoreCase("")) {cuisines = cuisines + " | ";}
                            if (!cuisineRegion.equalsIgnoreCase("")) {cuisineRegion = cuisineRegion + " | ";}
                            String cuisine = promotion.restaurant.CuisinesRegion[j];
                            if (codeGroup.getValueForKey(cuisine, "CUISINE_REGION")!=null) {cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_REGION");}
                            cuisines = cuisines + cuisine;
                            cuisineRegion = cuisineRegion + cuisine;
                        }
                        promotion.restaurant.CuisineRegion = cuisineRegion;
                    }
                    String cuisineStyle = "";
                    if (promotion.restaurant.CuisinesStyle!=null && promotion.restaurant.CuisinesStyle.length>0) {
                        for (int j=0;j<promotion.restaurant.CuisinesStyle.length;j++) {
                            if (!cuisines.equalsIgnoreCase("")) {cuisines = cuisines + " | ";}
                            if (!cuisineStyle.equalsIgnoreCase("")) {cuisineStyle = cuisineStyle + " | ";}
                            String cuisine = promotion.restaurant.CuisinesStyle[j];
                            if (codeGroup.getValueForKey(cuisine, "CUISINE_STYLE")!=null) {cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_STYLE");}
                            cuisines = cuisines + cuisine;
                            cuisineStyle = cuisineStyle + cuisine;
                        }
                        promotion.restaurant.CuisineStyle = cuisineStyle;
                    }
                    String cuisineSpecial = "";
                    if (promotion.restaurant.CuisinesSpecial!=null && promotion.restaurant.CuisinesSpecial.length>0) {
                        for (int j=0;j<promotion.restaurant.CuisinesSpecial.length;j++) {
                            if (!cuisines.equalsIgnoreCase("")) {cuisines = cuisines + " | ";}
                            if (!cuisineSpecial.equalsIgnoreCase("")) {cuisineSpecial = cuisineSpecial + " | ";}
                            String cuisine = promotion.restaurant.CuisinesSpecial[j];
                            if (codeGroup.getValueForKey(cuisine, "CUISINE_SPECIAL")!=null) {cuisine = codeGroup.getValueForKey(cuisine, "CUISINE_SPECIAL");}
                            cuisines = cuisines + cuisine;
                            cuisineSpecial = cuisineSpecial + cuisine;
                        }
                        promotion.restaurant.CuisineSpecial = cuisineSpecial;
                    }
                    promotion.restaurant.Cuisine = cuisines;
                    // Every restaurant reached through a promotion is marked bookable before it is
                    // stored.
                    promotion.restaurant.IsBookable = true; 
		            promotionList[i] = promotion;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A partly parsed list would hold null entries, so only the cities are shown.
				promotionList = null;
			}
		    // Runs both after a full parse and after a parse error, so cities are shown either
		    // way.
		    showList();
		}
    }
    
    /**
     * The cities are still listed when the promotion request fails; only the near-me section is
     * empty.
     */
    public void getPromocodeRestaurantsInLocationFailed() {
        dialog.cancel();
        showList();
    }
    
    /**
     * Click Events
     */
    
    public void bookWithPromotion(Promotion promotion) {
    	Intent intent = new Intent(PromotionLocationsActivity.this, ReservationMakeActivity.class);
		intent.putExtra("restaurant", promotion.restaurant);
		intent.putExtra("PromoCode", promotion.Code);
		intent.putExtra("PromoCodeValidFrom", promotion.ValidFromFormatted("yyyy-MM-dd", getString(R.string.locale)));
		intent.putExtra("PromoCodeValidTo", promotion.ValidToFormatted("yyyy-MM-dd", getString(R.string.locale)));
        startActivity(intent); 
    }
    
    /**
     * Show List
     */

    public void showList() {
        // promotionList stays null when no location was close enough to load promotions, or when
        // they did not load, so the near-me section is then empty.
        promotionListLength = promotionList==null?0:promotionList.length;
    	// Promotions take positions 0 to n-1 and cities take n to n+m-1. Each SectionListItem
    	// holds its index within its own section. With n=2 and m=3 the array has 5 items, and
    	// positions 2 to 4 map to locations 0 to 2.
    	SectionListItem sectionListArray[]=new SectionListItem[locationList.length + promotionListLength];
    	for (int i=0; i<promotionListLength; i++){
        	sectionListArray[i]=new SectionListItem(i, "Near me");      		
    	}
    	for (int i=0; i<locationList.length; i++){
        	sectionListArray[promotionListLength + i]=new SectionListItem(i, "Cities");      		
    	}
        arrayAdapter=new StandardArrayAdapter(this, R.id.example_text_view, sectionListArray);      	
        sectionAdapter = new SectionListAdapter(getLayoutInflater(),arrayAdapter,0);
        // Finds the section list view by its resource name at runtime instead of through a
        // generated id constant.
        listView=(SectionListView) findViewById(getResources().getIdentifier("section_list_view", "id", getClass().getPackage().getName()));
        listView.setAdapter(sectionAdapter);
    }

	private class StandardArrayAdapter extends ArrayAdapter<SectionListItem>
    {
    	private final SectionListItem items[];

        public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] objects)
        {
            super(context, textViewResourceId, objects);

            items= objects;
        }

        // Promotion rows and city rows use different layouts, so a scrolled-off row is only reused for its own kind.
        @Override
        public int getViewTypeCount() { return 2; }

        /**
         * Uses the same bound as getView, so a recycled view always has the layout that its new
         * position needs.
         */
        @Override
        public int getItemViewType(int position) { return position < promotionListLength ? 0 : 1; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A recycled convertView is reused as it is; only a new row inflates a layout, and it
            // picks the layout by section.
            View view = convertView;
            if (view == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (position < promotionListLength){
                    view = vi.inflate(R.layout.promotionsactivityitem, null);
                } else {
                    view = vi.inflate(R.layout.restaurantlocationsactivityitem, null);
                }
            }


            SectionListItem item = items[position];
            if (position < promotionListLength){
                PromotionViewHolder viewHolder = new PromotionViewHolder();
                viewHolder.layout = ((LinearLayout)view.findViewById(R.id.layout));
                viewHolder.title = ((TextView)view.findViewById(R.id.title));
                viewHolder.description = ((TextView)view.findViewById(R.id.description));
                viewHolder.valid = ((TextView)view.findViewById(R.id.valid));
                viewHolder.code = ((TextView)view.findViewById(R.id.code));
                viewHolder.name = ((TextView)view.findViewById(R.id.name));
                viewHolder.cuisines = ((TextView)view.findViewById(R.id.cuisines));
                viewHolder.thumbnail = ((ImageView)view.findViewById(R.id.thumbnail));
                viewHolder.bookWithPromotion = ((Button)view.findViewById(R.id.bookWithPromotion));
                // Promotion rows start at position 0, so position indexes promotionList directly
                // with no offset.
                viewHolder.title.setText(promotionList[position].Title);
                viewHolder.description.setText(promotionList[position].Description);
                viewHolder.valid.setText(getString(R.string.Promotions_Label_Valid) + ": " + promotionList[position].ValidFromFormatted("d MMMM yyyy", getString(R.string.locale)) + " - " + promotionList[position].ValidToFormatted("d MMMM yyyy", getString(R.string.locale)));
                viewHolder.code.setText(getString(R.string.Promotions_Label_Code) + ": " + promotionList[position].Code);
                viewHolder.name.setText(promotionList[position].restaurant.Name);
                viewHolder.cuisines.setText(promotionList[position].restaurant.Cuisine);
                viewHolder.thumbnail.setTag(promotionList[position].restaurant.Thumbnail);
                imageLoader.DisplayImage(promotionList[position].restaurant.Thumbnail, PromotionLocationsActivity.this, viewHolder.thumbnail);
                // The listeners capture this call's final position and are set again on every
                // bind, so a recycled view always acts on the row it now shows.
                viewHolder.bookWithPromotion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bookWithPromotion(promotionList[position]);
                    }
                });
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PromotionLocationsActivity.this, RestaurantDetailsActivity.class);
                        intent.putExtra("restaurantId", ""+promotionList[position].restaurant.RestaurantId);
                        startActivity(intent); 
                    }
                });
                
            }else{
                LocationViewHolder viewHolder = new LocationViewHolder();
                viewHolder.text =((TextView)view.findViewById(R.id.text));
                // City rows come after the promotions, so the position is shifted down by
                // promotionListLength to index locationList.
                viewHolder.text.setText(locationList[position - promotionListLength].Name);
            }

            // Attached only when the inflated layout has a mainLayout view. The handler opens
            // PromotionsActivity for the chosen location and does nothing for promotion rows.
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.mainLayout);
            if (layout != null){
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position >= promotionListLength){
					        Intent intent = new Intent(PromotionLocationsActivity.this, PromotionsActivity.class);
							intent.putExtra("location", locationList[position - promotionListLength]);
					        startActivity(intent); 
                        }
					}
				});    
            }
           
            return view;
        }
    }
    
}
