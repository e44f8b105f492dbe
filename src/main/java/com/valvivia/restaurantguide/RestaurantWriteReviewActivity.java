/*
 * Lets the user score a restaurant from 1 to 10 in five categories (food, value, service,
 * ambience, toilets), add free text, and send it through DataServices. onCreate wires ten
 * plus/minus images; each one sets pickerId and pickerValue and then calls setRatingValue, which
 * stores the score, updates its text and picks a drawable through setRatingImage. onCreate also
 * requests the user's existing reviews, and getUserReviewsCompleted closes the screen if one of
 * them is for this restaurant. The confirm button runs writeReview, then sendReview, and
 * createRestaurantReviewCompleted reports the server's answer. A progress dialog held in the
 * dialog field is shown before each request and cancelled in the matching completed or failed
 * method; photo picking goes through the context menu, onActivityResult and AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.Review;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantWriteReviewActivity extends MyActivity {
	/**
	 * Request codes matched in onActivityResult; the camera and library codes act only when the
	 * result is RESULT_OK.
	 */
	private static final int ADD_PHOTO_REQUEST = 1339;
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private ImageView foodRatingImage;
	private ImageView valueRatingImage;
	private ImageView serviceRatingImage;
	private ImageView ambienceRatingImage;
	private ImageView toiletsRatingImage;
	private TextView foodRatingText;
	private TextView valueRatingText;
	private TextView serviceRatingText;
	private TextView ambienceRatingText;
	private TextView toiletsRatingText;
	private EditText editReviewText;
	/**
	 * Current score per category, kept within 1..10 by the plus/minus handlers and posted
	 * unchanged by sendReview.
	 */
	private int foodRating;
	private int valueRating;
	private int serviceRating;
	private int ambienceRating;
	private int toiletsRating;
	/**
	 * pickerId selects the category setRatingValue writes (1 food, 2 value, 3 service, 4 ambience,
	 * 5 toilets), and pickerValue is the new score; a click handler sets both just before calling
	 * it.
	 */
	private int pickerId;
	private int pickerValue;
	private Restaurant restaurant;
	/**
	 * Shared by both requests: shown in onCreate and again in sendReview, and cancelled by
	 * whichever callback runs, so it must be assigned before any callback can fire.
	 */
	private ProgressDialog dialog;
	/**
	 * Set true when the user's reviews arrive, and back to false once one of them matches this
	 * restaurant's id.
	 */
	private boolean reviewAllowed;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The add-photo request is forwarded whatever its result code, while camera and library
    	// results are ignored unless the user confirmed.
    	if (requestCode == ADD_PHOTO_REQUEST)
    		AddPhotoFunctions.AddPhotoRequest(this);
    	else if (requestCode == CAMERA_PIC_REQUEST) { 
			if (resultCode == RESULT_OK) {
				AddPhotoFunctions.CameraImageOK(data, this);
			}
        }
    	else if (requestCode == LIBRARY_IMAGE_PICK) {
			if (resultCode == RESULT_OK) {
				AddPhotoFunctions.LibraryImageOK(data, this);				
			}
        }
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurantwritereviewactivity);
        addAppMenu();
        
        // Every category starts at the lowest score, which matches the 1.0 texts set at the end of
        // onCreate.
        foodRating = 1;
        valueRating = 1;
        serviceRating = 1;
        ambienceRating = 1;
        toiletsRating = 1;
        reviewAllowed = false;
        
        // Get controls
        foodRatingImage = (ImageView) findViewById(R.id.foodratingimage);
        valueRatingImage = (ImageView) findViewById(R.id.valueratingimage);
        serviceRatingImage = (ImageView) findViewById(R.id.serviceratingimage);
        ambienceRatingImage = (ImageView) findViewById(R.id.ambienceratingimage);
        toiletsRatingImage = (ImageView) findViewById(R.id.toiletsratingimage);
        foodRatingText = (TextView) findViewById(R.id.foodratingtext);
        valueRatingText = (TextView) findViewById(R.id.valueratingtext);
        serviceRatingText = (TextView) findViewById(R.id.serviceratingtext);
        ambienceRatingText = (TextView) findViewById(R.id.ambienceratingtext);
        toiletsRatingText = (TextView) findViewById(R.id.toiletsratingtext);
        editReviewText = (EditText) findViewById(R.id.editReviewText);
        Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {writeReview();}});

        // Get restaurant data
        Bundle extras = getIntent().getExtras();
        // Without extras a placeholder restaurant with id 0 is used, so Name is never null for the
        // toUpperCase call below.
        if (extras != null) {
        	restaurant = (Restaurant) extras.getSerializable("restaurant");
        }
        else
        {
        	restaurant = new Restaurant();
        	restaurant.RestaurantId = 0;
        	restaurant.Name = "NO RESTAURANT";
        }
        
        // Set controls
        TextView restaurantnametext = (TextView) findViewById(R.id.restaurantnametext);
        restaurantnametext.setText(restaurant.Name.toUpperCase());

        TextView restaurantAddressText = (TextView) findViewById(R.id.restaurantaddresstext);
		// With no street only the city is shown; otherwise, for example, "Main St" and
		// "Springfield" give "Main St, Springfield".
		if (restaurant.Street == null)
			restaurantAddressText.setText(restaurant.City);
		else
			restaurantAddressText.setText(restaurant.Street + ", " + restaurant.City);
		
		// All ten handlers follow this pattern: copy the category's score into pickerValue, step
		// it by one unless it is already at the bound (1 for minus, 10 for plus), then call
		// setRatingValue. For example, food at 3 and a minus click give foodRating 2, text 2.0 and
		// drawable rating2; at 1 the click changes nothing.
		ImageView food_minus = (ImageView) findViewById(R.id.food_minus);
		food_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 1;
				pickerValue = foodRating;
				if (pickerValue != 1)
				{
					pickerValue = pickerValue - 1;
					setRatingValue();
				}
			}
		});
		
		// The plus handlers stop at 10, so no score can rise past the highest rating drawable.
		ImageView food_plus = (ImageView) findViewById(R.id.food_plus);
		food_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 1;
				pickerValue = foodRating;
				if (pickerValue != 10)
				{
					pickerValue = pickerValue + 1;
					setRatingValue();
				}
			}
		});

		ImageView value_minus = (ImageView) findViewById(R.id.value_minus);
		value_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 2;
				pickerValue = valueRating;
				if (pickerValue != 1)
				{
					pickerValue = pickerValue - 1;
					setRatingValue();
				}
			}
		});
		
		ImageView value_plus = (ImageView) findViewById(R.id.value_plus);
		value_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 2;
				pickerValue = valueRating;
				if (pickerValue != 10)
				{
					pickerValue = pickerValue + 1;
					setRatingValue();
				}
			}
		});
		
		ImageView service_minus = (ImageView) findViewById(R.id.service_minus);
		service_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 3;
				pickerValue = serviceRating;
				if (pickerValue != 1)
				{
					pickerValue = pickerValue - 1;
					setRatingValue();
				}
			}
		});
		
		ImageView service_plus = (ImageView) findViewById(R.id.service_plus);
		service_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 3;
				pickerValue = serviceRating;
				if (pickerValue != 10)
				{	
					pickerValue = pickerValue + 1;
					setRatingValue();
				}
			}
		});
		
		ImageView ambience_minus = (ImageView) findViewById(R.id.ambience_minus);
		ambience_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 4;
				pickerValue = ambienceRating;
				if (pickerValue != 1)
				{
					pickerValue = pickerValue - 1;
					setRatingValue();
				}
			}
		});
		
		ImageView ambience_plus = (ImageView) findViewById(R.id.ambience_plus);
		ambience_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 4;
				pickerValue = ambienceRating;
				if (pickerValue != 10)
				{
					pickerValue = pickerValue + 1;
					setRatingValue();
				}
			}
		});
		
		ImageView toilets_minus = (ImageView) findViewById(R.id.toilets_minus);
		toilets_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 5;
				pickerValue = toiletsRating;
				if (pickerValue != 1)
				{
					pickerValue = pickerValue - 1;
					setRatingValue();
				}
			}
		});
		
		ImageView toilets_plus = (ImageView) findViewById(R.id.toilets_plus);
		toilets_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pickerId = 5;
				pickerValue = toiletsRating;
				if (pickerValue != 10)
				{
					pickerValue = pickerValue + 1;
					setRatingValue();
				}
			}
		});
		
		// Hide keyboard
		hideKeyboard();
		
		// Get user preferences
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
	    // userId is null when none has been stored, and it is passed on as is.
	    String userId = settings.getString("userId", null);
		
		// Get user reviews
		dialog = ProgressDialog.show(RestaurantWriteReviewActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
		DataServices dataService = new DataServices();
		// The activity is passed along with a screen tag; getUserReviewsCompleted and
		// getUserReviewsFailed both cancel the progress dialog opened just above.
		dataService.getUserReviews(userId, "RestaurantWriteReview", this);
		
		// One fixed fraction digit in the default locale, so a score of 1 shows as 1.0 (or 1,0
		// where a comma is the decimal sign), the same format setRatingValue uses.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		foodRatingText.setText(nf.format(1.0));
		valueRatingText.setText(nf.format(1.0));
		serviceRatingText.setText(nf.format(1.0));
		ambienceRatingText.setText(nf.format(1.0));
		toiletsRatingText.setText(nf.format(1.0));
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    	// The three items share the view id and differ only in their order value (0, 1, 2), which
    	// onContextItemSelected uses to tell them apart.
    	menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// Order 0 takes a photo and order 1 picks one from the library; any other order, such as
    	// cancel, returns false so the selection is left to other handlers.
    	if (item.getOrder() == 0)
			AddPhotoFunctions.CameraImageRequest(this);
    	else if (item.getOrder() == 1)
        	AddPhotoFunctions.LibraryImageRequest(this);
    	else
    		return false;
    	return true;
    }
    
    /**
     * Writes pickerValue into the field chosen by pickerId, formats it into that category's text,
     * and passes the matching image to setRatingImage.
     */
    public void setRatingValue()
    {
    	ImageView iView = null;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		
		if (pickerId == 1) {
			foodRating = pickerValue;
			foodRatingText.setText(nf.format(pickerValue));
			iView = foodRatingImage;
		}
		else if (pickerId == 2) {
			valueRating = pickerValue;
			valueRatingText.setText(nf.format(pickerValue));
			iView = valueRatingImage;
		}
		else if (pickerId == 3) {
			serviceRating = pickerValue;
			serviceRatingText.setText(nf.format(pickerValue));
			iView = serviceRatingImage;
		}
		else if (pickerId == 4) {
			ambienceRating = pickerValue;
			ambienceRatingText.setText(nf.format(pickerValue));
			iView = ambienceRatingImage;
		}
		else if (pickerId == 5) {
			toiletsRating = pickerValue;
			toiletsRatingText.setText(nf.format(pickerValue));
			iView = toiletsRatingImage;
		}
		// iView is only assigned for pickerId 1 to 5, and the click handlers set no other ids.
		setRatingImage(iView, pickerValue);
    }
    
    /**
     * The drawable is chosen from the pickerValue field, not from the value argument; on the only
     * call shown the two are equal, so a score of 7 selects rating7. The ifs are independent, but
     * at most one of them can match.
     */
    public void setRatingImage(ImageView iView, int value)
	{
		if (pickerValue == 0)
			iView.setImageResource(R.drawable.rating0);
		if (pickerValue == 1)
			iView.setImageResource(R.drawable.rating1);
		if (pickerValue == 2)
			iView.setImageResource(R.drawable.rating2);
		if (pickerValue == 3)
			iView.setImageResource(R.drawable.rating3);
		if (pickerValue == 4)
			iView.setImageResource(R.drawable.rating4);
		if (pickerValue == 5)
			iView.setImageResource(R.drawable.rating5);
		if (pickerValue == 6)
			iView.setImageResource(R.drawable.rating6);
		if (pickerValue == 7)
			iView.setImageResource(R.drawable.rating7);
		if (pickerValue == 8)
			iView.setImageResource(R.drawable.rating8);
		if (pickerValue == 9)
			iView.setImageResource(R.drawable.rating9);
		if (pickerValue == 10)
			iView.setImageResource(R.drawable.rating10);
	}
    
	/**
	 * Runs on the confirm button; a review with every score above 1 is sent at once.
	 */
	public void writeReview()
	{
		// Hide keyboard
		hideKeyboard();
		
		// Ask for confirmation if any of the ratings is still at the lowest value
		if (foodRating > 1 && valueRating > 1 && serviceRating > 1 && ambienceRating > 1 && toiletsRating > 1)
			sendReview();
		else
		{
			// Yes sends the review; No only closes the alert, leaving the scores and text open for
			// editing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  		builder.setIcon(R.drawable.iconnew);
	   		builder.setMessage(getString(R.string.RestaurantWriteReview_Alert_Zero_Text));
	   		builder.setPositiveButton(getString(R.string.RestaurantWriteReview_Alert_Zero_Button_Yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {sendReview();}});
	   		builder.setNegativeButton(getString(R.string.RestaurantWriteReview_Alert_Zero_Button_No), new DialogInterface.OnClickListener() {
	       	public void onClick(DialogInterface dialog, int id) {}});
	   		builder.show();
		}
	}

	public void sendReview()
	{
		// Scores go as Integer values under fixed keys, and the text is sent as typed, which may
		// be an empty string.
		HashMap<String, Object> postData = new HashMap<String, Object>();
	    postData.put("FoodRating", foodRating);
	    postData.put("ValueRating", valueRating);
	    postData.put("ServiceRating", serviceRating);
	    postData.put("AmbienceRating", ambienceRating);
	    postData.put("ToiletsRating", toiletsRating);
	    postData.put("ReviewText", editReviewText.getText().toString());
	    
	    dialog = ProgressDialog.show(RestaurantWriteReviewActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
	    DataServices dataService = new DataServices();
    	// The restaurant id is turned into a string by concatenation, for example 42 becomes "42";
    	// the placeholder restaurant sends "0".
    	dataService.createRestaurantReview("" + restaurant.RestaurantId, postData, this);
	}
	
	// DataServices callbacks
	public void createRestaurantReviewCompleted(String responseString)
	{
		// Close loading bar
		dialog.cancel();

		// Display result
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setIcon(R.drawable.iconnew);
		// Any non-empty response is treated as a declined review; only a null or empty response
		// counts as sent.
		if (responseString != null && !responseString.equalsIgnoreCase(""))
		{
	  		builder.setTitle(getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Title));
	   		builder.setMessage(getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Text));
		}
		else
		{
	  		builder.setTitle(getString(R.string.RestaurantWriteReview_Alert_ReviewSent_Title));
	   		builder.setMessage(getString(R.string.RestaurantWriteReview_Alert_ReviewSent_Text));
		}
   		// In either outcome, OK finishes the activity.
   		builder.setNeutralButton(getString(R.string.RestaurantWriteReview_Alert_ReviewSent_Button_OK), new DialogInterface.OnClickListener() {
       	public void onClick(DialogInterface dialog, int id) {finish();}});
   		builder.show();
	}
	
	/**
	 * Only the progress dialog is dismissed; the user gets no message and the screen stays open,
	 * so confirm can be pressed again.
	 */
	public void createRestaurantReviewFailed()
	{
		// Close loading bar
		dialog.cancel();
	}
	
	/**
	 * Uses the review field's window token, so it can only be called after editReviewText has been
	 * found in onCreate.
	 */
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editReviewText.getWindowToken(), 0);
	}
	
    public void getUserReviewsCompleted(String responseString)
    {
    	try {
			// Set before parsing, so an empty array, or JSON that fails before any match is found,
			// leaves the review allowed.
			reviewAllowed = true;
			JSONArray reviewsArray = new JSONArray(responseString);
			for (int i=0;i<reviewsArray.length();i++)
			{
				JSONObject jReview = reviewsArray.getJSONObject(i);
				Review review = new Review();
				review.loadReviewData(jReview, this);
				
				// loadReviewData is expected to fill review.restaurant, since its id is compared
				// with the current restaurant's.
				int reviewRestaurantId = review.restaurant.RestaurantId;
				
				// If user has already reviewed this restaurant, don't allow again
				if (reviewRestaurantId == restaurant.RestaurantId)
				{
					reviewAllowed = false;
					break;
				}
			}
		} catch (JSONException e) {
			// A parse error is only logged; the flag keeps whatever value it had, and the alert
			// logic below still runs.
			e.printStackTrace();
		}
		
		// Display alert
		if (reviewAllowed == false)
		{
			// The declined alert's only button finishes the activity, so the user cannot submit a
			// second review for this restaurant.
			AlertDialog.Builder builder = new AlertDialog.Builder(RestaurantWriteReviewActivity.this);
			builder.setTitle(getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Title));
	  		builder.setIcon(R.drawable.iconnew);
	   		builder.setMessage(getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Text));
	   		builder.setNeutralButton(getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Button_OK), new DialogInterface.OnClickListener() {
	       	public void onClick(DialogInterface dialog, int id) {finish();}});
	   		builder.show();
		}
		// The progress dialog is cancelled in every case, after any alert has been shown.
		dialog.cancel();
    }

    /**
     * As with a failed send, only the dialog is closed and reviewAllowed keeps its initial false
     * value.
     */
    public void getUserReviewsFailed()
    {
		// Close loading bar
		dialog.cancel();
    }
}
