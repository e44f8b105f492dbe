/*
 * Drives the app's screens end to end under Robolectric against TestBackend, which is started
 * before each test and whose pending work settle() completes. Small helpers click a view and check
 * which activity it started, find a list row by the text in its R.id.text view, pick a row, and
 * feed a GPS fix. tableSearch and lists build on these to fill in the advanced search and check
 * what it returns. The tests cover start-up loading, the country and city pickers, the main and
 * More buttons with their sign-in gating, search results and their ordering, and the advanced
 * search's location and cuisine handling.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These preferences hold the country selection, the login email and password, and the user's
	 * first name, which the tests set and read directly.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}


	/** Clicks the view and returns the screen it started (class checked), or null when it started none. */
	private static Intent click(Activity activity, View view, Class<?> opens) {
		view.performClick();
		// Settling before reading the started activity lets any backend replies that the click
		// triggers run first, so screens started from a reply are seen too.
		TestBackend.settle();
		// Robolectric removes the intent from its queue when it is read, so each started screen is
		// checked once, and null means nothing was started since the last read.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Class names are compared so that passing null for opens asserts that no activity was
		// started at all.
		assertEquals(opens == null ? null : opens.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	private static Intent click(Activity activity, int id, Class<?> opens) {
		return click(activity, activity.findViewById(id), opens);
	}

	/** The laid-out row of the list whose R.id.text shows this text. */
	private static View row(ListView list, String text) {
		// Idling the main looper lets the list lay out its rows; only laid-out children are
		// searched, so a row outside the visible area is not found.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.text);
			if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
		}
		// Failing here, not returning null, makes a missing row stop the test at the lookup.
		throw new AssertionError("no row " + text);
	}

	private static void pick(ListView list, String text) {
		View row = row(list, text);
		// The position comes from the list for this row view, so the click reaches the adapter
		// item the row actually shows.
		list.performItemClick(row, list.getPositionForView(row), 0);
		TestBackend.settle();
	}

	/** The system tells the app where the user is (its GPS listener is registered by then). */
	private void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// The fix is delivered to the app's registered GPS listener, and idling the main looper
		// runs its callback.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainStartUpLoadsThenACountryAndCityOpenTheCitysRestaurants() throws Exception {
		// Signing in before start-up lets the app fetch the profile, which overwrites the stale
		// first name written below.
		TestBackend.signIn(app);
		prefs.edit().putString("userFirstName", "stale").commit();
		MainActivity main = TestBackend.open(MainActivity.class, null);
		// Start-up fills countryList with five countries, stores the AMENITY code group in
		// CodeGroupPrefs and dismisses its progress dialog.
		assertEquals(5, main.appState.countryList.length);
		assertNotNull(app.getSharedPreferences("CodeGroupPrefs", Context.MODE_PRIVATE).getString("AMENITY", null));
		assertEquals("Anna", prefs.getString("userFirstName", null));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		main.findViewById(R.id.countryButton).performClick();
		ListView list = main.findViewById(R.id.listview);
		// Picking a country shows its name and flag, stores its code as countrySelection and turns
		// the same list into that country's cities.
		pick(list, "Switzerland");
		assertEquals("Switzerland", ((TextView) main.findViewById(R.id.textCountry)).getText().toString());
		assertEquals(R.drawable.flag_ch, shadowOf(((ImageView) main.findViewById(R.id.imageFlag)).getDrawable()).getCreatedFromResId());
		assertEquals("CH", prefs.getString("countrySelection", null));
		row(list, "Genève");
		// Picking a city starts the restaurant list with the city passed as a serialized
		// CLocation.
		pick(list, "Zürich");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RestaurantsListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ((CLocation) next.getSerializableExtra("location")).LocationId);
	}

	@Test
	public void mainCountryPickerWorksWithTwoCountriesOfOneName() throws Exception {
		// The backend store's private countries array is read by reflection so a copy of its first
		// entry can be appended under code LI, giving two countries with the same name.
		java.lang.reflect.Field field = backend.Store.class.getDeclaredField("countries");
		field.setAccessible(true);
		JSONArray countries = (JSONArray) field.get(TestBackend.store());
		countries.put(new org.json.JSONObject(countries.getJSONObject(0).toString()).put("CountryCode", "LI"));
		MainActivity main = TestBackend.open(MainActivity.class, null);
		main.findViewById(R.id.countryButton).performClick();
		ListView list = main.findViewById(R.id.listview);
		// Every row view is built once through the adapter, as scrolling through the list would,
		// before the pick.
		for (int i = 0; i < list.getAdapter().getCount(); i++) list.getAdapter().getView(i, null, list);
		pick(list, "Germany");
		// Even with a duplicate name in the list, the picked row still stores DE.
		assertEquals("DE", prefs.getString("countrySelection", null));
	}

	@Test
	public void mainOfflineClosesItsDialogAfterTheNoConnectionToast() throws Exception {
		TestBackend.signIn(app);
		// Without an active network, start-up shows the no-connection toast, closes its dialog and
		// leaves countryList null.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = TestBackend.open(MainActivity.class, null);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertNull(main.appState.countryList);
	}

	@Test
	public void mainButtonsOpenTheirScreens() throws Exception {
		MainActivity main = TestBackend.open(MainActivity.class, null);
		// With no country chosen, the search button starts nothing and shows the country picker
		// instead.
		click(main, R.id.buttonSearchRestaurants, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPicker).getVisibility());

		prefs.edit().putString("countrySelection", "CH").commit();
		// With CH stored, the reopened main screen lets each button start its screen directly.
		main = TestBackend.open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tabHome", true));
		click(main, R.id.buttonSearchRestaurants, SearchActivity.class);
		click(main, R.id.buttonAdvancedSearch, AdvancedSearchActivity.class);
		click(main, R.id.buttonPromotions, PromotionLocationsActivity.class);
		click(main, R.id.buttonMyProfile, MoreActivity.class);
		click(main, R.id.buttonInfo, AboutActivity.class);
		// Favourites needs a sign-in: before signIn the button leads to SignInActivity, and
		// afterwards to MyFavouritesActivity.
		click(main, R.id.buttonMyFavourites, SignInActivity.class);
		TestBackend.signIn(app);
		click(main, R.id.buttonMyFavourites, MyFavouritesActivity.class);

		// With no position known, Nearby starts nothing and shows the location-off toast; after a
		// fix it passes the coordinates as string extras.
		click(main, R.id.buttonNearby, null);
		assertEquals(app.getString(R.string.Main_Error_LocationOff), ShadowToast.getTextOfLatestToast());
		locate(47.3769, 8.5417);
		Intent near = click(main, R.id.buttonNearby, RestaurantsListActivity.class);
		assertEquals("47.3769", near.getStringExtra("latitude"));
		assertEquals("8.5417", near.getStringExtra("longitude"));
	}

	@Test
	public void moreOpensTheUsersPagesOrSignInAndLogsOut() throws Exception {
		MoreActivity more = TestBackend.open(MoreActivity.class, null);
		// Signed out, the logout button is hidden and each personal page leads to SignInActivity
		// instead.
		assertEquals(View.GONE, more.findViewById(R.id.logoutButton).getVisibility());
		for (int id : new int[] { R.id.myReservations, R.id.myReviews, R.id.myFavourites, R.id.myProfile })
			click(more, id, SignInActivity.class);

		TestBackend.signIn(app);
		// The More screen is opened from the intent the main screen started, now with the user
		// signed in.
		more = TestBackend.open(MoreActivity.class, click(TestBackend.open(MainActivity.class, null), R.id.buttonMyProfile, MoreActivity.class));
		click(more, R.id.myReservations, MyReservationsActivity.class);
		click(more, R.id.myReviews, MyReviewsActivity.class);
		click(more, R.id.myFavourites, MyFavouritesActivity.class);
		click(more, R.id.myProfile, MyProfileActivity.class);
		// Book by date before any country is chosen: the main screen opens its country picker first
		MainActivity main = TestBackend.open(MainActivity.class, click(more, R.id.advancedSearch, MainActivity.class));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPicker).getVisibility());
		// Once a country has been picked, the same More button goes straight to the advanced
		// search.
		pick(main.findViewById(R.id.listview), "Switzerland");
		click(more, R.id.advancedSearch, AdvancedSearchActivity.class);
		// Near me behaves like Nearby: it starts nothing until a GPS fix exists.
		click(more, R.id.nearMe, null);
		locate(46.948, 7.4474);
		assertEquals("46.948", click(more, R.id.nearMe, RestaurantsListActivity.class).getStringExtra("latitude"));

		// Logout first asks for confirmation; confirming returns to the main screen and removes
		// the stored email and password.
		click(more, R.id.logoutButton, null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		click(more, confirm.getButton(DialogInterface.BUTTON_POSITIVE), MainActivity.class);
		assertNull(prefs.getString("loginEmail", null));
		assertNull(prefs.getString("loginPassword", null));
	}

	@Test
	public void searchOpensTheChosenCityOrListsTheQuerysMatches() throws Exception {
		prefs.edit().putString("countrySelection", "CH").commit();
		MainActivity main = TestBackend.open(MainActivity.class, null);
		// Opening the search screen with CH stored makes it start a screen carrying the CLocation
		// with id 1.
		SearchActivity search = TestBackend.open(SearchActivity.class, click(main, R.id.buttonSearchRestaurants, SearchActivity.class));
		Intent city = shadowOf(search).getNextStartedActivity();
		assertEquals(1, ((CLocation) city.getSerializableExtra("location")).LocationId);

		// A search query of "ern" lists the matching cities with their restaurant counts, plus a
		// row for restaurant names containing the text.
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app, RestaurantLocationsActivity.class).putExtra(SearchManager.QUERY, "ern");
		RestaurantLocationsActivity found = TestBackend.open(RestaurantLocationsActivity.class, query);
		ListView list = found.findViewById(R.id.section_list_view);
		Intent bern = click(found, row(list, "Bern, Switzerland (1)").findViewById(R.id.mainLayout), RestaurantsListActivity.class);
		assertEquals(3, ((CLocation) bern.getSerializableExtra("location")).LocationId);
		// A city showing zero restaurants starts nothing when clicked.
		click(found, row(list, "Luzern, Switzerland (0)").findViewById(R.id.mainLayout), null);
		Intent names = click(found, row(list, "Restaurant names with \"ern\"").findViewById(R.id.mainLayout), RestaurantsListActivity.class);
		// The name row passes the raw query as restaurantSearch instead of a location.
		assertEquals("ern", names.getStringExtra("restaurantSearch"));

		found = TestBackend.open(RestaurantLocationsActivity.class, query.putExtra(SearchManager.QUERY, "xyz"));
		list = found.findViewById(R.id.section_list_view);
		// For "xyz" no city matches, leaving two rows, the restaurant-name row among them.
		assertEquals(2, list.getAdapter().getCount());
		TestBackend.open(RestaurantsListActivity.class, click(found, row(list, "Restaurant names with \"xyz\"").findViewById(R.id.mainLayout), RestaurantsListActivity.class));
		// The empty result shows a toast that begins with the no-restaurants-containing message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.RestaurantList_Error_NoRestaurantsContaining)));
	}

	@Test
	public void manyFoundCitiesListMostRestaurantsFirstAndTiesInTheServersOrder() throws Exception {
		// 32 cities, four of them with restaurants (2, 1, 1, 2): enough for the sort to compare ties both ways
		int[] counts = new int[32];
		counts[18] = 2;
		counts[22] = 1;
		counts[26] = 1;
		counts[31] = 2;
		// Each added restaurant copies restaurant 101 under a new id from 300 upward and points at
		// its village through a "locations/" reference.
		JSONObject bistro = TestBackend.store().restaurants.get(101);
		for (int i = 0, id = 300; i < counts.length; i++) {
			TestBackend.store().locations.put(100 + i, new JSONObject().put("Id", 100 + i).put("Name", "Dorf " + i).put("Country", "CH").put("Latitude", 47).put("Longitude", 8));
			for (int n = 0; n < counts[i]; n++, id++)
				TestBackend.store().restaurants.put(id, new JSONObject(bistro.toString()).put("Id", id).put("Location", "locations/" + (100 + i)));
		}
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app, RestaurantLocationsActivity.class).putExtra(SearchManager.QUERY, "dorf");
		RestaurantLocationsActivity found = TestBackend.open(RestaurantLocationsActivity.class, query);
		ListView list = found.findViewById(R.id.section_list_view);
		// Cities with 2 restaurants keep the server's order (18 before 31), then those with 1 (22
		// before 26), then those with none, starting with Dorf 0.
		String[] first = { "Dorf 18, Switzerland (2)", "Dorf 31, Switzerland (2)", "Dorf 22, Switzerland (1)", "Dorf 26, Switzerland (1)", "Dorf 0, Switzerland (0)" };
		for (int i = 1; i < first.length; i++)
			assertTrue(first[i], list.getPositionForView(row(list, first[i - 1])) < list.getPositionForView(row(list, first[i])));
	}

	/** Opens the advanced search from the main screen, picks the city (or none), tomorrow 19:30, 5 persons and the name, and confirms. */
	private static Intent tableSearch(MainActivity main, String city, String name) {
		AdvancedSearchActivity search = TestBackend.open(AdvancedSearchActivity.class, click(main, R.id.buttonAdvancedSearch, AdvancedSearchActivity.class));
		if (city != null) {
			((EditText) search.findViewById(R.id.locationEditText)).setText(city.substring(0, 3));
			TestBackend.settle();
			ViewGroup offered = search.findViewById(R.id.locationsSelector);
			assertEquals(1, offered.getChildCount());
			assertEquals(city, ((TextView) ((ViewGroup) offered.getChildAt(0)).getChildAt(0)).getText().toString());
			offered.getChildAt(0).performClick();
		}
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		search.findViewById(R.id.dateTextView).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date picker is set to tomorrow and confirmed with its positive button, so the search
		// is always for a future date.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		search.findViewById(R.id.timeTextView).performClick();
		((Spinner) search.findViewById(R.id.spinner)).setSelection(39);
		// The spinner index is checked only through the 19:30 text the time view shows after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("19:30", ((TextView) search.findViewById(R.id.timeTextView)).getText().toString());
		// Three taps on plus bring the party to the 5 asserted on the started intent, so the count
		// starts at 2.
		for (int i = 0; i < 3; i++) search.findViewById(R.id.numberOfPersonsPlus).performClick();
		((EditText) search.findViewById(R.id.restaurantNameEditText)).setText(name);
		Intent asked = click(search, R.id.buttonConfirm, RestaurantsListActivity.class);
		assertEquals(5, asked.getIntExtra("numberOfPersons", 0));
		return asked;
	}

	/** The restaurants a list screen shows for that start (a table search answers only those free for 5 at that time). */
	private static void lists(Intent asked, String... restaurants) {
		// Each named restaurant must be a laid-out row, and the count check rules out any extra
		// ones.
		ListView rows = TestBackend.open(RestaurantsListActivity.class, asked).findViewById(R.id.listview);
		for (String restaurant : restaurants) row(rows, restaurant);
		assertEquals(restaurants.length, rows.getAdapter().getCount());
	}

	@Test
	public void advancedSearchAsksTheFreeTablesOfACityDateTimePartyAndName() throws Exception {
		prefs.edit().putString("countrySelection", "CH").commit();
		MainActivity main = TestBackend.open(MainActivity.class, null);
		// For Zürich with the name filter "a", exactly two restaurants are free for the chosen
		// time and party.
		lists(tableSearch(main, "Zürich, Switzerland", "a"), "Ristorante Bella Vista", "Thai Orchid");
	}

	@Test
	public void advancedSearchWithoutACitySearchesAroundTheUsersPosition() throws Exception {
		prefs.edit().putString("countrySelection", "CH").commit();
		MainActivity main = TestBackend.open(MainActivity.class, null);
		// no location chosen and no position known: the screen asks for one and starts GPS instead of searching at 0,0
		AdvancedSearchActivity search = TestBackend.open(AdvancedSearchActivity.class, click(main, R.id.buttonAdvancedSearch, AdvancedSearchActivity.class));
		click(search, R.id.buttonConfirm, null);
		assertEquals(app.getString(R.string.AdvancedSearch_Error_LocationNeeded_Description), ShadowToast.getTextOfLatestToast());
		// After the fix, the same search proceeds without a city and carries the position instead.
		locate(47.3769, 8.5417);
		Intent asked = tableSearch(main, null, "a");
		assertEquals("47.3769", asked.getStringExtra("latitude"));
		lists(asked, "Ristorante Bella Vista", "Thai Orchid");
	}

	@Test
	public void advancedSearchForgetsACityWhoseNameWasCleared() throws Exception {
		prefs.edit().putString("countrySelection", "CH").commit();
		MainActivity main = TestBackend.open(MainActivity.class, null);
		AdvancedSearchActivity search = TestBackend.open(AdvancedSearchActivity.class, click(main, R.id.buttonAdvancedSearch, AdvancedSearchActivity.class));
		EditText city = search.findViewById(R.id.locationEditText);
		city.setText("Zür");
		// Typing "Zür" offers the suggestion; clicking it chooses the city before the text is
		// edited.
		TestBackend.settle();
		((ViewGroup) search.findViewById(R.id.locationsSelector)).getChildAt(0).performClick();
		// Editing the text away from the chosen name drops the city, so the confirm below has
		// neither city nor position.
		city.setText("Zü");
		// no city and no position: the screen asks for the position instead of searching the old city
		click(search, R.id.buttonConfirm, null);
		locate(47.3769, 8.5417);
		Intent asked = click(search, R.id.buttonConfirm, RestaurantsListActivity.class);
		// locationId 0 shows no city went with the search, only the GPS latitude.
		assertEquals(0, asked.getIntExtra("locationId", -1));
		assertEquals("47.3769", asked.getStringExtra("latitude"));
	}

	@Test
	public void advancedSearchCuisineListTitlesItsSelectionAndCancelKeepsItsTicks() throws Exception {
		prefs.edit().putString("countrySelection", "CH").commit();
		MainActivity main = TestBackend.open(MainActivity.class, null);
		AdvancedSearchActivity search = TestBackend.open(AdvancedSearchActivity.class, click(main, R.id.buttonAdvancedSearch, AdvancedSearchActivity.class));
		CodeGroup codes = new CodeGroup();
		// The group is filled directly with three styles, two of which share the text Casual.
		codes.loadCodeGroupData("CUISINE_STYLE", new JSONArray("[{Key:'CASUAL',Text:'Casual'},{Key:'BISTRO',Text:'Casual'},{Key:'FINE_DINING',Text:'Fine dining'}]"));
		AdvancedSearchCuisinesActivityAdapter styles = new AdvancedSearchCuisinesActivityAdapter(search, codes, null, 1);
		ListView list = new ListView(search);
		// two styles named alike make one row
		assertEquals(2, styles.getCount());
		// everything starts ticked, and cancel before any apply keeps it so
		styles.changesCancel();
		for (int i = 0; i < styles.getCount(); i++)
			assertEquals(View.VISIBLE, styles.getView(i, null, list).findViewById(R.id.tick).getVisibility());
		assertEquals(app.getString(R.string.AdvancedSearch_Label_CuisinesStyle_All), styles.showTitle());
		styles.selectNone();
		// After selectNone, clicking row 1 ticks only the second merged row, Fine dining, so the
		// title names just that style.
		styles.onItemClick(1);
		assertEquals("Fine dining", styles.showTitle());
	}
}
