/*
 * Fills a ListView with one row per Review: restaurant name, address and thumbnail, the review
 * text, four or five rating values each with a matching drawable, and a line holding the screen
 * name and review time. Rows are reused through a ViewHolder kept in each row view's tag, so child
 * views are looked up only when a row is first inflated. The review array comes from the
 * constructor or from UpdateReviewList, and both write the "userScreenName" preference into every
 * review's user before it is shown. Reviews whose Source is TRIPADVISOR get a separate rating
 * colour and image set and no toilets rating. A row click opens RestaurantDetailsActivity for that
 * review's restaurant.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.valvivia.restaurantguide.Logic.Review;
import com.valvivia.restaurantguide.Logic.User;

import java.text.NumberFormat;

public class MyReviewsActivityAdapter  extends BaseAdapter
{

    /**
     * Static and reassigned by every constructor call, so all instances share the inflater of the
     * most recently built adapter.
     */
    private static LayoutInflater inflater   = null;

    private Activity               activity;
    private Review[]                  reviewList;
    private ImageLoader            imageLoader;

    /**
     * Created once with empty text; UpdateReviewList changes the text before each show.
     */
    private Toast                  toast;

    public MyReviewsActivityAdapter(final Activity a,
                                    final Review[] r)
    {
        activity = a;
        reviewList = r;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Restaurant thumbnails are fetched through this loader, built on the application context
        // rather than the activity.
        imageLoader = new ImageLoader(activity.getApplicationContext(),
                70,
                "THUMB",
                0);

        toast = Toast.makeText(a,
                "",
                Toast.LENGTH_LONG);

        // Nothing is stamped for a null or empty array; MyReviewsActivity constructs the adapter
        // with null and fills it later through UpdateReviewList.
        if ((reviewList == null) || (reviewList.length == 0))
        {
        }
        else
        {
            final SharedPreferences settings = a.getSharedPreferences("Preferences",
                    Activity.MODE_PRIVATE);
            final String userScreenName = settings.getString("userScreenName",
                                                             null);

            for (int i = 0; i < reviewList.length; i++)
            {
                if (reviewList[i].user == null)
                {
                    reviewList[i].user = new User();
                }

                // Overwrites any screen name already present; it is null when the preference has
                // never been stored.
                reviewList[i].user.ScreenName = userScreenName;
            }
        }
    }

    public void UpdateReviewList(final Review[] reviews)
    {
        // The toast is shown for null or empty input, but the list is still replaced and notified,
        // so an empty result clears any rows shown before.
        if (((reviews == null) || (reviews.length == 0)))
        {
            toast.setText(activity.getString(R.string.MyReviews_Error_NoReviews));
            toast.show();
        }

        reviewList = reviews;
        this.notifyDataSetChanged();

        if (reviewList != null)
        {
            final SharedPreferences settings = activity.getSharedPreferences("Preferences",
                    Activity.MODE_PRIVATE);
            final String userScreenName = settings.getString("userScreenName",
                                                             null);

            // A missing user is created so that getView can read user.ScreenName for every row.
            for (int i = 0; i < reviewList.length; i++)
            {
                if (reviewList[i].user == null)
                {
                    reviewList[i].user = new User();
                }

                reviewList[i].user.ScreenName = userScreenName;
            }
        }
    }

    public int getCount()
    {
        // Null until UpdateReviewList supplies an array, which yields an empty list.
        if (reviewList == null)
        {
            return 0;
        }
        return reviewList.length;
    }

    public Object getItem(final int position)
    {
        // Returns the position itself as a boxed Integer, not the Review; getItemId returns the
        // same index.
        return position;
    }

    public long getItemId(final int position)
    {
        return position;
    }

    public View getView(final int position,
                        View convertView,
                        final ViewGroup parent)
    {
        ViewHolder holder;
        // First use of a row view: inflate it, look each child up once and keep the lookups in the
        // tag for later recycling.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.myreviewsactivityitem,
                                           null);
            holder = new ViewHolder();

            holder.restaurantName = (TextView) convertView.findViewById(R.id.restaurantName);
            holder.restaurantAddress = (TextView) convertView.findViewById(R.id.restaurantAddress);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.foodRating = (TextView) convertView.findViewById(R.id.foodratingtext);
            holder.valueRating = (TextView) convertView.findViewById(R.id.valueratingtext);
            holder.serviceRating = (TextView) convertView.findViewById(R.id.serviceratingtext);
            holder.ambienceRating = (TextView) convertView.findViewById(R.id.ambienceratingtext);
            holder.toiletsRating = (TextView) convertView.findViewById(R.id.toiletsratingtext);
            holder.foodRatingImage = (ImageView) convertView.findViewById(R.id.foodratingimage);
            holder.valueRatingImage = (ImageView) convertView.findViewById(R.id.valueratingimage);
            holder.serviceRatingImage = (ImageView) convertView.findViewById(R.id.serviceratingimage);
            holder.ambienceRatingImage = (ImageView) convertView.findViewById(R.id.ambienceratingimage);
            holder.toiletsRatingImage = (ImageView) convertView.findViewById(R.id.toiletsratingimage);
            holder.toiletsLayout = (LinearLayout) convertView.findViewById(R.id.toiletslayout);
            holder.description = (TextView) convertView.findViewById(R.id.description);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Exactly one fraction digit, using the default locale's separator: 4 becomes "4.0" and
        // 3.5 becomes "3.5".
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);

        holder.restaurantName.setText(reviewList[position].restaurant.Name);
        holder.restaurantAddress.setText(reviewList[position].restaurant.Street + ", "
                + reviewList[position].restaurant.City);

        // With a thumbnail address the image view is tagged with it and loading is left to
        // ImageLoader; without one the drawable named "iconnew" is shown.
        if (reviewList[position].restaurant.Thumbnail != null)
        {
            holder.thumbnail.setTag(reviewList[position].restaurant.Thumbnail);
            imageLoader.DisplayImage(reviewList[position].restaurant.Thumbnail,
                                     activity,
                                     holder.thumbnail);
        }
        else
        {
            holder.thumbnail.setImageResource(getDrawableResource(activity,
                                                                 "iconnew"));
        }

        holder.text.setText(reviewList[position].ReviewText);
        holder.foodRating.setText(nf.format(reviewList[position].FoodRating));
        holder.valueRating.setText(nf.format(reviewList[position].ValueRating));
        holder.serviceRating.setText(nf.format(reviewList[position].ServiceRating));
        holder.ambienceRating.setText(nf.format(reviewList[position].AmbienceRating));

        // Source must be non-null here, or equalsIgnoreCase is called on null.
        if (reviewList[position].Source.equalsIgnoreCase("TRIPADVISOR"))
        {
            holder.foodRating.setTextColor(Color.parseColor("#437d30"));
            holder.valueRating.setTextColor(Color.parseColor("#437d30"));
            holder.serviceRating.setTextColor(Color.parseColor("#437d30"));
            holder.ambienceRating.setTextColor(Color.parseColor("#437d30"));
            holder.toiletsRating.setTextColor(Color.parseColor("#437d30"));
            holder.foodRatingImage.setPadding(0, 0, 0, 0);
            holder.valueRatingImage.setPadding(0, 0, 0, 0);
            holder.serviceRatingImage.setPadding(0, 0, 0, 0);
            holder.ambienceRatingImage.setPadding(0, 0, 0, 0);

            // The drawable name is "ta" followed by twice the rating as Java prints it;
            // getIdentifier finds an image only if a drawable with exactly that name exists.
            holder.foodRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "ta" + reviewList[position].FoodRating * 2));
            holder.valueRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "ta" + reviewList[position].ValueRating * 2));
            holder.serviceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "ta" + reviewList[position].ServiceRating * 2));
            holder.ambienceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "ta" + reviewList[position].AmbienceRating * 2));
        }
        else
        {
            // Other sources use "rating" followed by the rating value as Java prints it.
            holder.foodRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "rating" + reviewList[position].FoodRating));
            holder.valueRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "rating" + reviewList[position].ValueRating));
            holder.serviceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "rating" + reviewList[position].ServiceRating));
            holder.ambienceRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "rating" + reviewList[position].AmbienceRating));
        }

        // The screen name comes from the stamping in UpdateReviewList or the constructor; the time
        // uses the given pattern and the locale taken from the R.string.locale resource.
        holder.description.setText(reviewList[position].user.ScreenName
                + ", "
                + reviewList[position].ReviewTimeFormatted("d MMMM yyyy, HH:mm",
                        activity.getString(R.string.locale)));

        // Only reviews from other sources show the fifth, toilets, rating.
        if (reviewList[position].Source.equalsIgnoreCase("TRIPADVISOR"))
        {
            holder.toiletsLayout.setVisibility(View.GONE);
        }
        else
        {
            // a recycled row may have had the toilets rating hidden
            holder.toiletsLayout.setVisibility(View.VISIBLE);
            holder.toiletsRating.setText(nf.format(reviewList[position].ToiletsRating));
            holder.toiletsRatingImage.setImageResource(getDrawableResource(activity.getApplicationContext(),
                    "rating" + reviewList[position].ToiletsRating));
        }

        return convertView;
    }

    public int getDrawableResource(final Context context, final String drawableName)
    {
        // Looks the name up among this package's drawables and returns 0 when no such resource
        // exists.
        return context.getResources().getIdentifier(drawableName, "drawable", "com.valvivia.restaurantguide");
    }

    /**
     * Holds a row's child views so getView can reach them through the row's tag without further
     * findViewById calls.
     */
    public static class ViewHolder
    {
        public TextView    restaurantName;
        public TextView    restaurantAddress;
        public ImageView thumbnail;
        public TextView    text;
        public TextView    foodRating;
        public TextView    valueRating;
        public TextView    serviceRating;
        public TextView    ambienceRating;
        public TextView    toiletsRating;
        public ImageView foodRatingImage;
        public ImageView valueRatingImage;
        public ImageView serviceRatingImage;
        public ImageView ambienceRatingImage;
        public ImageView toiletsRatingImage;
        public LinearLayout toiletsLayout;
        public TextView    description;
    }

    public void onItemClick(final int position)
    {
        // The cast requires the adapter to have been built with a MyReviewsActivity; any other
        // Activity throws ClassCastException on click.
        final Intent intent = new Intent((MyReviewsActivity) activity, RestaurantDetailsActivity.class);
        // The id is concatenated with "" so the extra is stored as a String.
        intent.putExtra("restaurantId",
                        "" + reviewList[position].restaurant.RestaurantId);
        activity.startActivity(intent);
    }
}
