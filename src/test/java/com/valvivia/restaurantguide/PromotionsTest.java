/*
 * Tests the promotions flow: the city list with the promotions near the user, one city's
 * promotions screen, and the booking and details screens these open. cities() sets the country and
 * position kept on the application object before building the list activity, so both are in place
 * when it starts. It then settles so the backend's answers are shown. Rows are fetched with row(),
 * which scrolls until the wanted position is attached. Every tap is followed by reading the
 * activity's next started intent. Validity dates are compared with dates computed from today by
 * day().
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The promotions screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	/** Opened from the home menu (no extras), with the country and the position the app keeps. */
	private static PromotionLocationsActivity cities(double latitude, double longitude) {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.countrySelection = "CH";
		app.myLocation = new Location("");
		app.myLocation.setLatitude(latitude);
		app.myLocation.setLongitude(longitude);
		PromotionLocationsActivity activity = Robolectric.buildActivity(PromotionLocationsActivity.class).setup().get();
		TestBackend.settle();
		return activity;
	}

	private static PromotionLocationsActivity nearZurich() {
		// A position in central Zürich, close enough for the Zürich promotions to appear under
		// Near me.
		return cities(47.37, 8.54);
	}

	/** A city's promotions, opened as the cities list opens them. */
	private static PromotionsActivity promotions(Intent intent) {
		// Builds the screen from the intent the cities list started, or from one made by hand, and
		// settles so its promotions have loaded.
		PromotionsActivity activity = Robolectric.buildActivity(PromotionsActivity.class, intent).setup().get();
		TestBackend.settle();
		return activity;
	}

	/** The list's row at that position, scrolled into view as a user would. */
	private static View row(Activity activity, int listId, int position) {
		// ListView holds views only for visible rows, so the loops below scroll 50 pixels at a
		// time until the position lies between the first and last visible positions.
		ListView list = (ListView) activity.findViewById(listId);
		while (position > list.getLastVisiblePosition()) list.scrollListBy(50);
		while (position < list.getFirstVisiblePosition()) list.scrollListBy(-50);
		// Converts the list position to a child index; for example, position 5 with first visible
		// position 2 is child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Today plus the given number of days (negative means past days), formatted with US English
	 * names to match the screen's English labels; for example, day(-10, "d MMMM yyyy") is ten days
	 * ago with the full month name.
	 */
	private static String day(int days, String pattern) {
		return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
	}

	private static Intent next(Activity activity) {
		// Robolectric removes each started intent as it is read, so each call returns the next
		// one, or null when none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void citiesWithPromotionsAndThePromotionsNearMe() {
		PromotionLocationsActivity activity = nearZurich();
		// Positions 0 to 5 are the Near me header, two promotions near the position, the Cities
		// header, and two cities.
		assertEquals("Near me", text(row(activity, R.id.section_list_view, 0), R.id.listTextView));
		View bella = row(activity, R.id.section_list_view, 1);
		assertEquals("10% off", text(bella, R.id.title));
		assertEquals("10% off the whole bill", text(bella, R.id.description));
		// This promotion runs from ten days ago to sixty days ahead and is shown with full month
		// names.
		assertEquals("Valid: " + day(-10, "d MMMM yyyy") + " - " + day(60, "d MMMM yyyy"), text(bella, R.id.valid));
		assertEquals("Code: BELLA10", text(bella, R.id.code));
		assertEquals("Ristorante Bella Vista", text(bella, R.id.name));
		assertEquals("Tuscan | Fine dining | Vegetarian", text(bella, R.id.cuisines));
		assertEquals("Code: SUMMER", text(row(activity, R.id.section_list_view, 2), R.id.code));
		assertEquals("Cities", text(row(activity, R.id.section_list_view, 3), R.id.listTextView));
		assertEquals("Zürich", text(row(activity, R.id.section_list_view, 4), R.id.text));
		assertEquals("Genève", text(row(activity, R.id.section_list_view, 5), R.id.text));
		// scrolled back up, the promotion rows come back as promotion rows
		assertEquals("Code: BELLA10", text(row(activity, R.id.section_list_view, 1), R.id.code));
	}

	@Test
	public void anUnreadablePromotionLeavesTheCitiesListed() {
		PromotionLocationsActivity activity = nearZurich();
		// Passes the completion callback a JSON array holding only null. The near-me section is
		// dropped, and the Cities header moves to position 0.
		activity.getPromocodeRestaurantsInLocationCompleted("[null]");
		TestBackend.settle();
		assertEquals("Cities", text(row(activity, R.id.section_list_view, 0), R.id.listTextView));
		assertEquals("Zürich", text(row(activity, R.id.section_list_view, 1), R.id.text));
	}

	@Test
	public void farFromEveryCityOnlyTheCitiesAreListed() {
		PromotionLocationsActivity activity = cities(46.95, 7.45); // Bern, about 95 km from Zürich
		ListView list = (ListView) activity.findViewById(R.id.section_list_view);
		// With no city nearby, the adapter holds only the Cities header and the two cities.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Cities", text(row(activity, R.id.section_list_view, 0), R.id.listTextView));
		assertEquals("Zürich", text(row(activity, R.id.section_list_view, 1), R.id.text));
	}

	@Test
	public void aCityOpensItsPromotionsOrTheNotFoundMessage() throws Exception {
		PromotionLocationsActivity activity = nearZurich();
		// Position 5 is the second city; the click goes to its mainLayout view, not to the row.
		row(activity, R.id.section_list_view, 5).findViewById(R.id.mainLayout).performClick();
		Intent intent = next(activity);
		assertEquals(PromotionsActivity.class.getName(), intent.getComponent().getClassName());
		PromotionsActivity geneva = promotions(intent);
		assertEquals("Genève", ((TextView) geneva.findViewById(R.id.title)).getText().toString());
		assertEquals(1, ((ListView) geneva.findViewById(R.id.list)).getCount());
		View lac = row(geneva, R.id.list, 0);
		assertEquals("20% off lunch", text(lac, R.id.title));
		assertEquals("Le Lac Bleu", text(lac, R.id.name));

		// A location built by hand from the store's location 4. It has no promotions, so the
		// screen shows the not-found toast.
		CLocation luzern = new CLocation();
		luzern.loadLocationDetails(TestBackend.store().location(TestBackend.store().locations.get(4)));
		promotions(new Intent(activity, PromotionsActivity.class).putExtra("location", luzern));
		assertEquals(activity.getString(R.string.RestaurantLocations_Error_NotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookWithPromotionOpensTheBookingWithTheCodeAndItsDates() {
		PromotionLocationsActivity activity = nearZurich();
		// Position 2 is the second promotion near the position; its bookWithPromotion button opens
		// the booking form directly.
		row(activity, R.id.section_list_view, 2).findViewById(R.id.bookWithPromotion).performClick();
		Intent intent = next(activity);
		assertEquals(ReservationMakeActivity.class.getName(), intent.getComponent().getClassName());
		// The restaurant is passed as a serializable extra and marked bookable. The code and its
		// validity dates are passed as strings, the dates as yyyy-MM-dd.
		Restaurant restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
		assertEquals(1, restaurant.RestaurantId);
		assertTrue(restaurant.IsBookable);
		assertEquals("SUMMER", intent.getStringExtra("PromoCode"));
		// This promotion starts thirty days ahead and ends sixty days ahead.
		assertEquals(day(30, "yyyy-MM-dd"), intent.getStringExtra("PromoCodeValidFrom"));
		assertEquals(day(60, "yyyy-MM-dd"), intent.getStringExtra("PromoCodeValidTo"));
		// the booking form takes the code locked and asks for times from the day the promotion starts
		View booking = Robolectric.buildActivity(ReservationMakeActivity.class, intent).setup().get().getWindow().getDecorView();
		TestBackend.settle();
		assertEquals("SUMMER", text(booking, R.id.editpromocode));
		assertEquals("RISTORANTE BELLA VISTA", text(booking, R.id.textrestaurantname));
		// The form's date is the promotion's first day, thirty days ahead, rather than today.
		assertEquals(day(30, "EE d MMM yyyy"), text(booking, R.id.textdate));

		// The same button on a city's promotions screen passes the same extras; the second city's
		// promotion began five days ago.
		row(activity, R.id.section_list_view, 5).findViewById(R.id.mainLayout).performClick();
		PromotionsActivity geneva = promotions(next(activity));
		row(geneva, R.id.list, 0).findViewById(R.id.bookWithPromotion).performClick();
		intent = next(geneva);
		assertEquals(6, ((Restaurant) intent.getSerializableExtra("restaurant")).RestaurantId);
		assertEquals("LAC20", intent.getStringExtra("PromoCode"));
		assertEquals(day(-5, "yyyy-MM-dd"), intent.getStringExtra("PromoCodeValidFrom"));
		assertEquals(day(30, "yyyy-MM-dd"), intent.getStringExtra("PromoCodeValidTo"));
	}

	@Test
	public void aPromotionsRestaurantOpensItsDetails() {
		PromotionLocationsActivity activity = nearZurich();
		// A promotion row's layout view opens the restaurant's details, with the id passed as a
		// string.
		row(activity, R.id.section_list_view, 1).findViewById(R.id.layout).performClick();
		Intent intent = next(activity);
		assertEquals(RestaurantDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("restaurantId"));

		row(activity, R.id.section_list_view, 5).findViewById(R.id.mainLayout).performClick();
		PromotionsActivity geneva = promotions(next(activity));
		row(geneva, R.id.list, 0).findViewById(R.id.layout).performClick();
		assertEquals("6", next(geneva).getStringExtra("restaurantId"));
	}
}
