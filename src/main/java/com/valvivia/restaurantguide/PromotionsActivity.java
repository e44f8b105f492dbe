/*
 * Lists the promotions for one location and lets the user book a restaurant with a promo code.
 * onCreate reads the location from the intent extras and asks a CodeGroup for three cuisine
 * groups. It then either copies a retained Promotion[] or shows a progress dialog and asks
 * DataServices for the location's promotions. DataServices reports back through
 * getPromocodeRestaurantsInLocationCompleted or Failed, and both cancel the dialog. The completed
 * path parses the JSON, swaps cuisine codes for labels through the CodeGroup and gives the array
 * to PromotionsActivityAdapter, whose book button calls bookWithPromotion.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsActivity extends MyActivity {

	/**
	 * Set from the "location" extra. Its Name becomes the screen title and its LocationId selects
	 * which promotions are requested.
	 */
	public CLocation location;

	/**
	 * Filled either by the fetch callback or by copying a retained instance, and then handed to
	 * the adapter.
	 */
	public Promotion[] promotionList;
	public PromotionsActivityAdapter adapter;

	/**
	 * Lookup for the three cuisine groups. The completed callback uses it to replace cuisine codes
	 * with display values and keeps the raw code when no value is found.
	 */
	CodeGroup codeGroup;

	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.promotionsactivity);
		addAppMenu();

		TextView title = (TextView) findViewById(R.id.title);

		Bundle bundle = this.getIntent().getExtras();
		location = null;
		if (bundle != null) {
			location = (CLocation) bundle.getSerializable("location");
			title.setText(location.Name);
		}

		codeGroup = new CodeGroup(this);

		// These groups are requested ahead of the promotions fetch because the parsing step looks
		// up keys in each of them.
		codeGroup.loadCodeGroup("CUISINE_REGION", "Promotions");
		codeGroup.loadCodeGroup("CUISINE_STYLE", "Promotions");
		codeGroup.loadCodeGroup("CUISINE_SPECIAL", "Promotions");

		ListView list = (ListView) findViewById(R.id.list);
		// Starts with no data, so the list stays empty until UpdatePromotionList supplies an
		// array.
		adapter = new PromotionsActivityAdapter(this, null);
		list.setAdapter(adapter);

		Object data = getLastNonConfigurationInstance();

		int i;

		// A retained instance is cast to Promotion[] and each element is copied with the Promotion
		// copy constructor instead of fetching again. No progress dialog is created in this
		// branch.
		if (data != null) {
			Promotion[] plist = (Promotion[]) data;
			promotionList = new Promotion[plist.length];
			i = 0;
			for (Promotion promotion : plist) {
				promotionList[i++] = new Promotion(promotion);
			}
			adapter.UpdatePromotionList(promotionList);
		} else {
			// The last argument makes the dialog indeterminate. It stays up until one of the two
			// fetch callbacks cancels it.
			dialog = ProgressDialog.show(this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
			DataServices dataService = new DataServices();

			// Passes this activity as the receiver of the Completed and Failed callbacks below,
			// with the location id converted to text.
			dataService.getPromocodeRestaurantsInLocation(location.LocationId + "", appState.countrySelection, "Promotions", this);
		}
	}

	public void loadCodeGroupCompleted(boolean result) {
	}

	public void loadCodeGroupFailed() {
	}

	/**
	 * Opens the reservation screen for the promotion's restaurant and passes the code and its
	 * validity range, formatted as yyyy-MM-dd with the app's locale string resource.
	 */
	public void bookWithPromotion(Promotion promotion) {
		Intent intent = new Intent(this, ReservationMakeActivity.class);
		intent.putExtra("restaurant", promotion.restaurant);
        intent.putExtra("PromoCode", promotion.Code);
        intent.putExtra("PromoCodeValidFrom", promotion.ValidFromFormatted("yyyy-MM-dd", getString(R.string.locale)));
        intent.putExtra("PromoCodeValidTo", promotion.ValidToFormatted("yyyy-MM-dd", getString(R.string.locale)));
		startActivity(intent);
	}

	/**
	 * A null response closes the screen after dismissing the dialog. Otherwise the dialog is
	 * cancelled before parsing, so a JSONException only prints the trace and leaves the list as it
	 * was.
	 */
	public void getPromocodeRestaurantsInLocationCompleted(String responseString) {
		if (responseString == null) {
			dialog.cancel();
			finish();
		} else {
			dialog.cancel();

			try {
				JSONArray jsonArray = new JSONArray(responseString);
				promotionList = new Promotion[jsonArray.length()];

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jPromotion = jsonArray.getJSONObject(i);

					Promotion promotion = new Promotion();
					promotion.loadPromotionDetails(jPromotion, this);

					// allCuisines collects all cuisines, groupCuisines only those of the current group
					String allCuisines = "";
					String groupCuisines;
					String value;
					// Example: region codes [R1, R2] and style codes [S1] give CuisineRegion "R1 |
					// R2", CuisineStyle "S1" and Cuisine "R1 | R2 | S1", with each code replaced
					// by its label when one exists. groupCuisines restarts for each group while
					// allCuisines keeps growing, and a separator goes in only before a second or
					// later entry. A null or empty group leaves its own field untouched.
					if (promotion.restaurant.CuisinesRegion != null && promotion.restaurant.CuisinesRegion.length > 0) {
						groupCuisines = "";
						for (int k = 0; k < promotion.restaurant.CuisinesRegion.length; k++) {
							if (!allCuisines.equalsIgnoreCase("")) allCuisines += " | ";
							if (!groupCuisines.equalsIgnoreCase("")) groupCuisines += " | ";

							value = promotion.restaurant.CuisinesRegion[k];
							if (codeGroup.getValueForKey(value, "CUISINE_REGION") != null)
								value = codeGroup.getValueForKey(value, "CUISINE_REGION");

							allCuisines += value;
							groupCuisines += value;
						}
						promotion.restaurant.CuisineRegion = groupCuisines;
					}
					if (promotion.restaurant.CuisinesStyle != null && promotion.restaurant.CuisinesStyle.length > 0) {
						groupCuisines = "";
						for (int k = 0; k < promotion.restaurant.CuisinesStyle.length; k++) {
							if (!allCuisines.equalsIgnoreCase("")) allCuisines += " | ";
							if (!groupCuisines.equalsIgnoreCase("")) groupCuisines += " | ";

							value = promotion.restaurant.CuisinesStyle[k];
							if (codeGroup.getValueForKey(value, "CUISINE_STYLE") != null)
								value = codeGroup.getValueForKey(value, "CUISINE_STYLE");

							allCuisines += value;
							groupCuisines += value;
						}
						promotion.restaurant.CuisineStyle = groupCuisines;
					}
					if (promotion.restaurant.CuisinesSpecial != null && promotion.restaurant.CuisinesSpecial.length > 0) {
						groupCuisines = "";
						for (int k = 0; k < promotion.restaurant.CuisinesSpecial.length; k++) {
							if (!allCuisines.equalsIgnoreCase("")) allCuisines += " | ";
							if (!groupCuisines.equalsIgnoreCase("")) groupCuisines += " | ";

							value = promotion.restaurant.CuisinesSpecial[k];
							if (codeGroup.getValueForKey(value, "CUISINE_SPECIAL") != null)
								value = codeGroup.getValueForKey(value, "CUISINE_SPECIAL");

							allCuisines += value;
							groupCuisines += value;
						}
						promotion.restaurant.CuisineSpecial = groupCuisines;
					}
					promotion.restaurant.Cuisine = allCuisines;
					// Set for every promotion in this list, whatever the response says.
					promotion.restaurant.IsBookable = true;
					promotionList[i] = promotion;
				}

				adapter.UpdatePromotionList(promotionList);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only dismisses the dialog. The screen stays open showing whatever the adapter already holds,
	 * which is nothing on a first load.
	 */
	public void getPromocodeRestaurantsInLocationFailed() {
		dialog.cancel();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The three items share the clicked view's id and are told apart only by their order
		// values 0 to 2, which onContextItemSelected checks.
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
		menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
		menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean r = true;

		// Order 2 (Cancel), or any other order, returns false, so the selection is not consumed
		// here.
		if (item.getOrder() == 0) {
			AddPhotoFunctions.CameraImageRequest(this);

		} else if (item.getOrder() == 1) {
			AddPhotoFunctions.LibraryImageRequest(this);

		} else {
			r = false;
		}

		return r;
	}

}
