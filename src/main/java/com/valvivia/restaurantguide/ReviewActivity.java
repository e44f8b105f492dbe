/*
 * Shows one review passed in the intent: the restaurant's name and address, the average and five
 * category ratings with images, the review text, and its author and time. Tapping the restaurant
 * opens its details, and tapping add review opens the review form, or sign-in when no userId is
 * stored. Those screens are started with request code 0, and a RESULT_OK from any of them restarts
 * this activity so it reloads. A context menu and the photo request codes hand picture taking and
 * picking to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Review;

import java.text.NumberFormat;

public class ReviewActivity extends MyActivity {
	private Review review;
	private String userId;
	private ProgressDialog dialog;
	/**
	 * Request codes for the photo flow, told apart in onActivityResult; the other screens here are
	 * started with code 0.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An add-photo result is passed on whatever its result code; camera and library picks are
		// passed on only with RESULT_OK.
		if (requestCode == ADD_PHOTO_REQUEST) {
			AddPhotoFunctions.AddPhotoRequest(this);
		} else if (requestCode == CAMERA_PIC_REQUEST) {
			if (resultCode == RESULT_OK) {
				AddPhotoFunctions.CameraImageOK(data, this);
			}
		} else if (requestCode == LIBRARY_IMAGE_PICK) {
			if (resultCode == RESULT_OK) {
				AddPhotoFunctions.LibraryImageOK(data, this);
			}
		} else {
			// Code 0 results, from details, sign-in or the review form, restart this screen with
			// the same intent on RESULT_OK, so onCreate runs again and rereads userId and the
			// review.
			if (resultCode == RESULT_OK) {
				startActivity(getIntent());
				finish();
			}
		}
	}

	public void getReviewCompleted(String jsonString) {
	}

	/**
	 * Cancels the progress dialog only if one has been set.
	 */
	public void getReviewFailed() {
		if (dialog != null)
			dialog.cancel();
	}

	/** Called when activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.reviewactivity);
		
		this.addAppMenu();

		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		// Get from the SharedPreferences
		userId = settings.getString("userId", null);

		// The whole screen is built from this extra; every field read below needs it and its
		// restaurant and user to be present.
		review = (Review) getIntent().getSerializableExtra("review");

		LinearLayout restaurantLayout = (LinearLayout) this
				.findViewById(R.id.restaurantname);

		restaurantLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent activityStart = new Intent(ReviewActivity.this,
						RestaurantDetailsActivity.class);
				activityStart.putExtra("restaurantId",
						"" + review.restaurant.RestaurantId);
				startActivityForResult(activityStart, 0);
			}
		});

		TextView restaurantText = (TextView) this
				.findViewById(R.id.restaurantnametext);
		restaurantText.setText(review.restaurant.Name.toUpperCase());

		TextView restaurantAddressText = (TextView) this
				.findViewById(R.id.restaurantaddresstext);
              // With no street the address line shows the city alone.
              if ( review.restaurant.Street==null)
              {
            	  restaurantAddressText.setText(review.restaurant.City);
              }
              else
            	  {
            	  restaurantAddressText.setText(review.restaurant.Street + ", "
				+ review.restaurant.City);
            	  }
		TextView averageRatingText = (TextView) this
				.findViewById(R.id.averageratingtext);

		// One fraction digit for every rating shown: 4 becomes '4.0'.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);

		averageRatingText.setText(getString(R.string.Review_Label_AverageRating) + ": " + nf.format(review.AverageRating));

		
		TextView foodRatingText = (TextView) this
				.findViewById(R.id.foodratingtext);
		ImageView foodRatingImage = (ImageView) this
				.findViewById(R.id.foodratingimage);
		foodRatingText.setText(nf.format(review.FoodRating));
		// Each category image is the drawable named 'rating' followed by that rating's value as
		// text.
		foodRatingImage.setImageResource(getDrawableResource(
				getApplicationContext(), "rating" + review.FoodRating));

		TextView valueRatingText = (TextView) this
				.findViewById(R.id.valueratingtext);
		ImageView valueRatingImage = (ImageView) this
				.findViewById(R.id.valueratingimage);
		valueRatingText.setText(nf.format(review.ValueRating));
		valueRatingImage.setImageResource(getDrawableResource(
				getApplicationContext(), "rating" + review.ValueRating));

		TextView serviceRatingText = (TextView) this
				.findViewById(R.id.serviceratingtext);
		ImageView serviceRatingImage = (ImageView) this
				.findViewById(R.id.serviceratingimage);
		serviceRatingText.setText(nf.format(review.ServiceRating));
		serviceRatingImage.setImageResource(getDrawableResource(
				getApplicationContext(), "rating" + review.ServiceRating));

		TextView ambienceRatingText = (TextView) this
				.findViewById(R.id.ambienceratingtext);
		ImageView ambienceRatingImage = (ImageView) this
				.findViewById(R.id.ambienceratingimage);
		ambienceRatingText.setText(nf.format(review.AmbienceRating));
		ambienceRatingImage.setImageResource(getDrawableResource(
				getApplicationContext(), "rating" + review.AmbienceRating));

		TextView toiletsRatingText = (TextView) this
				.findViewById(R.id.toiletsratingtext);
		ImageView toiletsRatingImage = (ImageView) this
				.findViewById(R.id.toiletsratingimage);
		toiletsRatingText.setText(nf.format(review.ToiletsRating));
		toiletsRatingImage.setImageResource(getDrawableResource(
				getApplicationContext(), "rating" + review.ToiletsRating));

		TextView reviewText = (TextView) this.findViewById(R.id.reviewtext);
		reviewText.setText(review.ReviewText);

		TextView reviewDescriptionText = (TextView) this
				.findViewById(R.id.reviewdescriptiontext);
		// Author screen name, then the review time formatted with this pattern and the app's
		// locale string resource.
		reviewDescriptionText.setText(review.user.ScreenName
				+ ", "
				+ review.ReviewTimeFormatted("d MMMM yyyy, HH:mm", getString(R.string.locale)));

		LinearLayout addreview = (LinearLayout) this.findViewById(R.id.addreview);

		addreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a stored userId the tap opens sign-in instead of the review form.
				if (userId == null) {
					signIn();
				} else {
					Intent activityStart = new Intent(ReviewActivity.this,
							RestaurantWriteReviewActivity.class);
					activityStart.putExtra("restaurant", review.restaurant);
					startActivityForResult(activityStart, 0);
				}
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The three items share the view's id and differ only by order 0, 1 and 2;
		// onContextItemSelected tells them apart by that order.
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		menu.add(Menu.NONE, v.getId(), Menu.NONE, this.getString(R.string.Main_AddPicture_TakePicture));
		menu.add(Menu.NONE, v.getId(), Menu.NONE + 1, this.getString(R.string.Main_AddPicture_UseLibraryPhoto));
		menu.add(Menu.NONE, v.getId(), Menu.NONE + 2, this.getString(R.string.Main_AddPicture_Cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Order 0 takes a photo and order 1 picks from the library; the cancel item, order 2,
		// falls through to false.
		if (item.getOrder() == Menu.NONE) {
			AddPhotoFunctions.CameraImageRequest(this);
			return true;
		} else if (item.getOrder() == Menu.NONE + 1) {
			AddPhotoFunctions.LibraryImageRequest(this);
			return true;
		}

		return false;
	}

	/**
	 * Returns 0 when no drawable of that name exists in the app package.
	 */
	public int getDrawableResource(Context context, String name) {
		return context.getResources().getIdentifier(name,
				"drawable", "com.valvivia.restaurantguide");
	}

	/**
	 * Uses request code 0, so a successful sign-in restarts this screen through onActivityResult.
	 */
	public void signIn() {
		Intent activityStart = new Intent(this, SignInActivity.class);
		startActivityForResult(activityStart, 0);
	}
}
