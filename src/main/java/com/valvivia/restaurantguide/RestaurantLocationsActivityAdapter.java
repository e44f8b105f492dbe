/*
 * Lists locations and restaurant-name search terms through a BaseAdapter that puts a title row
 * before each non-empty list, and opens the restaurant list for a clicked row. UpdateLocationList
 * stores the lists; updateList then notifies the view and finishes the activity when both lists
 * are empty. getCount, getView and onItemClick share one position layout: title, locations, title,
 * search terms. onItemClick casts the activity to RestaurantLocationsActivity, so the adapter
 * expects that host.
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
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.CLocation;

import java.util.ArrayList;

public class RestaurantLocationsActivityAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The field is static, so all instances share it, and each constructor replaces it with an
     * inflater from its own activity.
     */
    private static LayoutInflater inflater = null;
	
	public String searchString;
	
	private String[] restaurantSearchList;
	private ArrayList<CLocation> locationList;
	
	private Toast toast;
	
	public RestaurantLocationsActivityAdapter(Activity a) {
		activity = a;
		restaurantSearchList = null;
		locationList = null;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Created once with empty text and a long duration; updateList sets the text before
		// showing it.
		toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
	}
	
	/**
	 * Stores the given references as they are; call updateList afterwards so the view refreshes.
	 */
	public void UpdateLocationList(ArrayList<CLocation> l, String[] r) {
		locationList = l;
		restaurantSearchList = r;
	}
	
    public void updateList() {
    	notifyDataSetChanged();
    	
    	int r_length = restaurantSearchList == null ? 0 : restaurantSearchList.length;
    	int count = r_length + (locationList == null ? 0 : locationList.size());
    	
    	// No rows in either list means nothing was found, so a message is shown and the owning
    	// activity finishes.
    	if (count == 0) {
    		// we have to return to search after an error
    		toast.setText(this.activity.getString(R.string.RestaurantLocations_Error_NotFound));
    		toast.show();
       	    activity.finish();
    	}
	}
	
	public int getCount() {
		int count = 0;
		
		// Each non-empty list adds a title row plus its items. For example, 2 locations and 3
		// terms give 3 + 4 = 7 rows.
		count += (locationList == null || locationList.size() == 0) ? 0 : (1 + locationList.size());
		count += (restaurantSearchList == null || restaurantSearchList.length == 0) ? 0 : (1 + restaurantSearchList.length);
		return count;
	}
	
	public Object getItem(int position) {
		// Returns the position itself rather than a data object.
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
    
	/**
	 * Holds the views of a list row.
     */
    public static class ViewHolder{
        public TextView text;
        public TextView description;
        public ImageView thumbnail;
        public ImageView disclosureIcon;
    }
    
	/**
	 * Handling row clicks.
	 * @param position holds information about the row clicked. 
	 */
	public void onItemClick(int position){
		String restaurantSearch = null;
		CLocation location = null;
		if (locationList == null || locationList.size() == 0) {//only restaurant names search list is available
			// Position 0 and, when both lists are present, position size + 1 are title rows and
			// select nothing.
			if (position > 0) {
				restaurantSearch = restaurantSearchList[position - 1];
			}
		} else if (restaurantSearchList == null || restaurantSearchList.length == 0) {
			if (position > 0) {
				location = locationList.get(position - 1);
			}
		} else { //location and restaurant names search lists both available
			// With 2 locations, positions 1–2 are locations, 3 is the Restaurants title, and
			// positions from 4 on index search terms at position minus 4.
			if (position > 0 && position < locationList.size() + 1) {
				location = locationList.get(position - 1);
			} else if (position > locationList.size() + 1) {
				restaurantSearch = restaurantSearchList[position - (locationList.size() + 2)];
			}
		}
		if (restaurantSearch != null) {
			final Intent intent = new Intent((RestaurantLocationsActivity) activity, RestaurantsListActivity.class);
			intent.putExtra("restaurantSearch", restaurantSearch);
			activity.startActivity(intent);
		}
		// A location with zero restaurants opens nothing, matching its greyed-out row.
		if (location != null && location.RestaurantCount > 0) {
			final Intent intent = new Intent((RestaurantLocationsActivity) activity, RestaurantsListActivity.class);
			intent.putExtra("location", location);
			activity.startActivity(intent);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		String lineText;

		boolean isTitle = false;
		boolean isRestaurant = false;
		boolean greyOut = false;
		
		// Each branch mirrors getCount: title rows set isTitle, location rows set greyOut from a
		// zero RestaurantCount, and term rows set isRestaurant.
		if (locationList == null || locationList.size() == 0) {//only restaurant names search list is available
			if (position == 0) {
				lineText = activity.getString(R.string.RestaurantLocations_Restaurants);
				isTitle = true;
			} else {
				lineText = activity.getString(R.string.RestaurantLocations_Label_restaurantNamesWith) + " " + "\"" + restaurantSearchList[position - 1] + "\"";
				isRestaurant = true;
			}
		} else if (restaurantSearchList == null || restaurantSearchList.length == 0) {
			if (position == 0) {
				lineText = activity.getString(R.string.RestaurantLocations_Locations);
				isTitle = true;
			} else {
				greyOut = locationList.get(position - 1).RestaurantCount == 0;
				
				lineText = locationList.get(position - 1).FullName + " (" + locationList.get(position - 1).RestaurantCount + ")";
			}
		} else { //location and restaurant names search lists both available
			if (position == 0) {//first item is for locations section name 'Locations'
				lineText = activity.getString(R.string.RestaurantLocations_Locations);
				isTitle = true;
			} else if (position < locationList.size() + 1) {//locations are displayed first
				greyOut = locationList.get(position - 1).RestaurantCount == 0;
				
				lineText = locationList.get(position - 1).FullName + " (" + locationList.get(position - 1).RestaurantCount + ")";
			} else if (position == locationList.size() + 1) {//then last item is for restaurants section name 'Restaurants'
				lineText = activity.getString(R.string.RestaurantLocations_Restaurants);
				isTitle = true;
			} else { //then restaurants
				lineText = activity.getString(R.string.RestaurantLocations_Label_restaurantNamesWith) + " " + "\"" + restaurantSearchList[position - (locationList.size() + 2)] + "\"";
				isRestaurant = true;
			}
		}

		ViewHolder holder = new ViewHolder();
		// A new view is inflated on every call and convertView is ignored. The layout is chosen by
		// row kind, and the holder is stored as the view's tag.
		View vi = inflater.inflate(isTitle ? R.layout.restaurantlocationsactivitytitleitem : isRestaurant ? R.layout.restaurantlocationsactivityrestaurantitem : R.layout.restaurantlocationsactivityitem, null);
		holder.text = (TextView) vi.findViewById(R.id.text);
		holder.thumbnail = (ImageView) vi.findViewById(R.id.thumbnail);
		holder.disclosureIcon = (ImageView) vi.findViewById(R.id.disclosureIcon);
		vi.setTag(holder);
		holder.text.setText(lineText);
		// Only greyed-out locations are restyled; every other row keeps its layout's look.
		if (greyOut) {
			holder.text.setTextColor(Color.parseColor("#808080"));
			holder.thumbnail.setImageResource(R.drawable.icon_city_grey);
			holder.disclosureIcon.setVisibility(View.INVISIBLE);
		}
		return vi;
	}
}
