/*
 * Turns a Review array into list rows for the reviews screen. UpdateReviewList swaps in a new
 * array, refreshes the list and shows a toast when it is null or empty; getView fills a possibly
 * recycled row per review, picking rating colours and drawables by the review's source;
 * onItemClick copies the restaurant's identity into the tapped review and opens ReviewActivity
 * with it. Drawables are found by name at run time through getDrawableResource, so rating values
 * map directly onto resource names.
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
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.Review;

import java.text.NumberFormat;

public class RestaurantReviewsActivityAdapter extends BaseAdapter {
	
	/**
	 * Must be a RestaurantReviewsActivity, since onItemClick casts it to that type.
	 */
	private Activity 			activity;
	private Review[] 			reviewList;
	private Restaurant			restaurant;
	private	ImageLoader			imageLoader;
	private Toast				toast;
	
	/**
	 * Static, so each constructor call overwrites it for all instances with an inflater from the
	 * newest activity.
	 */
	private static LayoutInflater inflater = null;
	
	public RestaurantReviewsActivityAdapter(Activity a, Review[] rl, Restaurant r) {
		activity = a;
		reviewList = rl;
		restaurant = r;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		imageLoader = new ImageLoader(activity.getApplicationContext(),70,"THUMB",0);
		// One toast is created here and reused for every message.
		toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
	}

	public void UpdateReviewList(Review[] rl) {
		reviewList = rl;
		
		notifyDataSetChanged();
		
		// Checked after notifying, so the list is refreshed first; a null array counts as empty.
		if (reviewList==null || reviewList.length==0) {
			toast.setText(activity.getString(R.string.RestaurantReviews_Error_NoReviews));
			toast.show();
		}
	} 
		
	public int getCount() {
		int count = 0;
		
		// A null array yields 0 rows, so the list is empty before the first load.
		if(reviewList != null) count = reviewList.length;
		
		return count;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the review; getItemId does the same.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		
        // New rows are inflated and their child views cached in a ViewHolder tag; recycled rows
        // reuse that holder and skip the lookups.
        if(convertView == null) {
                vi = inflater.inflate(R.layout.restaurantreviewsactivityitem, null);
                
                holder = new ViewHolder();        
                holder.avatar = (ImageView)vi.findViewById(R.id.avatar);
                holder.text = (TextView)vi.findViewById(R.id.text);
                holder.dateText = (TextView)vi.findViewById(R.id.dateText);                
                holder.description=(TextView)vi.findViewById(R.id.description);
                holder.foodRatingText=(TextView)vi.findViewById(R.id.foodratingtext);
                holder.foodRatingImage=(ImageView)vi.findViewById(R.id.foodratingimage);
                holder.valueRatingText=(TextView)vi.findViewById(R.id.valueratingtext);
                holder.valueRatingImage=(ImageView)vi.findViewById(R.id.valueratingimage);
                holder.serviceRatingText=(TextView)vi.findViewById(R.id.serviceratingtext);
                holder.serviceRatingImage=(ImageView)vi.findViewById(R.id.serviceratingimage);
                holder.ambienceRatingText=(TextView)vi.findViewById(R.id.ambienceratingtext);
                holder.ambienceRatingImage=(ImageView)vi.findViewById(R.id.ambienceratingimage);
                holder.toiletsLayout=(LinearLayout)vi.findViewById(R.id.toiletslayout);
                holder.toiletsRatingText=(TextView)vi.findViewById(R.id.toiletsratingtext);
                holder.toiletsRatingImage=(ImageView)vi.findViewById(R.id.toiletsratingimage);
                
                vi.setTag( holder );
        } else  holder = (ViewHolder)vi.getTag();
        
        // Ratings show exactly one decimal in the default locale: 4 becomes "4.0", or "4,0" where
        // a comma is the decimal separator.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        
        // A review without a user gets a null screen name.
        holder.text.setText(reviewList[position].user!=null ? reviewList[position].user.ScreenName : null);
        holder.description.setText(reviewList[position].ReviewText);
        // Day, full month name, year and 24-hour time, in the locale named by the string resource.
        holder.dateText.setText(reviewList[position].ReviewTimeFormatted("d MMMM yyyy, HH:mm", activity.getString(R.string.locale)));
                
        if(reviewList[position].user!=null && reviewList[position].user.Avatar!=null) {
        	// The avatar address is stored in the view's tag before ImageLoader is asked to fill
        	// it.
        	holder.avatar.setTag(reviewList[position].user.Avatar); 			
			imageLoader.DisplayImage(reviewList[position].user.Avatar, activity, holder.avatar);			
        } else {
        	// Rows without a user or avatar use the drawable named avatar_default.
        	holder.avatar.setImageResource(getDrawableResource(activity, "avatar_default"));
    	}
        
        holder.foodRatingText.setText(nf.format(reviewList[position].FoodRating));
        holder.valueRatingText.setText(nf.format(reviewList[position].ValueRating));
        holder.serviceRatingText.setText(nf.format(reviewList[position].ServiceRating));
        holder.ambienceRatingText.setText(nf.format(reviewList[position].AmbienceRating));
        
        // Rows whose Source equals "TRIPADVISOR", ignoring case, get green rating text, unpadded
        // rating images and the "ta" drawables; all others use the "rating" drawables. A null
        // Source throws here.
        if (reviewList[position].Source.equalsIgnoreCase("TRIPADVISOR")) {
        	holder.foodRatingText.setTextColor(Color.parseColor("#437d30"));
            holder.valueRatingText.setTextColor(Color.parseColor("#437d30"));
            holder.serviceRatingText.setTextColor(Color.parseColor("#437d30"));
            holder.ambienceRatingText.setTextColor(Color.parseColor("#437d30"));
            holder.toiletsRatingText.setTextColor(Color.parseColor("#437d30"));
                        
            holder.foodRatingImage.setPadding(0, 0, 0, 0);
            holder.valueRatingImage.setPadding(0, 0, 0, 0);
            holder.serviceRatingImage.setPadding(0, 0, 0, 0);
            holder.ambienceRatingImage.setPadding(0, 0, 0, 0);
            
        	// Because * binds tighter than +, the rating is doubled before it is appended, so the
        	// name is "ta" plus twice the rating; an integer rating of 4 gives "ta8".
        	holder.foodRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "ta" + reviewList[position].FoodRating*2));
        	holder.valueRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "ta" + reviewList[position].ValueRating*2));
        	holder.serviceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "ta" + reviewList[position].ServiceRating*2));
        	holder.ambienceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "ta" + reviewList[position].AmbienceRating*2));
        } else {
	        // Here the rating is appended unchanged, so an integer rating of 3 looks up "rating3".
	        holder.foodRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "rating" + reviewList[position].FoodRating));
	        holder.valueRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "rating" + reviewList[position].ValueRating));
	        holder.serviceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "rating" + reviewList[position].ServiceRating));
	        holder.ambienceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(), "rating" + reviewList[position].AmbienceRating));
        }
        
        // TripAdvisor rows hide the toilets row; other rows make it visible again, which matters
        // when a recycled row last showed a TripAdvisor review.
        if (reviewList[position].Source.equalsIgnoreCase("TRIPADVISOR")) {
        	holder.toiletsLayout.setVisibility(View.GONE);
        } else {
        	holder.toiletsLayout.setVisibility(View.VISIBLE);
	        holder.toiletsRatingText.setText(nf.format(reviewList[position].ToiletsRating));            
			holder.toiletsRatingImage.setImageResource(getDrawableResource(activity, "rating" + reviewList[position].ToiletsRating));
        }
                                
        return vi;
	}
	
	public void onItemClick(int pos) {
		// The review's restaurant is created if missing, then given this screen's id, name, street
		// and city so ReviewActivity receives them with the serialized review.
		if(reviewList[pos].restaurant == null) {
			reviewList[pos].restaurant = new Restaurant();
		}
		
		reviewList[pos].restaurant.RestaurantId = restaurant.RestaurantId;
		reviewList[pos].restaurant.Name = restaurant.Name;
		reviewList[pos].restaurant.Street = restaurant.Street;
		reviewList[pos].restaurant.City = restaurant.City;
		
		// The cast throws ClassCastException unless the adapter was built with a
		// RestaurantReviewsActivity.
		Intent intent = new Intent((RestaurantReviewsActivity)activity, ReviewActivity.class);
		intent.putExtra("review", reviewList[pos]);
		activity.startActivity(intent);		
	}
	
    public int getDrawableResource(Context context, String resourceName) {
    	// Looks the name up among the drawables of the app package; getIdentifier returns 0 when
    	// no such drawable exists.
    	return context.getResources().getIdentifier(resourceName, "drawable", "com.valvivia.restaurantguide");
   	}
		
    /**
     * Holds a row's child views so getView does not look them up again for recycled rows.
     */
    public static class ViewHolder{
        public ImageView avatar;
        public TextView text;        
        public TextView description, dateText;
        public TextView foodRatingText;
        public ImageView foodRatingImage;
        public TextView valueRatingText;
        public ImageView valueRatingImage;
        public TextView serviceRatingText;
        public ImageView serviceRatingImage;
        public TextView ambienceRatingText;
        public ImageView ambienceRatingImage;
        public LinearLayout toiletsLayout;
        public TextView toiletsRatingText;
        public ImageView toiletsRatingImage;
    }

}
