/*
 * Supplies rows to the restaurants list screen in one of two modes, chosen by which of
 * locationList and restaurantList is set. In location mode each row is a location with its
 * restaurant count. In restaurant mode each row shows a restaurant's address, distance, price,
 * cuisines, thumbnail and rating. The Update methods switch mode and refresh the list, and in
 * restaurant mode an empty result can close the screen with a message. The row count in restaurant
 * mode comes from the owning activity, which may add a final row that loads more results when
 * clicked. getView and onItemClick apply the same mode and position rules, so they must change
 * together.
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
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.text.NumberFormat;

public class RestaurantsListActivityAdapter extends BaseAdapter {
    
    /**
     * Cast to RestaurantsListActivity throughout, which supplies placemarks, FilteredResultsCount,
     * nearby, latitude, longitude and the search state; any other Activity type fails with
     * ClassCastException.
     */
    private Activity activity;
    /**
     * Which array is non-null picks the mode: a non-null locationList means location rows, so if
     * the constructor receives both, location mode wins; after either Update call at most one of
     * the two is set.
     */
    private Restaurant[] restaurantList;
    private CLocation[] locationList;
    private CodeGroup codeGroup;
    /**
     * One Toast made in the constructor and reused through setText for each empty-result message.
     */
    private Toast toast;
    /**
     * Static, so each new adapter replaces the inflater held for all instances.
     */
    private static LayoutInflater inflater = null;
    private ImageLoader imageLoader;

    public RestaurantsListActivityAdapter(Activity ac, Restaurant[] restaurants, CLocation[] locations, CodeGroup cg) {
        activity = ac;
        restaurantList = restaurants;
        locationList = locations;
        codeGroup = cg;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext(), 70, "THUMB", 0);
        toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
    }    
    
    /**
     * Switches to location mode; clearing restaurantList before notifying makes the list redraw as
     * location rows.
     */
    public void UpdateLocationList(CLocation[] locations) {
        locationList = locations;
        restaurantList = null;
        notifyDataSetChanged();
    }
    
    /**
     * Switches to restaurant mode; the row count itself comes from the activity's placemarks, so
     * that must already match the new array.
     */
    public void UpdateRestaurantList(Restaurant[] restaurants) {
        restaurantList = restaurants;
        locationList = null;
        notifyDataSetChanged();
        // An empty or null result ends the screen with a message unless it was a plain nearby
        // listing, which stays open and empty. The message is chosen with search text checked
        // first, then advanced search, then the location case.
        if ((restaurantList == null || restaurantList.length == 0))
        {            
            if (!((RestaurantsListActivity)activity).nearby || ((RestaurantsListActivity)activity).advancedSearchOn) {
                if (((RestaurantsListActivity)activity).restaurantSearch != null) {
                    toast.setText(activity.getString(R.string.RestaurantList_Error_NoRestaurantsContaining)+" '"+((RestaurantsListActivity)activity).restaurantSearch+"'" + activity.getString(R.string.RestaurantList_Error_NoRestaurantsContainingEnd));
                    toast.show();
                    activity.finish();
                }
                else if (((RestaurantsListActivity)activity).advancedSearchOn)
                {
                    toast.setText(activity.getString(R.string.RestaurantList_Error_NoAdvancedSearchRestaurants));
                    toast.show();
                    activity.finish();
                }
                else {
                    toast.setText(activity.getString(R.string.RestaurantList_Error_NoRestaurantsInLocation));
                    toast.show();
                    activity.finish();
                } 
            }           
        }
    }    

    @Override
    public int getCount() {

    	// Location mode counts the locations. Restaurant mode shows placemarks rows plus one
    	// 'more' row when more filtered results exist: placemarks 20 with FilteredResultsCount 35
    	// gives 21 rows, and 20 with 20 gives 20. restaurantList must hold at least placemarks
    	// entries, since getView indexes it by position.
    	return locationList != null ? locationList.length : ((((RestaurantsListActivity)activity).FilteredResultsCount > ((RestaurantsListActivity)activity).placemarks) ? ((RestaurantsListActivity)activity).placemarks + 1 : ((RestaurantsListActivity)activity).placemarks);
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself, boxed, not a restaurant or location.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
    
    /**
     * Zeroing the height on the existing layout params as well as setting GONE collapses the view.
     */
    private void hideView(View view) {
        
        view.getLayoutParams().height = 0;
        view.setVisibility(View.GONE);        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View vi;
    	
    	boolean isLocation = (locationList != null);
    	// The extra row sits at index placemarks, one past the last restaurant.
    	boolean isMoreItem = (!isLocation && (((RestaurantsListActivity)activity).placemarks == position));    	
        
        // a fresh row is inflated each time, as the three row layouts differ
        if (isLocation) {
            vi = inflater.inflate(R.layout.restaurantslistactivitylocationitem, null);
        }
        else if (!isMoreItem) {
            vi = inflater.inflate(R.layout.restaurantslistactivityitem, null);
        }
        else {
            vi = inflater.inflate(R.layout.restaurantslistactivitymoreitem, null);
        }
        
        // Only the views of the inflated layout are looked up and the rest stay null, which is why
        // the filling code below branches the same way; the more row shows its layout as inflated.
        final ViewHolder holder = new ViewHolder();
        holder.text = (TextView) vi.findViewById(R.id.text);
        if (isLocation) {
            holder.descriptiontext = (TextView) vi.findViewById(R.id.descriptiontext);
        }
    	else if (!isMoreItem) {
    		holder.addresstext = (TextView) vi.findViewById(R.id.addresstext);
    		holder.costtext = (TextView) vi.findViewById(R.id.costtext);
    		holder.cuisinetext = (TextView) vi.findViewById(R.id.cuisinetext);
    		holder.thumbnail = (ImageView) vi.findViewById(R.id.thumbnail);
            holder.distancetext = (TextView) vi.findViewById(R.id.distancetext);
            holder.distancelayout = (LinearLayout) vi.findViewById(R.id.distancelayout);
            holder.arrowholder = (LinearLayout) vi.findViewById(R.id.arrowholder);
            holder.rating = (ImageView) vi.findViewById(R.id.rating);
            holder.talogo = (ImageView) vi.findViewById(R.id.talogo);
            holder.ratingtext = (TextView) vi.findViewById(R.id.ratingtext);
    	}
        vi.setTag(holder);
        
        if (!isMoreItem) {
			if (isLocation) {
				holder.text.setText(locationList[position].Name);
				holder.descriptiontext.setText(locationList[position].Value + " "
						+ activity.getString(R.string.RestaurantList_Label_restaurants));
			} else {
				// Grey text marks rejected entries; other rows need no reset because every row is
				// freshly inflated.
				if (restaurantList[position].ConciergeRejected) {
					holder.text.setTextColor(Color.parseColor("#808080"));
					holder.addresstext.setTextColor(Color.parseColor("#808080"));
					holder.distancetext.setTextColor(Color.parseColor("#808080"));
					holder.costtext.setTextColor(Color.parseColor("#808080"));
					holder.cuisinetext.setTextColor(Color.parseColor("#808080"));
				}

				holder.text.setText(restaurantList[position].Name);
				holder.addresstext.setText(restaurantList[position].Street + ", "+ restaurantList[position].City);
				if (((RestaurantsListActivity) activity).nearby) {
					MathHelpers mh = new MathHelpers();
					// Distance from the activity's stored position to the restaurant, shown with
					// exactly two fraction digits in the default locale: 1.5 becomes '1.50 km'.
					double dist = mh.getFlatDistance(
							((RestaurantsListActivity) activity).latitude,
							((RestaurantsListActivity) activity).longitude,
							restaurantList[position].Latitude,
							restaurantList[position].Longitude);
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMinimumFractionDigits(2);
					nf.setMaximumFractionDigits(2);
					holder.distancetext.setText(nf.format(dist) + " km");
				} else {
					// Without a position the distance block is collapsed, and the arrow holder
					// gets new params that keep its width and height with all margins zero.
					this.hideView(holder.distancelayout);
					ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
							holder.arrowholder.getLayoutParams());
					marginParams.setMargins(0, 0, 0, 0);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							marginParams);
					holder.arrowholder.setLayoutParams(layoutParams);
				}

				// COST_1 to COST_5 map to one to five euro signs; null or any other value leaves
				// the text from the layout.
				if (restaurantList[position].CostRange != null) {
					if (restaurantList[position].CostRange.equals("COST_1"))
						holder.costtext.setText("€");
					else if (restaurantList[position].CostRange
							.equals("COST_2"))
						holder.costtext.setText("€€");
					else if (restaurantList[position].CostRange
							.equals("COST_3"))
						holder.costtext.setText("€€€");
					else if (restaurantList[position].CostRange
							.equals("COST_4"))
						holder.costtext.setText("€€€€");
					else if (restaurantList[position].CostRange
							.equals("COST_5"))
						holder.costtext.setText("€€€€€");
				}

            // Joins region, style and special cuisine codes in that order with ' | '. Each code is
            // looked up in codeGroup under its own group and kept raw when the lookup gives null:
            // region codes A and B, where only A maps to 'Alpha', give 'Alpha | B'.
            String cuisine = "";
            
            if (restaurantList[position].CuisinesRegion != null && restaurantList[position].CuisinesRegion.length > 0) {
    			
    			for (int j = 0; j < restaurantList[position].CuisinesRegion.length; j++) {
    				// The separator goes in only once something has already been added.
    				if (!cuisine.equalsIgnoreCase("")) {
    					cuisine = cuisine + " | ";
    				}
    				
    				String key = restaurantList[position].CuisinesRegion[j];
    				
    				if (codeGroup.getValueForKey(key,"CUISINE_REGION") != null) {
    					key = codeGroup.getValueForKey(key,"CUISINE_REGION");
    				}
    				
    				cuisine = cuisine + key;
    			}
    		}
    		
    		if (restaurantList[position].CuisinesStyle != null && restaurantList[position].CuisinesStyle.length > 0) {
    			
    			for (int j = 0; j < restaurantList[position].CuisinesStyle.length; j++) {
    				if (!cuisine.equalsIgnoreCase("")) {
    					cuisine = cuisine + " | ";
    				}
    				
    				String key = restaurantList[position].CuisinesStyle[j];
    				
    				if (codeGroup.getValueForKey(key,"CUISINE_STYLE") != null) {
    					key = codeGroup.getValueForKey(key,"CUISINE_STYLE");
    				}
    				
    				cuisine = cuisine + key;
    			}
    		}
    		
    		if (restaurantList[position].CuisinesSpecial != null && restaurantList[position].CuisinesSpecial.length > 0) {
    			
    			for (int j = 0; j < restaurantList[position].CuisinesSpecial.length; j++) {
    				if (!cuisine.equalsIgnoreCase("")) {
    					cuisine = cuisine + " | ";
    				}
    				
    				String key = restaurantList[position].CuisinesSpecial[j];
    				
    				if (codeGroup.getValueForKey(key,"CUISINE_SPECIAL") != null) {
    					key = codeGroup.getValueForKey(key,"CUISINE_SPECIAL");
    				}
    				
    				cuisine = cuisine + key;
    			}
    		}
            				
            // Writes the joined text back onto the shared Restaurant; it is recomputed each time
            // the row is drawn.
            restaurantList[position].Cuisine = cuisine;
            holder.cuisinetext.setText(cuisine);

            if (restaurantList[position].Thumbnail != null)
            {
                // The tag records which thumbnail this view was asked for before imageLoader is
                // given it.
                holder.thumbnail.setTag(restaurantList[position].Thumbnail);
                imageLoader.DisplayImage(restaurantList[position].Thumbnail, activity, holder.thumbnail);
            }
            
            if (restaurantList[position].ReviewsCount_TA > 0)
            {
            	holder.ratingtext.setText(restaurantList[position].ReviewsCount_TA + " " + activity.getString(R.string.RestaurantList_Label_reviews));
                // Drawable name from the average doubled and rounded: 4.3 gives 8.6, rounded to 9,
                // so 'ta9'; 4.0 gives 'ta8'.
                holder.rating.setImageResource(getDrawableResource(activity.getApplicationContext(), "ta" + Math.round(restaurantList[position].AverageRating_TA*2.0)));
            }
            else
            {
                holder.ratingtext.setText("");
                // INVISIBLE rather than GONE keeps the space of the rating and logo in the row.
                holder.rating.setVisibility(View.INVISIBLE);
                holder.talogo.setVisibility(View.INVISIBLE);
            }
			}
        }

        return vi;
    }
    
    /**
     * Looks up a drawable by name in the app package; getIdentifier returns 0 when none has that
     * name.
     */
    public int getDrawableResource(Context context, String name) {
        return context.getResources().
          getIdentifier(name, "drawable", "com.valvivia.restaurantguide");
      }
    
    public void onItemClick(int position) {
        
        // Follows the same mode as getView: location rows open a new list for that location, the
        // more row asks the activity to load the rest, and other rows open the restaurant details
        // with the id passed as a string.
        if (locationList != null) {            
        	Intent activityStart = new Intent((RestaurantsListActivity)activity, RestaurantsListActivity.class);
            activityStart.putExtra("location", locationList[position]);
            activity.startActivity(activityStart);
        }
        else {
        	if (((RestaurantsListActivity)activity).placemarks == position) {
        	    ((RestaurantsListActivity)activity).loadTheRestOfRestaurants();
        	}
        	else {
        		Intent activityStart = new Intent((RestaurantsListActivity)activity, RestaurantDetailsActivity.class);
        		activityStart.putExtra("restaurantId", "" + restaurantList[position].RestaurantId);
        		activity.startActivity(activityStart);
        	}
        }
    }
    
    /**
     * Child views of one row; getView fills one and stores it as the row's tag, but builds a new
     * one for every row rather than reading it back.
     */
    public static class ViewHolder {
    	
        public TextView text;
        public TextView descriptiontext;
        public TextView addresstext;
        public TextView costtext;
        public TextView cuisinetext;
        public TextView distancetext;
        public TextView ratingtext;
        public ImageView rating;
        public ImageView talogo;
        public ImageView thumbnail;
        public LinearLayout distancelayout;
        public LinearLayout arrowholder;
    }
}
