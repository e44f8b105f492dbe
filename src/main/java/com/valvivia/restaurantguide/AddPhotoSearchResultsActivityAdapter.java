/*
 * Binds an array of Restaurant search results to list rows so the user can pick a restaurant to
 * add a photo to. The owning activity hands over results with UpdateRestaurantList and then calls
 * updateList, which refreshes the list and, when nothing was found, stores a failure flag in
 * shared preferences and shows a toast. getView builds each row from the array, and onItemClick
 * opens AddPhotoDescriptionActivity for the chosen restaurant. The activity passed in must be an
 * AddPhotoSearchResultsActivity, because getView and onItemClick cast it and read its nearby,
 * latitude and longitude fields.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.text.NumberFormat;

public class AddPhotoSearchResultsActivityAdapter extends BaseAdapter  {
  /**
   * Request code handed to startActivityForResult, so the activity can recognise the result coming
   * back from the description screen.
   */
  static final private int ADD_PHOTO_REQUEST = 1339;
	
	private Activity activity;
    /**
     * Created once in the constructor and reused by updateList, which sets its text before each
     * show.
     */
    private Toast toast;
    private CodeGroup codeGroup;
    private Restaurant[] restaurantList;
    private boolean nearby;
    private ImageLoader imageLoader; 
    
    private LayoutInflater inflater=null;
    public String searchString;
    
    public AddPhotoSearchResultsActivityAdapter(Activity a, CodeGroup cg, boolean n) {
    	activity = a;
    	nearby = n;
    	restaurantList = null;
    	codeGroup = cg;
    	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	imageLoader = new ImageLoader(activity.getApplicationContext(), 70, "THUMB", 0);
    	toast = Toast.makeText(activity, "",Toast.LENGTH_LONG);
    }

    /**
     * Only stores the array; rows are not redrawn until updateList calls notifyDataSetChanged.
     */
    public void UpdateRestaurantList(Restaurant[] r) {
    	restaurantList = r;
	}    

    public void updateList()
    {
    	// Notifying before the empty check means an empty or null result still clears the rows
    	// shown for an earlier search.
    	this.notifyDataSetChanged();
    	
    	int length = (restaurantList == null) ? 0 : restaurantList.length;
    	    	
    	if (length == 0) {
    		// Remember that the search returned nothing
    		SharedPreferences settings = activity.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
            // The flag is set to 1 only on an empty result and is never cleared in this adapter;
            // commit writes synchronously and its boolean result is ignored.
            editor.putInt("addPhotoSearchFailed", 1);
            editor.commit();

    		toast.setText(activity.getString(R.string.AddPhotoSearch_Error_NotFound));
            toast.show();
        	
            return;
    	}
    }
    
    /**
     * A null or empty array gives 0, otherwise its length, which sets how many rows getView is
     * asked for.
     */
    public int getCount() {
        int count = 0;
    	
    	count += (restaurantList == null || restaurantList.length == 0) ? 0 : restaurantList.length;
        
        return count;
    }

    /**
     * Returns the position boxed as an Integer, not the Restaurant; code that needs the restaurant
     * indexes restaurantList, as onItemClick does.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Zeroes the height in the existing layout params as well as marking the view GONE.
     */
    private void hideView(View view) {
        view.getLayoutParams().height = 0;
        view.setVisibility(View.GONE);
    }

    public void onItemClick(int position) {
          Restaurant r = null;

        	// With a null or empty array r stays null and nothing is started; otherwise position
        	// indexes the array directly, e.g. position 2 of three results gives
        	// restaurantList[2].
        	r = (restaurantList == null || restaurantList.length == 0) ? null : restaurantList[position];
        
          if (r != null) {
              Intent myIntent = new Intent((AddPhotoSearchResultsActivity)activity, AddPhotoDescriptionActivity.class);

              // This putExtra call compiles only because Restaurant is Serializable or Parcelable.
              myIntent.putExtra("restaurant", r);

              activity.startActivityForResult(myIntent, ADD_PHOTO_REQUEST);
          }
    }

    /**
     * A new row is inflated on every call and convertView is never reused; with more fixed at
     * false, the search result layout and all its child views are used.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        boolean more = false;

        if (!more) {
            vi = inflater.inflate(R.layout.addphotosearchresultsactivityitem, null);
        } else {
            vi = inflater.inflate(R.layout.restaurantslistactivitymoreitem, null);
        }
        
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView)vi.findViewById(R.id.text);
        
        if (!more) {
            holder.addresstext = (TextView)vi.findViewById(R.id.addresstext);
            holder.costtext = (TextView)vi.findViewById(R.id.costtext);
            holder.cuisinetext = (TextView)vi.findViewById(R.id.cuisinetext);
            holder.thumbnail = (ImageView)vi.findViewById(R.id.thumbnail);
            holder.distancetext = (TextView)vi.findViewById(R.id.distancetext);
            holder.arrowholder = (LinearLayout)vi.findViewById(R.id.arrowholder);
        }

        vi.setTag(holder);
        
        if (!more) {
            
            /******************
             * Update the row *
             ******************/
            
            holder.text.setText(restaurantList[position].Name);
            holder.addresstext.setText(restaurantList[position].Street + ", " + restaurantList[position].City);
            
            if (((AddPhotoSearchResultsActivity) activity).nearby) {
                MathHelpers mh = new MathHelpers();
                // Distance from the activity's stored position to the restaurant, formatted with
                // exactly two fraction digits in the default locale, e.g. 1.5 becomes "1.50 km" in
                // an English locale.
                double distance = mh.getFlatDistance(((AddPhotoSearchResultsActivity)activity).latitude, ((AddPhotoSearchResultsActivity)activity).longitude,
                                                     restaurantList[position].Latitude, restaurantList[position].Longitude);
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(2);
                holder.distancetext.setText(nf.format(distance) + " km");
            } else {
                // Without a nearby search the distance text is hidden and the arrow holder gets
                // new RelativeLayout params built from its current size with all margins set to 0.
                hideView(holder.distancetext);

                ViewGroup.MarginLayoutParams m = new ViewGroup.MarginLayoutParams(holder.arrowholder.getLayoutParams());

                m.setMargins(0, 0, 0, 0);
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(m);

                holder.arrowholder.setLayoutParams(l);
            }

            /*******************
             * Update the cost *
             *******************/

            if(restaurantList[position].CostRange.equals("COST_1")) {
                // COST_1 to COST_5 map to one to five euro signs; any other code leaves the cost
                // text as the layout defines it.
                holder.costtext.setText("\u20ac");
            } else if(restaurantList[position].CostRange.equals("COST_2")) {
                holder.costtext.setText("\u20ac\u20ac");
            } else if(restaurantList[position].CostRange.equals("COST_3")) {
                holder.costtext.setText("\u20ac\u20ac\u20ac");
            } else if(restaurantList[position].CostRange.equals("COST_4")) {
                holder.costtext.setText("\u20ac\u20ac\u20ac\u20ac");
            } else if(restaurantList[position].CostRange.equals("COST_5")) {
                holder.costtext.setText("\u20ac\u20ac\u20ac\u20ac\u20ac");
            }
            
            /**********************
             * Update the cuisine *
             **********************/
            
            if(restaurantList[position].Cuisines != null && restaurantList[position].Cuisines.length > 0) {
                // Each cuisine code is looked up in the CUISINE group of codeGroup and shown raw
                // when no value exists, joined by " | "; e.g. codes A and B with only A mapped to
                // Italian give "Italian | B".
                String s = restaurantList[position].Cuisines[0];
                
                if(codeGroup.getValueForKey(s, "CUISINE") != null) {
                    s = codeGroup.getValueForKey(s, "CUISINE");
                }
                
                for(int i=1;i<restaurantList[position].Cuisines.length;i++) {
                    s += " | ";
                    
                    String s2 = restaurantList[position].Cuisines[i];
                    
                    if(codeGroup.getValueForKey(s2, "CUISINE") != null) {
                        s2 = codeGroup.getValueForKey(s2, "CUISINE");
                    }

                    s += s2;
                }
               
                // Writes the joined text back into the Restaurant held in the array, so one passed
                // on by onItemClick after its row was drawn carries it.
                restaurantList[position].Cuisine = s;
                holder.cuisinetext.setText(s);
            }

            // With no thumbnail the image view keeps whatever the layout defines.
            if (restaurantList[position].Thumbnail != null) {
                holder.thumbnail.setTag(restaurantList[position].Thumbnail);
                imageLoader.DisplayImage(restaurantList[position].Thumbnail, activity, holder.thumbnail);                    
            }

        }         
        
        return vi;
    }
    
    /**
     * Holds a row's child views and is set as the row's tag, though getView here always inflates a
     * new row and never reads the tag back.
     */
    public static class ViewHolder {
        public TextView text;
        public TextView addresstext;
        public TextView costtext;
        public TextView cuisinetext;
        public ImageView thumbnail;
        public TextView distancetext;
        public LinearLayout arrowholder;
    }

	
}
