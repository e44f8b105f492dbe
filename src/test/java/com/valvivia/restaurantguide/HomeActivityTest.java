/*
 * Drives the home screen as a user would. It covers the start-up loads, the map and its result
 * list, the search field, the price, cuisine and date-time filter panels, the country picker, the
 * user menu and the back key. Each test starts the screen with start(), which also keeps the map
 * field. Clicks go through click(), which is followed by settle(); settle runs the backend's
 * pending requests and draws the map, so zoom changes the map reports trigger their own loads.
 * Rows are read by building them through home.adapter, and home.placemarks counts the restaurant
 * rows that come before any extra row. Backend store entries, shared preferences and the
 * connectivity shadow are set before start() where a test needs them.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.valvivia.restaurantguide.Logic.MyItemizedOverlay;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.SimpleMapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen (the launcher) against the backend replacement, the device placed in Zürich. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The application context, used for system services, preferences and the backend sign-in.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(); the helpers below read these, so a test calls start() first.
	 */
	private HomeActivity home;
	private SimpleMapView map;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		// Places the device in Zürich by giving the network provider a last known location; the
		// near-me list and its distances are measured from it.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(47.3769);
		here.setLongitude(8.5417);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	private HomeActivity start() {
		// setup runs the screen through create, start and resume; settle then lets the start-up
		// requests finish.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		map = (SimpleMapView) home.findViewById(R.id.mapView);
		settle();
		return home;
	}

	/** Lets the requests finish and draws the map as the host's frames do (it reports zoom changes when drawn). */
	private void settle() {
		// Three rounds, because a draw can report a zoom change that starts another load; the last
		// settle finishes whatever the third draw started.
		for (int i = 0; i < 3; i++) {
			TestBackend.settle();
			// Draws into an offscreen bitmap of the map's own size, as a frame would.
			map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		TestBackend.settle();
	}

	private void click(int id) {
		home.findViewById(id).performClick();
		// Settles after every click, so the next assertion sees the loads the click started.
		settle();
	}

	private View row(int position) {
		// Builds the row fresh from the adapter, so rows outside the visible area can be read too.
		return home.adapter.getView(position, null, home.listView);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The first text of each row of the result list. */
	private List<String> rows() {
		List<String> names = new ArrayList<>();
		// Reads every adapter row, including the trailing more row or error row.
		for (int i = 0; i < home.adapter.getCount(); i++) names.add(text(row(i), R.id.text));
		return names;
	}

	private void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list), R.id.text).equals(text)) {
				// Clicks by position with no view, then settles; a missing text fails the test
				// with that text in the message.
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		throw new AssertionError("no row " + text);
	}

	private Intent next() {
		return shadowOf(home).getNextStartedActivity();
	}

	private void search(String name, int switchId) {
		((EditText) home.findViewById(R.id.searchField)).setText(name);
		click(switchId);
	}

	private void drag(float dx) {
		long t = SystemClock.uptimeMillis();
		// Touches down at the map's centre, moves by dx and lifts. A negative dx moves the map to
		// show the area to the east, as the moving-map test expects.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	private void assertNearestFirst() {
		double last = -1;
		for (int i = 0; i < home.placemarks; i++) {
			// Distances read like 1,2 km: the unit is dropped and the decimal comma turned into a
			// point before parsing.
			double km = Double.parseDouble(text(row(i), R.id.distancetext).replace(" km", "").replace(',', '.'));
			// Only the first placemarks rows are restaurants. Starting last at -1 lets the first
			// distance pass, and each later one must be no smaller.
			assertTrue(km >= last);
			last = km;
		}
	}

	@Test
	public void startUpLoadsCountriesCodesProfileAndTheRestaurantsAroundThePosition() throws Exception {
		TestBackend.signIn(app);
		TestBackend.store().user("1").put("FirstName", "Annette");
		start();
		// Five countries load, and the position in Zürich selects CH.
		assertEquals(5, home.appState.countryList.length);
		assertEquals("CH", home.appState.countryList[home.appState.countryIndex].CountryCode);
		assertEquals("Tuscan", home.codeGroup.getValueForKey("TUSCAN", "CUISINE_REGION"));
		// The profile's first name, changed in the store before start, is written to the
		// preferences.
		assertEquals("Annette", app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("userFirstName", null));
		// The latest dialog is no longer showing once start-up ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.nearMeButton).getVisibility());
		// 60 restaurants around the position, the first page of 50 listed and on the map, then the "more" row
		assertEquals(50, home.placemarks);
		// 51 rows: 50 restaurants plus the more row. The overlay holds one marker per listed
		// restaurant.
		assertEquals(51, home.adapter.getCount());
		assertEquals(50, ((MyItemizedOverlay) map.getOverlays().get(0)).size());
		assertEquals("Bistro 1", rows().get(0));
		assertNearestFirst();
	}

	@Test
	public void nearMeAfterADragOrASearchShowsTheRestaurantsAroundThePositionAgain() {
		start();
		int zoom = map.getZoomLevel();
		// A drag by the map's full width moves the view away from the position, so Bistro 1 is no
		// longer listed.
		drag(-map.getWidth());
		settle();
		assertFalse(rows().contains("Bistro 1"));
		click(R.id.nearMeButton);
		// Near me returns to the zoom level the start-up chose.
		assertEquals(zoom, map.getZoomLevel());
		assertEquals("Bistro 1", rows().get(0));
		assertNearestFirst();
		search("lac", R.id.searchSwitchRestaurants);
		assertEquals(List.of("Le Lac Bleu"), rows());
		click(R.id.nearMeButton);
		// Near me after a search also clears the search field.
		assertEquals("", ((EditText) home.findViewById(R.id.searchField)).getText().toString());
		assertEquals("Bistro 1", rows().get(0));
		assertNearestFirst();
	}

	@Test
	public void movingTheMapLoadsItsAreaAndZoomedOutShowsCitiesWithTheirCounts() {
		start();
		// each drag of the user reloads the area it shows: east (without Thai Orchid), then back west
		for (int dx : new int[] { -map.getWidth() / 2, map.getWidth() / 2 }) {
			drag(dx);
			settle();
			// getBounds gives the lower corner in row 0 and the upper corner in row 1, each as
			// latitude then longitude. Markers hold E6 integers, so they are divided by 1E6 before
			// the comparison.
			double[][] box = map.getBounds();
			MyItemizedOverlay markers = (MyItemizedOverlay) map.getOverlays().get(0);
			assertTrue(markers.size() > 0);
			for (int i = 0; i < markers.size(); i++) {
				GeoPoint p = markers.getItem(i).getPoint();
				assertTrue(box[0][0] <= p.getLatitudeE6() / 1E6 && p.getLatitudeE6() / 1E6 <= box[1][0]);
				assertTrue(box[0][1] <= p.getLongitudeE6() / 1E6 && p.getLongitudeE6() / 1E6 <= box[1][1]);
			}
			// Thai Orchid is listed only after the drag back west, which has a positive dx.
			assertEquals(dx > 0, rows().contains("Thai Orchid"));
		}
		// At zoom 8 the list switches to cities, each row with its restaurant count; all 60
		// restaurants fall under Zürich.
		map.getController().setZoom(8);
		settle();
		assertEquals("Zürich", rows().get(0));
		assertEquals("60 restaurants", text(row(0), R.id.descriptiontext));
	}

	@Test
	public void searchFindsRestaurantsAndCitiesWhoseRestaurantsOpenAndBackReturns() {
		start();
		search("sushi", R.id.searchSwitchRestaurants);
		assertEquals(List.of("Sakura Sushi Bar"), rows());
		search("ber", R.id.searchSwitchLocations);
		assertEquals(List.of("Bern"), rows());
		// City rows count their restaurants; Bern has one.
		assertEquals("1 restaurants", text(row(0), R.id.descriptiontext));
		// Tapping a city lists its restaurants and puts the city and country into the search
		// field. Back then restores the city list and the typed text.
		tapRow(home.listView, "Bern");
		assertEquals(List.of("Berner Stube"), rows());
		EditText field = (EditText) home.findViewById(R.id.searchField);
		assertEquals("Bern, Switzerland", field.getText().toString());
		click(R.id.searchBack);
		assertEquals(List.of("Bern"), rows());
		assertEquals("ber", field.getText().toString());
		click(R.id.searchX);
		assertEquals("", field.getText().toString());
	}

	@Test
	public void mapListButtonHidesAndShowsTheList() {
		start();
		click(R.id.mapListButton);
		// Lets two seconds of posted and delayed main-looper work run, so the list has finished
		// hiding before its visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, home.listView.getVisibility());
		// The button swaps its drawable: the list picture while the list is hidden, the map
		// picture while it shows.
		ImageView button = (ImageView) home.findViewById(R.id.mapListButton);
		assertEquals(R.drawable.buttonlist, shadowOf(button.getDrawable()).getCreatedFromResId());
		click(R.id.mapListButton);
		assertEquals(View.VISIBLE, home.listView.getVisibility());
		assertEquals(R.drawable.buttonmap, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	private void assertOpensDetailsOf(Intent intent, String name) {
		assertEquals(RestaurantDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The details screen gets the whole list and an index into it; the name at that index must
		// match the tapped row.
		Restaurant[] list = (Restaurant[]) intent.getSerializableExtra("restaurantList");
		assertEquals(name, list[intent.getIntExtra("restaurantIndex", -1)].Name);
	}

	@Test
	public void aRestaurantRowOrItsMarkersBalloonOpensItsDetails() {
		start();
		home.listView.performItemClick(null, 2, 2);
		assertOpensDetailsOf(next(), rows().get(2));
		MyItemizedOverlay markers = (MyItemizedOverlay) map.getOverlays().get(0);
		// Projects marker 30's point to screen pixels and taps 2 pixels above it, which opens its
		// balloon; tapping the balloon opens that restaurant's details.
		Point at = map.getProjection().toPixels(markers.getItem(30).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 2, 0));
		String title = text(map, R.id.balloon_item_title);
		map.findViewById(R.id.balloon_inner_layout).performClick();
		assertOpensDetailsOf(next(), title);
	}

	private String shown(int id) {
		// Reads from the window's decor view, so texts in the filter bar and its popups are found
		// by id.
		return text(home.getWindow().getDecorView(), id);
	}

	@Test
	public void priceFilterReloadsWithTheTickedRangesAndShowsThemInTheBar() {
		start();
		// The unfiltered count, compared again once the price filter is cleared.
		int all = home.FilteredResultsCount;
		click(R.id.filterButton);
		click(R.id.filterBarPrice);
		assertEquals("CHF 0-30", shown(R.id.filterPrice1_description));
		// Ranges start ticked and each click toggles one. Clearing ranges 1 and 2 leaves 3 and 4,
		// shown as CHF 60+ and matching only the €€€ and €€€€ rows.
		click(R.id.filterPrice1);
		click(R.id.filterPrice2);
		click(R.id.filterPrice_ApplyButton);
		assertEquals("CHF 60+", shown(R.id.filterBarPriceText));
		assertTrue(home.placemarks > 0);
		for (int i = 0; i < home.placemarks; i++) assertTrue(List.of("€€€", "€€€€").contains(text(row(i), R.id.costtext)));
		// nothing ticked counts as every range: no price filter
		click(R.id.filterBarPrice);
		click(R.id.filterPrice3);
		click(R.id.filterPrice4);
		click(R.id.filterPrice_ApplyButton);
		assertEquals("", shown(R.id.filterBarPriceText));
		assertEquals(all, home.FilteredResultsCount);
	}

	@Test
	public void cuisineFilterReloadsWithTheChosenCuisines() {
		start();
		click(R.id.filterButton);
		click(R.id.filterBarCuisine);
		// The style button shows the style list. The test then switches to regions, clears them
		// all, and ticks Japanese alone.
		click(R.id.filterCuisine_StyleButton);
		assertEquals(View.VISIBLE, home.findViewById(R.id.filterCuisine_StyleListView).getVisibility());
		click(R.id.filterCuisine_RegionButton);
		click(R.id.filterCuisine_NoneButton);
		tapRow((ListView) home.findViewById(R.id.filterCuisine_RegionListView), "Japanese");
		click(R.id.filterCuisine_ApplyButton);
		assertEquals("Japanese", shown(R.id.filterBarCuisineText1));
		assertTrue(rows().contains("Sakura Sushi Bar"));
		// Every listed restaurant's cuisine text starts with Japanese.
		for (int i = 0; i < home.placemarks; i++) assertTrue(text(row(i), R.id.cuisinetext).startsWith("Japanese"));
	}

	private void pickDate(Calendar day) {
		click(R.id.filterDateTime_DateLayout);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from 0, as updateDate expects, so the month passes through
		// unchanged.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void dateTimeFilterAppliesAndCloseWithoutApplyLeavesItAsItWas() throws Exception {
		start();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		// its table taken at 20:00 that day: Bella Vista is left out only when BookTime is the 20:00 picked below
		TestBackend.store().addReservation(new JSONObject().put("RestaurantId", 1).put("ReservationTime", String.format("%tFT20:00:00", day)), TestBackend.store().restaurants.get(1));
		click(R.id.filterButton);
		click(R.id.filterBarDateTime);
		pickDate(day);
		click(R.id.filterDateTime_TimeLayout);
		// Item 40 of the time list is the one the bar then shows as 20:00.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(40);
		// One plus raises the party from its starting two to three, as the bar shows.
		click(R.id.filterDateTime_PersonsPlus);
		click(R.id.filterDateTime_ApplyButton);
		String dayText = "" + day.get(Calendar.DAY_OF_MONTH);
		assertEquals(dayText, shown(R.id.filterBarDateTimeDayText));
		assertEquals("20:00", shown(R.id.filterBarDateTimeTimeText));
		assertEquals("3", shown(R.id.filterBarDateTimePersonsText));
		// only the bookable (and concierge) restaurants with a free table then
		assertTrue(home.placemarks > 0);
		for (String name : rows()) assertTrue(name, List.of("Sakura Sushi Bar", "Zum Goldenen Hirschen", "Thai Orchid").contains(name));
		// another date picked, then Close: the applied date stays, also when the bar is redrawn
		click(R.id.filterBarDateTime);
		// Once a date filter is applied, the panel's apply button reads Clear.
		assertEquals("Clear", shown(R.id.filterDateTime_ApplyButtonText));
		day.add(Calendar.DAY_OF_MONTH, 2);
		pickDate(day);
		// Close after picking another day must not apply it. Applying the price panel redraws the
		// bar, and the day shown is still the one applied earlier.
		click(R.id.filterDateTime_CloseButton);
		click(R.id.filterBarPrice);
		click(R.id.filterPrice_ApplyButton);
		assertEquals(dayText, shown(R.id.filterBarDateTimeDayText));
	}

	@Test
	public void choosingACountryStoresItAndShowsItsFlag() {
		start();
		// The flag button opens the country picker; picking a country stores its code, swaps the
		// flag and hides the picker.
		click(R.id.flagButton);
		assertEquals(View.VISIBLE, home.countryPicker.getVisibility());
		tapRow((ListView) home.findViewById(R.id.countryPickerListView), "Germany");
		assertEquals("DE", app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("countrySelection", null));
		assertEquals(R.drawable.flag_de, shadowOf(((ImageView) home.findViewById(R.id.flagButton)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, home.countryPicker.getVisibility());
	}

	@Test
	public void userMenuOpensTheUsersScreensWhenSignedInAndSignInOtherwise() throws Exception {
		start();
		int[] items = { R.id.userMenu_myProfile, R.id.userMenu_myFavorites, R.id.userMenu_myReservations, R.id.userMenu_myReviews };
		Class<?>[] screens = { MyProfileActivity.class, MyFavouritesActivity.class, MyReservationsActivity.class, MyReviewsActivity.class };
		for (int item : items) {
			// Signed out, each of the four items opens SignInActivity instead of its own screen.
			click(R.id.userButton);
			click(item);
			assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
		}
		click(R.id.userButton);
		click(R.id.userMenu_Promotions);
		// Promotions opens without signing in.
		assertEquals(PromotionLocationsActivity.class.getName(), next().getComponent().getClassName());
		// After signing in, the same four items open their own screens, matched by position in
		// items and screens.
		TestBackend.signIn(app);
		for (int i = 0; i < items.length; i++) {
			click(R.id.userButton);
			click(items[i]);
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void theProfilesLanguageRestartsTheScreenInThatLanguage() throws Exception {
		// The profile's UILanguage set here makes the start-up restart HomeActivity with
		// clearCodeGroups set and the locale switched to de.
		TestBackend.store().user("1").put("UILanguage", 7);
		TestBackend.signIn(app);
		start();
		Intent restart = next();
		assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("clearCodeGroups", false));
		assertEquals("de", home.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void searchNeedsThreeLettersAndAMissShowsTheErrorRow() {
		start();
		// Two letters start no search, so the nearby list stays, led by Bistro 1.
		search("la", R.id.searchSwitchRestaurants);
		assertEquals("Bistro 1", rows().get(0));
		search("zzz", R.id.searchSwitchRestaurants);
		// A miss lists a single error row naming the typed text, worded for restaurants or cities
		// according to the switch used.
		assertEquals(List.of("No restaurants found containing 'zzz'."), rows());
		search("zzz", R.id.searchSwitchLocations);
		assertEquals(List.of("No cities found containing 'zzz'."), rows());
		// the error row opens nothing
		home.listView.performItemClick(null, 0, 0);
		settle();
		// The list is unchanged after the tap.
		assertEquals(List.of("No cities found containing 'zzz'."), rows());
	}

	@Test
	public void offlineTheSignedInStartStillEndsAndItsFiltersWork() throws Exception {
		TestBackend.signIn(app);
		// With no active network, the profile and country requests fail.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		// the profile and the country list fail, yet the start-up ends: the position is asked for and the filters are set up
		assertEquals(View.VISIBLE, home.findViewById(R.id.nearMeButton).getVisibility());
		// The filters still open, and a cuisine filter with nothing ticked applies without
		// failing.
		click(R.id.filterButton);
		click(R.id.filterBarCuisine);
		click(R.id.filterCuisine_NoneButton);
		click(R.id.filterCuisine_ApplyButton);
	}

	@Test
	public void aStoredCountryMissingFromTheListLeavesThePriceRangesUnlabelled() {
		// US is not among the backend's countries, so countryIndex stays -1.
		app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("countrySelection", "US").commit();
		start();
		assertEquals(-1, home.appState.countryIndex);
		click(R.id.filterButton);
		click(R.id.filterBarPrice);
		assertEquals(View.VISIBLE, home.findViewById(R.id.filterPricePopup).getVisibility());
		click(R.id.filterPrice1);
		click(R.id.filterPrice_ApplyButton);
		// With no country there is no currency label, so the bar text stays empty. The filter
		// itself still applies, and no row costs €.
		assertEquals("", shown(R.id.filterBarPriceText));
		for (int i = 0; i < home.placemarks; i++) assertFalse(text(row(i), R.id.costtext).equals("€"));
	}

	@Test
	public void countriesSharingANameLeaveThePickerWorking() throws Exception {
		// Reaches the store's private countries array by reflection and appends a copy of the
		// first country under code LI, so two entries share one name.
		java.lang.reflect.Field field = backend.Store.class.getDeclaredField("countries");
		field.setAccessible(true);
		JSONArray countries = (JSONArray) field.get(TestBackend.store());
		countries.put(new JSONObject(countries.getJSONObject(0).toString()).put("CountryCode", "LI"));
		start();
		click(R.id.flagButton);
		ListView picker = (ListView) home.findViewById(R.id.countryPickerListView);
		// Builds every picker row, which must not throw with the duplicate name.
		for (int i = 0; i < picker.getAdapter().getCount(); i++) picker.getAdapter().getView(i, null, picker);
		tapRow(picker, "Germany");
		assertEquals("DE", app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("countrySelection", null));
	}

	@Test
	public void partySizeStaysBetweenOneAndFifty() {
		start();
		click(R.id.filterButton);
		click(R.id.filterBarDateTime);
		// Three minus clicks from the starting two stop at one.
		for (int i = 0; i < 3; i++) click(R.id.filterDateTime_PersonsMinus);
		assertEquals("1", shown(R.id.filterDateTime_PersonsText));
		// Clicks without settling; sixty plus clicks stop at fifty.
		for (int i = 0; i < 60; i++) home.findViewById(R.id.filterDateTime_PersonsPlus).performClick();
		assertEquals("50", shown(R.id.filterDateTime_PersonsText));
	}

	private void back() {
		// A full key press, down then up, as the back key sends it.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesOnePanelAtATimeThenTheScreen() {
		start();
		click(R.id.filterButton);
		click(R.id.userButton);
		click(R.id.flagButton);
		click(R.id.userButton);
		// Back hides the panels in this order, one per press: the country picker, the user menu,
		// then the filter bar.
		int[] order = { R.id.countryPicker, R.id.userMenu, R.id.filterBar };
		for (int panel : order) {
			assertEquals(View.VISIBLE, home.findViewById(panel).getVisibility());
			back();
			assertEquals(View.INVISIBLE, home.findViewById(panel).getVisibility());
		}
		// With all panels closed the screen is still open; one more back finishes it.
		assertFalse(home.isFinishing());
		back();
		assertTrue(home.isFinishing());
	}
}
