/*
 * Starts a restaurant search by one of three routes. With no country stored in preferences it
 * opens the main screen's home tab and finishes. With a city id in appState it shows a progress
 * dialog, asks DataServices for that location, and on completion opens the restaurants list for
 * it. Otherwise it raises the search dialog and finishes when that is dismissed. The photo context
 * menu and request codes work as in the other activities, handing off to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends MyActivity {

	/**
	 * Distinct request codes for the photo flow; any other code is ignored here.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;

	private ProgressDialog dialog;
	private String countrySelection;
	private int tab;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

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
		}
	}

	/** Called when activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.searchactivity);

		this.addAppMenu();

		SharedPreferences settings = this.getSharedPreferences("Preferences",
				MODE_PRIVATE);
		countrySelection = settings.getString("countrySelection", null);

		if (countrySelection == null) {
			Intent activityStart = new Intent(this, MainActivity.class);
			activityStart.putExtra("tabHome", true);
			startActivityForResult(activityStart, 0);
			finish();
		} else {
			// cityId must parse as an int, or parseInt throws NumberFormatException. The dialog is
			// set only on this branch, and the completion and failure methods both cancel it.
			if (appState.cityId != null) {
				dialog = ProgressDialog.show(SearchActivity.this,
						getString(R.string.Loader_Loading),
						getString(R.string.Loader_PleaseWait), true);

				DataServices dataServices = new DataServices();
				dataServices.getLocation(Integer.parseInt(appState.cityId),
						"Search", this);
			}
			else {
				
				SearchManager searches = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
				// Dismissing the search dialog also finishes this screen.
				searches.setOnDismissListener(new SearchManager.OnDismissListener() {
					public void onDismiss() {
						finish();
					}
				});
				this.onSearchRequested();
			}
		}		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		menu.add(Menu.NONE, v.getId(), Menu.NONE, this.getString(R.string.Main_AddPicture_TakePicture));
		menu.add(Menu.NONE, v.getId(), Menu.NONE + 1, this.getString(R.string.Main_AddPicture_UseLibraryPhoto));
		menu.add(Menu.NONE, v.getId(), Menu.NONE + 2, this.getString(R.string.Main_AddPicture_Cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getOrder() == Menu.NONE) {
			AddPhotoFunctions.CameraImageRequest(this);
			return true;
		} else if(item.getOrder() == Menu.NONE + 1) {
			AddPhotoFunctions.LibraryImageRequest(this);
			return true;
		}

		return false;

	}

	/**
	 * Parses the location JSON, opens the restaurants list for it and finishes; on bad JSON the
	 * trace is printed and this screen stays open with the dialog already closed.
	 */
	public void getLocationCompleted(String jsonString) {
		dialog.cancel();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			CLocation location = new CLocation();
			location.loadLocationDetails(jObject);

			Intent activityStart = new Intent(this, RestaurantsListActivity.class);
			activityStart.putExtra("location", location);
			startActivity(activityStart);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only closes the dialog; the screen stays open.
	 */
	public void getLocationFailed() {
		dialog.cancel();		
	}
}
