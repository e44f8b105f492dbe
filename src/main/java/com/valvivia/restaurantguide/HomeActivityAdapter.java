/*
 * Feeds the home screen list in one of three modes: locations, restaurants, or a single error row.
 * UpdateLocationList and UpdateRestaurantList choose the mode by storing one array and nulling the
 * other, and set toastText when the result is empty. getCount, getView and onItemClick then branch
 * on which array is null and on toastText. Search state and counts are read from the activity cast
 * to HomeActivity, so the adapter must be built with a HomeActivity. Restaurant rows get their
 * cuisine text, cost signs, distance, rating image and thumbnail while being drawn, and a tap
 * opens the details screen with the whole restaurant array.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.text.NumberFormat;

public class HomeActivityAdapter extends BaseAdapter {

	private Activity activity;
	private Restaurant[] restaurantList;
	private CLocation[] locationList;
	
	private Toast toast;
	private String toastText;
	
	private ImageLoader imageLoader; 
	
    /**
     * Static and reassigned by each constructor, so all adapters use the inflater of the latest
     * one.
     */
    private static LayoutInflater inflater=null;
    
    public static class ViewHolder{
        public TextView text;
        public TextView descriptiontext;
        public TextView costtext;
        public TextView cuisinetext;
        public TextView addresstext;
        public TextView distancetext;
        public ImageView thumbnail;
        public ImageView rating;
        public ImageView talogo;
        public TextView ratingtext;
        public LinearLayout distancelayout;
        public LinearLayout arrowholder;
    }
    
    public HomeActivityAdapter(Activity a, Restaurant[] rl, CLocation[] ll) { 
    	
    	activity = a;
    	restaurantList = rl;
    	locationList = ll;
    	
    	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// This loader fills the thumbnails of restaurant rows in getView.
    	imageLoader=new ImageLoader(activity.getApplicationContext(), 70, "THUMB", 0);    	
    	
    	toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
    }

    public void UpdateLocationList(CLocation[] ll)
    {
    	// update location list and clear restaurant list
    	locationList = ll;
    	// Clearing the restaurant array is what puts getCount, getView and onItemClick into
    	// location mode.
    	restaurantList = null;
    	toastText = null;  
    	
    	if (locationList == null || locationList.length == 0)
    	{
	    	// no results - set result text
	    	if (((HomeActivity)activity).nearme)
	    	{
	    		// With nearme set, a map moved at most once reports no nearby restaurants, and a
	    		// map moved more reports none in the area. If neither nearme nor searchName
	    		// applies, toastText stays null.
	    		if (((HomeActivity)activity).mapMovedCounter <= 1) toastText = activity.getString(R.string.RestaurantList_Error_NoNearbyRestaurants);
	    		else toastText = activity.getString(R.string.RestaurantList_Error_NoAreaRestaurants);
	    	}
	    	else if (((HomeActivity)activity).searchName != null)
	    	{
	    		toastText = activity.getString(R.string.RestaurantList_Error_NoLocationsContaining) + " '" + ((HomeActivity)activity).searchName + "'" + activity.getString(R.string.RestaurantList_Error_NoRestaurantsContainingEnd);
	    	}
	    	
	    	// show the toast only while the list is invisible
	    	if (((HomeActivity)activity).listView.getVisibility() == View.INVISIBLE) ((HomeActivity)activity).showToast(toastText);
    	}
    	
    	notifyDataSetChanged();
    }
    
    public void UpdateRestaurantList(Restaurant[] rl) 
    {
    	// update restaurant list and clear location list
    	restaurantList = rl;
    	// Nulling locationList is what switches the adapter to restaurant mode.
    	locationList = null;
    	
    	toastText = null;
    	
    	if (restaurantList == null || restaurantList.length == 0)
    	{
	    	// no results - set result text
	    	if (((HomeActivity)activity).nearme)
	    	{
	    		if (((HomeActivity)activity).mapMovedCounter <= 1) toastText = activity.getString(R.string.RestaurantList_Error_NoNearbyRestaurants);
	    		else toastText = activity.getString(R.string.RestaurantList_Error_NoAreaRestaurants);
	    	}
	    	else if (((HomeActivity)activity).searchName != null)
	    	{
	    		toastText = activity.getString(R.string.RestaurantList_Error_NoRestaurantsContaining) + " '" + ((HomeActivity)activity).searchName + "'" + activity.getString(R.string.RestaurantList_Error_NoRestaurantsContainingEnd);
	    	}
	    	else if (((HomeActivity)activity).selectedCity != null)
	    	{
	    		// A selected city is only used when there is neither nearme nor a search name.
	    		toastText = activity.getString(R.string.RestaurantList_Error_NoRestaurantsInLocation);	    		
	    	}
	    	
	    	// show the toast only while the list is invisible
	    	if (((HomeActivity)activity).listView.getVisibility() == View.INVISIBLE) ((HomeActivity)activity).showToast(toastText);
    	}
    	
    	notifyDataSetChanged();
    }
    
    public int getCount() {

    	int result = 0;
    	// An error message takes precedence over both lists and gives exactly one row.
    	if (toastText != null) result = 1;
    	else if (locationList != null && restaurantList == null) result = locationList.length;
    	else if (((HomeActivity)activity).FilteredResultsCount > ((HomeActivity)activity).placemarks) // if we have more
    	{
    		result = ((HomeActivity)activity).placemarks + 1;   		
    	}
    	else result = ((HomeActivity)activity).placemarks;
    	
    	return result; 
    }
    public Object getItem(int position) {
    	return position;
    }
    public long getItemId(int position) {
    	return position;
    }

    /**
     * The view must already have layout params. Zero height together with GONE takes it out of the
     * row layout.
     */
    private void hideView(View view)
    {
    	view.getLayoutParams().height = 0;
    	view.setVisibility(View.GONE);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	boolean locationItem = false;
    	boolean more = false;
    	
    	// A position equal to placemarks is the "more" row, matching the extra row that getCount
    	// adds.
    	if (locationList != null && restaurantList == null) locationItem = true;
    	else if (((HomeActivity)activity).placemarks == position) more = true;

    	View vi=null;
    	// A fresh view is inflated for every row and convertView is not reused, so colours and
    	// visibility set below never leak into another row.
    	if (toastText != null) vi = inflater.inflate(R.layout.homeactivitylisterroritem, null);
    	else if (locationItem) vi = inflater.inflate(R.layout.restaurantslistactivitylocationitem, null);
		else if (!more) vi = inflater.inflate(R.layout.restaurantslistactivityitem, null);
    	else vi = inflater.inflate(R.layout.restaurantslistactivitymoreitem, null);

    	// create new holder, assign view items
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView)vi.findViewById(R.id.text);
        // The error and "more" layouts are only asked for their text view.
        if (toastText == null)
        {
	        if (locationItem) holder.descriptiontext = (TextView)vi.findViewById(R.id.descriptiontext);
	        else if (!more)
	        {
		        holder.addresstext = (TextView)vi.findViewById(R.id.addresstext);
		        holder.costtext = (TextView)vi.findViewById(R.id.costtext);
		        holder.cuisinetext = (TextView)vi.findViewById(R.id.cuisinetext);
		        holder.thumbnail = (ImageView)vi.findViewById(R.id.thumbnail);
		        holder.distancetext = (TextView)vi.findViewById(R.id.distancetext);
		        holder.distancelayout = (LinearLayout)vi.findViewById(R.id.distancelayout);
		        holder.arrowholder = (LinearLayout)vi.findViewById(R.id.arrowholder);
		        holder.rating = (ImageView)vi.findViewById(R.id.rating);
		        holder.talogo = (ImageView)vi.findViewById(R.id.talogo);
		        holder.ratingtext = (TextView)vi.findViewById(R.id.ratingtext);
	        }
        }        
        vi.setTag(holder);
        
        if (toastText != null)
        {
        	// toast text
        	holder.text.setText(toastText);
        }
        else if (!more)
        {
        	if (locationItem)
        	{
	            holder.text.setText(locationList[position].Name);
	            holder.descriptiontext.setText(locationList[position].Value + " " + activity.getString(R.string.RestaurantList_Label_restaurants));
        	} else {
        		
       			// Rejected restaurants have their texts drawn in grey. Other rows keep the layout
       			// colours, since each view is new.
       			if (restaurantList[position].ConciergeRejected)
       			{
       				holder.text.setTextColor(Color.parseColor("#808080"));
       				holder.addresstext.setTextColor(Color.parseColor("#808080"));
       				holder.distancetext.setTextColor(Color.parseColor("#808080"));
       				holder.costtext.setTextColor(Color.parseColor("#808080"));
       				holder.cuisinetext.setTextColor(Color.parseColor("#808080"));
       			}
        		
	            holder.text.setText(restaurantList[position].Name);
	            holder.addresstext.setText(restaurantList[position].Street + ", " + restaurantList[position].City);       
	            
	            
	            if (((HomeActivity)activity).nearme)
	            {
	            	
		            // calculate distance
	            	MathHelpers mh = new MathHelpers();
	            	// appState.myLocation has to be set whenever nearme is true.
	            	double flatDistance = mh.getFlatDistance(((HomeActivity)activity).appState.myLocation.getLatitude(), ((HomeActivity)activity).appState.myLocation.getLongitude(), restaurantList[position].Latitude, restaurantList[position].Longitude);
	            	
	                // Always shows two fraction digits in the device locale, so 1.5 shows as "1.50
	                // km", or "1,50 km" where a comma is the decimal mark.
	                NumberFormat nf = NumberFormat.getInstance(); // get instance 
	                nf.setMinimumFractionDigits(2); // set decimal places 
	                nf.setMaximumFractionDigits(2); // set decimal places
	
	                holder.distancetext.setText(nf.format(flatDistance) + " km");
	            }
	            else
	            {
	            	// hide distancelayout and reset the arrow margins
	            	hideView(holder.distancelayout);
	            	
	            	// Builds new params that keep the arrow holder's width and height but zero its
	            	// margins, then sets them as RelativeLayout params.
	            	ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(holder.arrowholder.getLayoutParams());
	            	marginParams.setMargins(0, 0, 0, 0);
	            	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
	            	holder.arrowholder.setLayoutParams(layoutParams);
	            }
	            	
	            if (restaurantList[position].CostRange != null)
	            {
		            // COST_1 to COST_5 become one to five euro signs. A null or other code leaves
		            // the layout's own text.
		            if (restaurantList[position].CostRange.equals("COST_1")) holder.costtext.setText("\u20ac");
		            else if (restaurantList[position].CostRange.equals("COST_2")) holder.costtext.setText("\u20ac\u20ac");
		            else if (restaurantList[position].CostRange.equals("COST_3")) holder.costtext.setText("\u20ac\u20ac\u20ac");
		            else if (restaurantList[position].CostRange.equals("COST_4")) holder.costtext.setText("\u20ac\u20ac\u20ac\u20ac");
		            else if (restaurantList[position].CostRange.equals("COST_5")) holder.costtext.setText("\u20ac\u20ac\u20ac\u20ac\u20ac");
	            }
	            
	            String cuisine="";
	            String key="";
	            
	            // Walks the region, style and special groups in that order and looks up each code
	            // in the matching CodeGroup group.
	            for (int j=0; j<3; j++)
	            {
	            	String type = "";
	            	String[] list = null;
	            	
	            	if (j==0)
	            	{
	            		type = "CUISINE_REGION";
	            		list = restaurantList[position].CuisinesRegion;
	            	}
	            	if (j==1)
	            	{
	            		type = "CUISINE_STYLE";
	            		list = restaurantList[position].CuisinesStyle;
	            	}
	            	if (j==2)
	            	{
	            		type = "CUISINE_SPECIAL";
	            		list = restaurantList[position].CuisinesSpecial;
	            	}

	            	if (list != null && list.length > 0)
		        	{
		            	for (int i=0; i<list.length; i++)
		            	{
		                	// Puts " | " before every part but the first. For example, region "R1"
		                	// found as "Italian" and an unknown style "S9" give "Italian | S9".
		                	if (!cuisine.equalsIgnoreCase("")) cuisine+=" | ";
		                	
		                	// lookup code
		                	key = list[i];
							String value = ((HomeActivity)activity).codeGroup.getValueForKey(key, type);
							// A code with no entry in its group is shown as the raw code.
							if (value != null) key = value;
		                	
		                	cuisine += key;
		            	}
		        	}
	            }
	            	
	            // store & add Cuisine to restaurantList object
	            restaurantList[position].Cuisine = cuisine;
	            
	        	// The joined text was also stored on the restaurant, which sits in the same array
	        	// that onItemClick hands to the details screen.
	        	holder.cuisinetext.setText(cuisine);
	        	
	        	// image loader
	        	if (restaurantList[position].Thumbnail != null)
	        	{
		            // Only restaurants with a thumbnail reach this point; the others keep whatever
		            // image the layout defines.
		            holder.thumbnail.setTag(restaurantList[position].Thumbnail);
		            imageLoader.DisplayImage(restaurantList[position].Thumbnail, activity, holder.thumbnail);
		        }
	        	
	        	// With reviews present, the image name is "ta" plus the average doubled and
	        	// rounded: 3.5 gives "ta7", and 4.24 gives 8.48, so "ta8".
	        	if (restaurantList[position].ReviewsCount_TA > 0)
	        	{
		        	// add rating string
		        	holder.ratingtext.setText(restaurantList[position].ReviewsCount_TA + " " + activity.getString(R.string.RestaurantList_Label_reviews));
		        	
		        	// add proper rating image
		        	holder.rating.setImageResource (getDrawableResource(activity.getApplicationContext(), "ta" + (Math.round(restaurantList[position].AverageRating_TA * 2.0d)) ) );
	        	} else {
		        	// hide rating string, rating image and logo
		        	holder.ratingtext.setText("");
		        	// INVISIBLE rather than GONE keeps the space that the rating and logo take in
		        	// the row.
		        	holder.rating.setVisibility(View.INVISIBLE);
		        	holder.talogo.setVisibility(View.INVISIBLE);
	        	}
	        	
	    	}
        }
        
        return vi;
    }
    
    
   public int getDrawableResource(Context context, String name)
   {
      // Looks the name up among the drawables of this app's package; getIdentifier returns 0 when
      // no drawable has that name.
      return context.getResources().getIdentifier(name, "drawable", "com.valvivia.restaurantguide");
   }
   

   
    /**
     * In restaurant mode the "more" row at index placemarks opens nothing here, and in location
     * mode neither does the error row shown in place of an empty result.
     */
    public void onItemClick(int position) 
	{ 
    	if (locationList != null && restaurantList == null)
    	{
    		// In location mode a tap opens that location's restaurants, unless the row is the
    		// error message.
    		if (toastText == null) ((HomeActivity)activity).showLocationRestaurants(locationList[position]);
    	} 
    	else
    	{
	    	// Any row except the "more" row opens the details screen.
	    	if (((HomeActivity)activity).placemarks != position)
	    	{
				// open restaurantdetail activity
				Intent i = new Intent(((HomeActivity)activity), RestaurantDetailsActivity.class);
				// The same array goes both into the intent and into appState, along with the
				// tapped index, so the details screen can find the chosen restaurant.
				i.putExtra("restaurantList", restaurantList);
				((HomeActivity)activity).appState.restaurantList = restaurantList;
				i.putExtra("restaurantIndex", position);
				activity.startActivityForResult(i, 0);
	    	}
    	}
	} 

}
