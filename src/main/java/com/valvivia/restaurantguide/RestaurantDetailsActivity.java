/*
 * onCreate reads the stored login, picks the Restaurant, wires the buttons, requests three cuisine
 * code groups and starts the details load behind a progress dialog. Replies arrive in the
 * ...Completed and ...Failed methods. Those that answer a request shown with a dialog cancel the
 * dialog field, and the details reply fills the restaurant and redraws everything through
 * showRestaurantData. The same restaurant object is filled in place and passed in every intent, so
 * other screens see the loaded fields. A vote triggers another details load, so showRestaurantData
 * clears and rebuilds its rows each time.
 */
package com.valvivia.restaurantguide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.Country;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Promotion;
import com.valvivia.restaurantguide.Logic.Restaurant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one restaurant, given by the "restaurantId" extra or by "restaurantList" and
 * "restaurantIndex" from the home list. The details are always loaded from the server, and the
 * screen leads on to the gallery, the reviews, a reservation, the map, favourites, votes,
 * adding a photo and calling, e-mailing or opening the website of the restaurant.
 */
public class RestaurantDetailsActivity extends MyActivity 
{
	private Restaurant restaurant;
	private CodeGroup codeGroup;
	/**
	 * Thumbnail-mode loader, about 70 px, used only for the gallery strip image.
	 */
	private ImageLoader imageLoader;
	/**
	 * The one progress dialog. showProgressDialog replaces it, and completion handlers cancel
	 * whichever is current.
	 */
	private ProgressDialog dialog;
	private LinearLayout contactLayout;
	/**
	 * A null email or password sends a favourite tap to sign-in, and the favourite lookup runs
	 * only when userId is set.
	 */
	private String userId;
	private String loginEmail;
	private String loginPassword;
	/**
	 * Chooses delete or create on the star; false until getFavorite or a toggle says otherwise.
	 */
	private boolean isFavourite;
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST  = 1339;
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// AddPhotoFunctions.AddPhotoRequest looks for the main screen's buttonAddPhoto, so "upload
		// another" reopens this screen's own menu instead.
		if(requestCode == ADD_PHOTO_REQUEST)
		{
			if(getSharedPreferences("Preferences", MODE_PRIVATE).getInt("addPhoto", 0) == 1)
				addPhotoButtonPressed();
		}
		else if(requestCode == CAMERA_PIC_REQUEST)
		{
			// Only RESULT_OK results are handed on; a cancelled camera or picker needs nothing.
			if (resultCode == RESULT_OK) 
				AddPhotoFunctions.CameraImageOK(data, restaurant, this);
		}
		else if(requestCode == LIBRARY_IMAGE_PICK)
		{
			if (resultCode == RESULT_OK) 
				AddPhotoFunctions.LibraryImageOK(data, restaurant, this);
		}
		else if(resultCode == RESULT_OK)
		{
			// Back from sign-in: start again with the stored login.
			startActivity(getIntent());
			// Finishing after the restart keeps only the copy with the new login fields.
			finish();
		}
	}
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restaurantdetailsactivity);
        addAppMenu();
        
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        userId        = settings.getString("userId", null);
        loginEmail    = settings.getString("loginEmail", null);
        loginPassword = settings.getString("loginPassword", null);
        
        // The home list passes its array (also kept in appState.restaurantList) and a position.
        // That instance is filled in place by the details load.
        Bundle extras = getIntent().getExtras(); 
		// Integer.parseInt throws NumberFormatException for a non-numeric id.
		if (extras.getString("restaurantId") != null) 
		{
			restaurant = new Restaurant();
			restaurant.RestaurantId = Integer.parseInt(extras.getString("restaurantId"));
		}
		else
		{
			Restaurant[] restaurantList = (Restaurant[]) extras.getSerializable("restaurantList");
			// Falls back to the shared list when the array was not put in the extras.
			if (restaurantList == null)
				restaurantList = appState.restaurantList;
			// Bundle.getInt yields 0 when restaurantIndex is absent, so the first entry is shown.
			restaurant = restaurantList[extras.getInt("restaurantIndex")];
		}
        imageLoader=new ImageLoader(getApplicationContext(),70,"THUMB",0);
		
		// The description and contact rows have no ids in R, so they are built in code, above the map button.
		LinearLayout content = (LinearLayout) findViewById(R.id.mapdirectionsbutton).getParent();
		contactLayout = new LinearLayout(this);
		contactLayout.setOrientation(LinearLayout.VERTICAL);
		// Inserting at the button's index pushes the button down by one.
		content.addView(contactLayout, content.indexOfChild(findViewById(R.id.mapdirectionsbutton)));
		
		findViewById(R.id.thumbnailHolderLayout).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(RestaurantDetailsActivity.this, RestaurantGalleryActivity.class);
				intent.putExtra("restaurant", restaurant);
				startActivity(intent);
			}
		});	
		findViewById(R.id.reviews).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(RestaurantDetailsActivity.this, RestaurantReviewsActivity.class);
				intent.putExtra("restaurant", restaurant);
				startActivity(intent);
			}
		});	
		findViewById(R.id.reservationbutton).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				makeReservation(null);
			}
		});	
		findViewById(R.id.mapdirectionsbutton).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(RestaurantDetailsActivity.this, RestaurantMapActivity.class);
				// The map screen gets the coordinates as strings.
				intent.putExtra("latitude", ""+restaurant.Latitude);
				intent.putExtra("longitude", ""+restaurant.Longitude);
				startActivity(intent);
			}
		});	
		findViewById(R.id.addPhotoButton).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				addPhotoButtonPressed();
			}
		});	
		findViewById(R.id.favimage).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Sign-in is started with request code 0, which falls to the RESULT_OK branch of
				// onActivityResult.
				if (loginEmail == null || loginPassword == null)
				{
					Intent intent = new Intent(RestaurantDetailsActivity.this, SignInActivity.class);
					startActivityForResult(intent, 0);
				}
				else
				{
					// The dialog is cancelled by the matching create or delete Completed or Failed
					// method.
					showProgressDialog();
					DataServices dataService = new DataServices();
					if (isFavourite)
						dataService.deleteFavorite(userId, restaurant.RestaurantId, "RestaurantDetails", RestaurantDetailsActivity.this);
					else
						dataService.createFavorite(userId, restaurant.RestaurantId, "RestaurantDetails", RestaurantDetailsActivity.this);
				}
			}
		});	
		findViewById(R.id.votebutton).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(RestaurantDetailsActivity.this);
		    	builder.setTitle(getString(R.string.RestaurantDetails_Alert_Vote_Title));
		    	builder.setIcon(R.drawable.iconnew);
		    	builder.setMessage(getString(R.string.RestaurantDetails_Alert_Vote_Text));
				builder.setPositiveButton(getString(R.string.RestaurantDetails_Alert_Vote_Yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						vote(true);
					}	
				});	
				builder.setNegativeButton(getString(R.string.RestaurantDetails_Alert_Vote_No), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						vote(false);
					}	
				});	
				// A null listener makes the neutral button only dismiss the alert.
				builder.setNeutralButton(getString(R.string.RestaurantDetails_Alert_Vote_Cancel), null);	
				builder.show();
			}
		});
		
		// CodeGroup compares the type by reference, so it gets the literal.
		codeGroup = new CodeGroup(this);
		// Each group's arrival redraws the cuisine line, so names appear whether the details or
		// the groups come last.
		codeGroup.loadCodeGroup("CUISINE_REGION", "RestaurantDetails");
		codeGroup.loadCodeGroup("CUISINE_STYLE", "RestaurantDetails");
		codeGroup.loadCodeGroup("CUISINE_SPECIAL", "RestaurantDetails");
		
		// Cancelled by loadRestaurantDetailsCompleted or loadRestaurantDetailsFailed.
		dialog = ProgressDialog.show(this, this.getString(R.string.Loader_Loading), 
				this.getString(R.string.Loader_PleaseWait), true);
		DataServices dataService = new DataServices();
		dataService.loadRestaurantDetails(restaurant.RestaurantId, "RestaurantDetails", this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		// The order values 0, 1 and 2 are what onContextItemSelected dispatches on; each item uses
		// the button's id.
		menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));  
		menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));  
		menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));  
	}
	@Override  
	public boolean onContextItemSelected(MenuItem item) 
	{  
		// Order 2 (Cancel) returns false and leaves the menu to default handling.
		if(item.getOrder()==0)
			AddPhotoFunctions.CameraImageRequest(this);
		else if(item.getOrder()==1)
			AddPhotoFunctions.LibraryImageRequest(this);
		else
			return false;
		return true;
	}  
	
	public void addPhotoButtonPressed() 
	{			
		RelativeLayout addPhotoButton = (RelativeLayout) findViewById(R.id.addPhotoButton);
		// registerForContextMenu makes the view long-clickable; turning that off leaves
		// openContextMenu, reached by a normal press, as the only way to open the menu.
		registerForContextMenu(addPhotoButton);
		addPhotoButton.setLongClickable(false); 
		openContextMenu(addPhotoButton);
	}
	
	/**
	 * Without a promotion this is a plain reservation; with one, the same extras as
	 * PromotionsActivity.bookWithPromotion.
	 */
	public void makeReservation(Promotion promotion) 
	{
		Intent intent = new Intent(this, ReservationMakeActivity.class);
		intent.putExtra("restaurant", restaurant);
		if (promotion != null)
		{
			intent.putExtra("PromoCode", promotion.Code);
			// The dates are formatted as yyyy-MM-dd with the app's locale string.
			intent.putExtra("PromoCodeValidFrom", promotion.ValidFromFormatted("yyyy-MM-dd", getString(R.string.locale)));
			intent.putExtra("PromoCodeValidTo", promotion.ValidToFormatted("yyyy-MM-dd", getString(R.string.locale)));
		}
		startActivity(intent);
	}
	
	public void vote(boolean voteYes)
	{
		showProgressDialog();
		DataServices dataService = new DataServices();
		// The id is sent as a string; makeVoteCompleted reloads the details.
		dataService.makeVote(""+restaurant.RestaurantId, voteYes, this);
	}
	
	public void loadRestaurantDetailsCompleted(String responseString)
	{
        // The dialog is cancelled on both outcomes; with no reply there is nothing to show, so the
        // screen closes.
        dialog.cancel();
		if (responseString == null) 
		{
			finish();
			return;
		}
		try 
		{
			JSONObject jObject = new JSONObject(responseString);
			// Fills the same instance, so intents built afterwards carry the loaded fields.
			restaurant.loadRestaurantDetails(jObject,this);
			showRestaurantData();
			
			DataServices dataService = new DataServices();
			// Tracking and the favourite lookup run only after a successful parse; a JSONException
			// skips both and leaves the layout's defaults.
			dataService.trackRestaurantViews(restaurant.RestaurantId, "RestaurantDetails", this);
			if (userId != null)
				dataService.getFavorite(userId, ""+restaurant.RestaurantId, this);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void showRestaurantData()
	{
		((TextView) findViewById(R.id.restauranttitle)).setText(restaurant.Name);
		// Also runs when each code group arrives; whichever call is last shows the names.
		showCuisine();
		
		TextView costrangeeur = (TextView) findViewById(R.id.costrangeeur);
		// COST_1 to COST_5 give one to five euro signs; any other value leaves the layout's text.
		if (restaurant.CostRange.equals("COST_1")) costrangeeur.setText("\u20ac");
		else if (restaurant.CostRange.equals("COST_2")) costrangeeur.setText("\u20ac\u20ac");
		else if (restaurant.CostRange.equals("COST_3")) costrangeeur.setText("\u20ac\u20ac\u20ac");
		else if (restaurant.CostRange.equals("COST_4")) costrangeeur.setText("\u20ac\u20ac\u20ac\u20ac");
		else if (restaurant.CostRange.equals("COST_5")) costrangeeur.setText("\u20ac\u20ac\u20ac\u20ac\u20ac");
		// The range text (e.g. "CHF 30-60") comes from the restaurant's country, once the
		// country list has been loaded.
		if (appState.countryList != null)
			for (Country country : appState.countryList)
				if (country.CountryCode.equalsIgnoreCase(restaurant.CountryCode))
					((TextView) findViewById(R.id.costrange)).setText(country.getCostRange(restaurant.CostRange));
		
		((TextView) findViewById(R.id.specialitiestext)).setText(restaurant.Specialities);
		((TextView) findViewById(R.id.votesrating)).setText(restaurant.PositiveVotes + " / " + restaurant.TotalVotes
				+ " " + getString(R.string.RestaurantDetails_Label_Recommend));
		
		ImageView rating = (ImageView) findViewById(R.id.rating);
		if (restaurant.ReviewsCount_TA > 0)
		{
			((TextView) findViewById(R.id.numberreviews)).setText(restaurant.ReviewsCount_TA + " " + getString(R.string.RestaurantList_Label_reviews));
			// The drawable is picked by name from the rating doubled and rounded: 4.3 gives 8.6,
			// rounded to 9, so "ta9".
			rating.setImageResource(getResources().getIdentifier("ta" + Math.round(restaurant.AverageRating_TA*2.0), "drawable", getPackageName()));
		}
		else
			rating.setVisibility(View.INVISIBLE);
		
		// One row per promotion, filled as in PromotionsActivityAdapter.
		LinearLayout promotionsLayout = (LinearLayout) findViewById(R.id.promotionsLayout);
		// Cleared because this method runs again after each reload, which would otherwise pile up
		// rows.
		promotionsLayout.removeAllViews();
		if (restaurant.PromoCodes == null || restaurant.PromoCodes.size() == 0)
			findViewById(R.id.promotionstitle).setVisibility(View.GONE);
		else
			for (final Promotion promotion : restaurant.PromoCodes)
			{
				// Inflated against the parent for its layout params but attached only after it is
				// filled.
				View row = LayoutInflater.from(this).inflate(R.layout.restaurantdetailspromotionitem, promotionsLayout, false);
				((TextView) row.findViewById(R.id.p_title)).setText(promotion.Title);
				((TextView) row.findViewById(R.id.p_description)).setText(promotion.Description);
				((TextView) row.findViewById(R.id.p_valid)).setText(getString(R.string.Promotions_Label_Valid) + ": "
						+ promotion.ValidFromFormatted("d MMMM yyyy", getString(R.string.locale))
						+ " - "
						+ promotion.ValidToFormatted("d MMMM yyyy", getString(R.string.locale)));
				((TextView) row.findViewById(R.id.p_code)).setText(getString(R.string.Promotions_Label_Code) + ": " + promotion.Code);
				((Button) row.findViewById(R.id.p_bookWithPromotion)).setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Each row captures its own final promotion.
						makeReservation(promotion);
					}
				});
				promotionsLayout.addView(row);
			}
		
		// Rebuilt on every load, like the promotions.
		contactLayout.removeAllViews();
		if (restaurant.Description != null && restaurant.Description.length() > 0)
		{
			addContactRow(getString(R.string.RestaurantDetails_Label_Description), true, null);
			addContactRow(restaurant.Description, false, null);
		}
		addContactRow(getString(R.string.RestaurantDetails_Label_ContactInfo), true, null);
		// Shown when either street or city is non-empty, in the form "street, ZIP city".
		if (restaurant.Street.length() > 0 || restaurant.City.length() > 0)
			addContactRow(restaurant.Street + ", " + restaurant.ZIP + " " + restaurant.City, false, null);
		if (restaurant.PhoneNumbers != null)
			for (String phone : restaurant.PhoneNumbers)
				addContactRow(getString(R.string.RestaurantDetails_Label_Phone) + ": " + phone, false, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		if (restaurant.Emails != null)
			for (String email : restaurant.Emails)
				addContactRow(getString(R.string.RestaurantDetails_Label_Email) + ": " + email, false, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
						.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.RestaurantDetails_Label_EmailSubject)));
		if (restaurant.WebsiteURLs != null)
			for (String url : restaurant.WebsiteURLs)
				addContactRow(getString(R.string.RestaurantDetails_Label_Website) + ": " + url, false, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		
		// Booking is offered when the restaurant is bookable or handled by concierge.
		findViewById(R.id.reservationbutton).setVisibility(restaurant.IsBookable || restaurant.IsConcierge ? View.VISIBLE : View.GONE);
		findViewById(R.id.conciergeRejectedDescription).setVisibility(restaurant.ConciergeRejected ? View.VISIBLE : View.GONE);
		
		// The strip shows the first photo and opens the gallery; without photos there is no
		// gallery to open.
		ImageView thumbnailHolder = (ImageView) findViewById(R.id.thumbnailHolder);
		// && binds tighter than ||, so either non-empty photo array qualifies; the official photos
		// are preferred for the first image.
		if (restaurant.Photos != null && restaurant.Photos.length > 0 || restaurant.UserPhotos != null && restaurant.UserPhotos.length > 0)
		{
			String imageUrl = getString(R.string.urlDocument) + (restaurant.Photos != null && restaurant.Photos.length > 0 ? restaurant.Photos[0] : restaurant.UserPhotos[0]);
			// The tag must be set first, because ImageLoader only sets the image while the view's
			// tag equals its URL.
			thumbnailHolder.setTag(imageUrl);
			this.imageLoader.DisplayImage(imageUrl, this, thumbnailHolder);
		}
		else
			findViewById(R.id.thumbnailHolderLayout).setVisibility(View.GONE);
	}
	
	/** A title (bold, as the layout's titles) or a line of the description and contact block; a tap starts the action if there is one. */
	public void addContactRow(String text, boolean title, final Intent action)
	{
		TextView row = new TextView(this);
		row.setText(text);
		if (title)
		{
			row.setTypeface(null, Typeface.BOLD);
			// The top padding is 8 dp in pixels: a density of 2.0 gives 16.
			row.setPadding(0, Math.round(8 * getResources().getDisplayMetrics().density), 0, 0);
		}
		if (action != null)
			row.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					startActivity(action);
				}
			});
		// Rows are appended in call order, so showRestaurantData's order is the display order.
		contactLayout.addView(row);
	}
	
	/**
	 * Region, style and special cuisines named through their code groups, as the lists show them.
	 * Codes without an entry are shown as they are.
	 */
	public void showCuisine()
	{
		String cuisine = "";
		String[][] keys = { restaurant.CuisinesRegion, restaurant.CuisinesStyle, restaurant.CuisinesSpecial };
		String[] groups = { "CUISINE_REGION", "CUISINE_STYLE", "CUISINE_SPECIAL" };
		// Goes through region, then style, then special codes; a null array is skipped.
		for (int i = 0; i < 3; i++)
			if (keys[i] != null)
				for (String key : keys[i])
				{
					// A separator goes before every entry but the first: two region codes and one
					// style code give "a | b | c".
					if (!cuisine.equalsIgnoreCase(""))
						cuisine = cuisine + " | ";
					// Raw codes appear while a group has not loaded or lacks the key.
					cuisine = cuisine + (codeGroup.getValueForKey(key, groups[i]) != null ? codeGroup.getValueForKey(key, groups[i]) : key);
				}
		// Stored on the restaurant so that later intents carry the readable text.
		restaurant.Cuisine = cuisine;
		((TextView) findViewById(R.id.cuisine)).setText(cuisine);
	}
	
	public void loadRestaurantDetailsFailed()
	{
        dialog.cancel();
	}
	
	public void loadCodeGroupCompleted(boolean result)
	{
		// The result is ignored; the line is redrawn either way.
		showCuisine();
	}
	
	/**
	 * On failure the cuisine line keeps the raw codes.
	 */
	public void loadCodeGroupFailed()
	{
	}
	
	/**
	 * A favourite comes back as a JSON object. Anything else (no body, "401", an error text) means
	 * it is not one.
	 */
	public void getFavoriteCompleted(String responseString)
	{
		try 
		{
			// The parsed object is discarded; only whether parsing succeeds matters.
			new JSONObject(responseString);
			setFavourite(true);
		} 
		catch (Exception e) 
		{
			setFavourite(false);
		}
	}
	
	/**
	 * On failure the star keeps its current state.
	 */
	public void getFavoriteFailed()
	{
	}
	
	public void setFavourite(boolean favourite)
	{
		isFavourite = favourite;
		((ImageView) findViewById(R.id.favimage)).setImageResource(favourite ? R.drawable.fav_active : R.drawable.fav);
	}
	
	/**
	 * RESULT_OK tells MyFavourites and Review to reload.
	 */
	public void createFavoriteCompleted(String responseString)
	{
        dialog.cancel();
		// A "401" reply still cancels the dialog but leaves the star and the result unchanged.
		if (!"401".equals(responseString))
		{
			setFavourite(true);
			setResult(RESULT_OK);
		}
	}
	
	public void createFavoriteFailed()
	{
        dialog.cancel();
	}
	
	public void deleteFavoriteCompleted(String responseString)
	{
        dialog.cancel();
		// As in createFavoriteCompleted, "401" changes nothing.
		if (!"401".equals(responseString))
		{
			setFavourite(false);
			setResult(RESULT_OK);
		}
	}
	
	public void deleteFavoriteFailed()
	{
        dialog.cancel();
	}
	
	public void makeVoteCompleted(String responseString)
	{
        dialog.cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(this.getString(R.string.RestaurantDetails_Alert_Voted_Title));
    	builder.setIcon(R.drawable.iconnew);
    	builder.setMessage(this.getString(R.string.RestaurantDetails_Alert_Voted_Text));
		builder.setNeutralButton(this.getString(R.string.RestaurantDetails_Alert_Voted_OK), null);	
		builder.show();
		// Loaded again, as in onCreate, so the votes line shows the new counts.
		DataServices dataService = new DataServices();
		// No new dialog is shown for this reload; loadRestaurantDetailsCompleted cancels the one
		// already cancelled above.
		dataService.loadRestaurantDetails(restaurant.RestaurantId, "RestaurantDetails", this);
	}
	
	public void makeVoteFailed()
	{
        dialog.cancel();
	}
	
	/**
	 * The view-tracking reply and failure are both ignored.
	 */
	public void trackRestaurantViewsCompleted(String responseString)
	{
	}
	
	public void trackRestaurantViewsFailed()
	{
	}
	
	public void showProgressDialog()
	{
		// The field is pointed at a new dialog, so the next completion handler cancels this one.
		dialog = ProgressDialog.show(this, this.getString(R.string.Loader_Loading), 
				this.getString(R.string.Loader_PleaseWait), true);		
	}
}
