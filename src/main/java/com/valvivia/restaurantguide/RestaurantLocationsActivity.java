/*
 * Shows the results of a name search as one list: matching locations first, then restaurant-name
 * search terms. Tapping a row opens the restaurant list for it. onCreate either starts the search
 * through DataServices, which calls back into searchLocationsByNameCompleted or
 * searchLocationsByNameFailed, or restores the lists kept across a configuration change by
 * onRetainNonConfigurationInstance. Both paths sort the locations by restaurant count and then
 * call updateLocationList, which wraps StandardArrayAdapter in a SectionListAdapter. The context
 * menu and onActivityResult pass photo adding to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.SectionListAdapter;
import com.valvivia.restaurantguide.Logic.SectionListItem;
import com.valvivia.restaurantguide.Logic.SectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantLocationsActivity extends MyActivity {
	// request codes for photo adding
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;

	private ListView locationsList;

	private String searchString;
	/**
	 * Each completed name search adds 1 to this count, and onCreate sets it to 2 when it restores
	 * retained lists. onRetainNonConfigurationInstance hands the lists on once the value is not 0.
	 */
	private int completedCalls;
	private ProgressDialog dialog;
	private CodeGroup codeGroup;

	/**
	 * Locations parsed from the search response, sorted by RestaurantCount with the highest first;
	 * their rows come before the rows for search terms.
	 */
	private ArrayList<CLocation> locationList;
	/**
	 * Holds the full query at index 0, then each space-separated word when the query has more than
	 * one; it stays null until a search completes or retained data is restored.
	 */
	private String[] restaurantSearchList;

	private SectionListView listView;
	private SectionListAdapter sectionAdapter;
	private StandardArrayAdapter arrayAdapter;

	// externaly invoked menu functions
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add-photo result is handled whatever its result code, while camera and library
		// results are acted on only when the code is RESULT_OK.
		if (requestCode == ADD_PHOTO_REQUEST)
			AddPhotoFunctions.AddPhotoRequest(this);
		else {
			if (requestCode == CAMERA_PIC_REQUEST) {
				if (resultCode == Activity.RESULT_OK)
					AddPhotoFunctions.CameraImageOK(data, this); // photo was taken
			} else if (requestCode == LIBRARY_IMAGE_PICK) {
				if (resultCode == Activity.RESULT_OK)
					AddPhotoFunctions.LibraryImageOK(data, this); // library photo was selected
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;

		// Back opens SearchActivity and finishes this screen instead of popping it, and the method
		// returns false for that key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			res = false;
			Intent intent = new Intent(this, SearchActivity.class);
			this.startActivity(intent);
			this.finish();
		} else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		final Object[] dataArray;

		// With no search finished there is nothing to keep: the progress dialog is cancelled and
		// null is returned, so the next onCreate takes the fresh-search path.
		if (completedCalls == 0) {
			if (dialog != null)
				dialog.cancel();
			dataArray = null;
		} else {
			// Slot 0 holds copied search terms and slot 1 holds locations copied with the
			// CLocation copy constructor; slot 2 stays null.
			dataArray = new Object[3];

			String[] rlist;
			if (restaurantSearchList == null)
				rlist = null;
			else {
				rlist = new String[restaurantSearchList.length];
				int i = 0;
				for (String r : restaurantSearchList) {
					rlist[i++] = new String(r);
				}
			}
			dataArray[0] = rlist;

			CLocation[] llist;
			if (locationList == null)
				llist = null;
			else {
				llist = new CLocation[locationList.size()];
				int i = 0;
				for (CLocation l : locationList) {
					llist[i++] = new CLocation(l);
				}
			}
			dataArray[1] = llist;

		}

		return dataArray;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// implemented ones
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.restaurantlocationsactivity);

		this.addAppMenu();

		codeGroup = new CodeGroup(this);
		codeGroup.loadCodeGroup("CUISINE", "RestaurantLocations");
		codeGroup.loadCodeGroup("COST_RANGE", "RestaurantLocations");

		final LinearLayout advancedsearchbutton = (LinearLayout) findViewById(R.id.advancedsearchbutton);
		advancedsearchbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(RestaurantLocationsActivity.this, AdvancedSearchActivity.class);
				startActivity(intent);
			}
		});

		// Non-null data means the activity was recreated after a configuration change and receives
		// the array built by onRetainNonConfigurationInstance.
		final Object data = getLastNonConfigurationInstance();
		if (data == null) {
			final Intent intent = getIntent();
			// Only a search intent starts a request; completedCalls is reset to 0 so that the
			// first callback sees 1 and closes the dialog.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				this.searchString = intent.getStringExtra(SearchManager.QUERY);

				this.dialog = ProgressDialog.show(this, this.getString(R.string.Loader_Loading), this.getString(R.string.Loader_PleaseWait), true);

				DataServices dataService = new DataServices();
				dataService.searchLocationsByName(this.searchString, "RestaurantLocations", this);

				this.completedCalls = 0;
			}
		} else {
			// we already had a call, no need to wait
			completedCalls = 2;

			// Slot 0 is the search terms and slot 1 the locations, in the order
			// onRetainNonConfigurationInstance wrote them; both are copied again element by
			// element.
			final Object[] dataArray = (Object[]) data;

			final String[] rlist = (String[]) dataArray[0];

			final CLocation[] llist = (CLocation[]) dataArray[1];

			if (rlist == null)
				restaurantSearchList = null;
			else {
				restaurantSearchList = new String[rlist.length];
				int i = 0;
				for (String r : rlist) {
					restaurantSearchList[i++] = new String(r);
				}
			}
			if (llist == null)
				locationList = null;
			else {
				locationList = new ArrayList<CLocation>();
				for (CLocation l : llist) {
					locationList.add(new CLocation(l));
				}
				// Sort My List
				Collections.sort(locationList, new Comparator<CLocation>() {
					// Uses the same ordering as the fresh-search path, so a restored list looks
					// the same as before the configuration change.
					@Override
					public int compare(CLocation l1, CLocation l2) {
						// most restaurants first
						return Integer.compare(l2.RestaurantCount, l1.RestaurantCount);
					}
				});
			}
			// updateLocationList reads the sizes of both lists, so both are expected to be
			// non-null here.
			updateLocationList();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.Main_AddPicture_Title);

		// Each item reuses the clicked view's id and is told apart by its order: 0 takes a
		// picture, 1 uses a library photo, 2 cancels.
		menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
		menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
		menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// Dispatches by order, matching onCreateContextMenu; cancel or any other item returns
		// false.
		if (item.getOrder() == 0)
			AddPhotoFunctions.CameraImageRequest(this);
		else if (item.getOrder() == 1)
			AddPhotoFunctions.LibraryImageRequest(this);
		else
			result = false;

		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// interface functions
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public void searchLocationsByNameCompleted(String responseString) {
		// The count goes up before parsing, so even a malformed response marks the search as done
		// and lets onRetainNonConfigurationInstance keep the lists.
		this.completedCalls++;

		JSONArray locationsArray;
		try {
			// The response must be a JSON array of location objects; each one is loaded into a new
			// CLocation.
			locationsArray = new JSONArray(responseString);
			this.locationList = new ArrayList<CLocation>();

			for (int i = 0; i < locationsArray.length(); i++) {
				JSONObject jLocation = locationsArray.getJSONObject(i);
				CLocation location = new CLocation();
				location.loadLocationDetails(jLocation);

				locationList.add(location);
			}
			// Sort My List
			Collections.sort(locationList, new Comparator<CLocation>() {
				// The arguments are swapped to sort in descending order, so counts 3, 10, 0 end up
				// as 10, 3, 0.
				@Override
				public int compare(CLocation l1, CLocation l2) {
					// most restaurants first
					return Integer.compare(l2.RestaurantCount, l1.RestaurantCount);
				}
			});

			// restaurant names
			String[] searchWords = searchString.split(" ");

			// One word gives just the query; more words give the query plus each word. For
			// example, "pizza roma" becomes ["pizza roma", "pizza", "roma"], length 2 + 1.
			if (searchWords.length == 1)
				restaurantSearchList = new String[1];
			else
				restaurantSearchList = new String[searchWords.length + 1];

			restaurantSearchList[0] = searchString;

			if (searchWords.length > 1) {
				for (int i = 0; i < searchWords.length; i++)
					restaurantSearchList[i + 1] = searchWords[i];
			}

			updateLocationList();
		} catch (JSONException e) {
			// On a parse error the lists keep whatever was assigned before the failing step, and
			// the list view is not rebuilt.
			e.printStackTrace();
		}

		// Only the first completion closes the dialog and checks for an empty result.
		if (completedCalls == 1) {
			dialog.cancel();

			this.updateList();
		}
	}

	public void loadCodeGroupCompleted(boolean result) {
	}

	public void loadCodeGroupFailed() {
	}

	public void searchLocationsByNameFailed() {
		// Only closes the progress dialog; the lists stay as they were.
		dialog.cancel();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// internal functions
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public void updateList() {
		// Counts the rows of both lists, treating null as empty. A successful parse in
		// searchLocationsByNameCompleted always sets at least one search term, so zero there means
		// the response was not a JSON array.
		int r_length = restaurantSearchList == null ? 0 : restaurantSearchList.length;
		int count = r_length + (locationList == null ? 0 : locationList.size());

		if (count == 0) {
			// we have to return to search after an error
			this.toast.setText(getString(R.string.RestaurantLocations_Error_NotFound));
			this.toast.show();
			finish();
		}
	}

	public void updateLocationList() {
		// Creates one item per location, then one per search term, each with its index and a
		// section label. For example, 2 locations and 3 terms give 5 items: 0–1 labelled Locations
		// and 2–4 labelled Restaurants.
		SectionListItem[] sectionListArray = new SectionListItem[locationList.size() + restaurantSearchList.length];
		for (int c = 0; c < locationList.size() + restaurantSearchList.length; c++) {
			sectionListArray[c] = new SectionListItem(c, c < locationList.size() ? getString(R.string.RestaurantLocations_Locations) : getString(R.string.RestaurantLocations_Restaurants));
		}
		arrayAdapter = new StandardArrayAdapter(this, R.id.example_text_view, sectionListArray);
		// Both adapters are rebuilt on every call, and the list view is found by resource name in
		// this class's package.
		sectionAdapter = new SectionListAdapter(getLayoutInflater(), arrayAdapter, 2);
		listView = (SectionListView) findViewById(getResources().getIdentifier("section_list_view", "id", getClass().getPackage().getName()));
		listView.setAdapter(sectionAdapter);
	}

	/**
	 * Draws each row from the activity's locationList and restaurantSearchList rather than from
	 * its items array, using the position directly without offsetting for header rows.
	 */
	private class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {

		private final SectionListItem[] items;

		public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			String lineText;

			boolean isRestaurant = false;
			boolean greyOut = false;

			// Maps the position to a list in the same three cases as the click listener below.
			// With both lists, positions below the location count are locations, and the rest
			// index search terms at position minus that count.
			if (locationList == null || locationList.size() == 0) {//only restaurant names search list is available
				lineText = getString(R.string.RestaurantLocations_Label_restaurantNamesWith) + " " + "\"" + restaurantSearchList[position] + "\"";
				isRestaurant = true;
			} else if (restaurantSearchList == null || restaurantSearchList.length == 0) {
				// A location with no restaurants is greyed out and has its disclosure icon hidden.
				greyOut = locationList.get(position).RestaurantCount == 0;
				lineText = locationList.get(position).FullName + " (" + locationList.get(position).RestaurantCount + ")";
			} else { //location and restaurant names search lists both available
				if (position < locationList.size()) {//locations are displayed first
					greyOut = locationList.get(position).RestaurantCount == 0;
					lineText = locationList.get(position).FullName + " (" + locationList.get(position).RestaurantCount + ")";
				} else { //then restaurants
					lineText = getString(R.string.RestaurantLocations_Label_restaurantNamesWith) + " " + "\"" + restaurantSearchList[position - locationList.size()] + "\"";
					isRestaurant = true;
				}
			}

			// A recycled row is reused; otherwise the restaurant-row layout is inflated, whatever
			// kind of row this is.
			if (convertView == null)
				convertView = ((LayoutInflater) RestaurantLocationsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.restaurantlocationsactivityrestaurantitem, null);

			SectionListItem item = items[position];

			// A fresh holder is filled on each call and is not stored on the view.
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.disclosureIcon = (ImageView) convertView.findViewById(R.id.disclosureIcon);

			holder.text.setText(lineText);
			if (isRestaurant) {
				holder.text.setTextColor(Color.parseColor("#000000"));
				holder.thumbnail.setImageResource(R.drawable.icon_restaurant);
				holder.disclosureIcon.setVisibility(View.VISIBLE);
			} else {
				if (greyOut) {
					holder.text.setTextColor(Color.parseColor("#808080"));
					holder.thumbnail.setImageResource(R.drawable.icon_city_grey);
					holder.disclosureIcon.setVisibility(View.INVISIBLE);
				} else {
					holder.text.setTextColor(Color.parseColor("#000000"));
					holder.thumbnail.setImageResource(R.drawable.icon_city);
					holder.disclosureIcon.setVisibility(View.VISIBLE);
				}
			}
			RelativeLayout mainLayout = (RelativeLayout) convertView.findViewById(R.id.mainLayout);
			if (mainLayout != null) {
				// The listener captures the position and repeats the mapping, so it reads the
				// lists as they are when the row is tapped.
				mainLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String restaurantSearch = null;
						CLocation location = null;
						if (locationList == null || locationList.size() == 0) {//only restaurant names search list is available
							restaurantSearch = restaurantSearchList[position];
						} else if (restaurantSearchList == null || restaurantSearchList.length == 0) {
							location = locationList.get(position);
						} else { //location and restaurant names search lists both available
							if (position < locationList.size()) {
								location = locationList.get(position);
							} else {
								restaurantSearch = restaurantSearchList[position - locationList.size()];
							}
						}
						// A search term opens RestaurantsListActivity with a restaurantSearch
						// extra. A location opens it with a location extra only when it has
						// restaurants, so greyed rows do nothing.
						if (restaurantSearch != null) {
							final Intent intent = new Intent(RestaurantLocationsActivity.this, RestaurantsListActivity.class);
							intent.putExtra("restaurantSearch", restaurantSearch);
							RestaurantLocationsActivity.this.startActivity(intent);
						}
						if (location != null && location.RestaurantCount > 0) {
							final Intent intent = new Intent(RestaurantLocationsActivity.this, RestaurantsListActivity.class);
							intent.putExtra("location", location);
							RestaurantLocationsActivity.this.startActivity(intent);
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of a list row.
	 */
	public static class ViewHolder {
		public TextView text;
		public TextView description;
		public ImageView thumbnail;
		public ImageView disclosureIcon;
	}

}
