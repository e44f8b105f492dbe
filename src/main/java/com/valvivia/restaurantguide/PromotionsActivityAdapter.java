/*
 * Backs the promotions ListView with a Promotion array that PromotionsActivity replaces through
 * UpdatePromotionList. getView recycles rows through a ViewHolder kept in the row's tag and fills
 * in promotion and restaurant text. It also starts the thumbnail load and rebinds two click
 * handlers: the book button calls back into PromotionsActivity, and a tap on the row opens
 * RestaurantDetailsActivity. The activity passed in must be a PromotionsActivity, because both
 * handlers cast it.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.Promotion;

public class PromotionsActivityAdapter extends BaseAdapter {

	private Activity activity;
	private Promotion[] promotionList;

	/**
	 * Static, yet reassigned by every constructor call, so it holds the inflater from the most
	 * recently created adapter.
	 */
	private static LayoutInflater inflater = null;

	private Toast toast;
	private ImageLoader imageLoader;

	public PromotionsActivityAdapter(Activity a, Promotion[] promotions) {
		activity = a;
		promotionList = promotions;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One Toast is reused, so each empty result resets its text instead of creating a new
		// Toast.
		toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);

		imageLoader = new ImageLoader(activity.getApplicationContext(), 70, "THUMB", 0);
	}

	/**
	 * Swaps the array and redraws. It shows the not-found message when the new array is null or
	 * empty; the constructor's initial array gets no such warning.
	 */
	public void UpdatePromotionList(Promotion[] promotions) {
		promotionList = promotions;
		notifyDataSetChanged();

		if (promotionList == null || promotionList.length == 0) {
			toast.setText(activity.getString(R.string.RestaurantLocations_Error_NotFound));
			toast.show();
		}
	}

	public int getCount() {
		// A null array counts as zero rows, which is the state between construction with null and
		// the first update.
		return promotionList == null ? 0 : promotionList.length;
	}

	/**
	 * Returns the position itself, not the Promotion. Code that needs the promotion indexes
	 * promotionList directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;

		// Only new rows are inflated and have their views looked up; recycled rows reuse the
		// holder stored in their tag.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.promotionsactivityitem, null);

			holder = new ViewHolder();
			holder.layout = (LinearLayout) rowView.findViewById(R.id.layout);
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.description = (TextView) rowView.findViewById(R.id.description);
			holder.valid = (TextView) rowView.findViewById(R.id.valid);
			holder.code = (TextView) rowView.findViewById(R.id.code);

			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.cuisines = (TextView) rowView.findViewById(R.id.cuisines);
			holder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
			holder.bookWithPromotion = (Button) rowView.findViewById(R.id.bookWithPromotion);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.title.setText(promotionList[pos].Title);
		holder.description.setText(promotionList[pos].Description);
		// Dates here use the long "d MMMM yyyy" pattern for display, unlike the yyyy-MM-dd form
		// sent to the reservation screen.
		holder.valid.setText(activity.getString(R.string.Promotions_Label_Valid) + ": "
			+ promotionList[pos].ValidFromFormatted("d MMMM yyyy", activity.getString(R.string.locale))
			+ " - "
			+ promotionList[pos].ValidToFormatted("d MMMM yyyy", activity.getString(R.string.locale)));
		holder.code.setText(activity.getString(R.string.Promotions_Label_Code) + ": " + promotionList[pos].Code);

		holder.name.setText(promotionList[pos].restaurant.Name);
		holder.cuisines.setText(promotionList[pos].restaurant.Cuisine);

		// The image view is tagged with the same thumbnail value that is then passed to
		// DisplayImage.
		holder.thumbnail.setTag(promotionList[pos].restaurant.Thumbnail);
		imageLoader.DisplayImage(promotionList[pos].restaurant.Thumbnail, activity, holder.thumbnail);

		// Listeners are set on every bind, not only on inflation, because a recycled row must act
		// on its new position. pos is final so both anonymous classes can capture it.
		holder.bookWithPromotion.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((PromotionsActivity) activity).bookWithPromotion(promotionList[pos]);
			}

		});

		holder.layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The restaurant id is sent as a string extra under "restaurantId".
				Intent intent = new Intent((PromotionsActivity) activity, RestaurantDetailsActivity.class);
				intent.putExtra("restaurantId", promotionList[pos].restaurant.RestaurantId + "");
				activity.startActivity(intent);
			}

		});

		return rowView;
	}

	public void onItemClick(int pos) {
	}

	public static class ViewHolder {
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

}
