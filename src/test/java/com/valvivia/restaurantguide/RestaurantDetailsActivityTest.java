/*
 * Tests RestaurantDetailsActivity under Robolectric against the backend that TestBackend starts
 * before each test. That backend's store holds the restaurants, favourites, votes and tracking
 * entries the screen reads and writes. Each test opens the screen through an Intent, either by a
 * String "restaurantId" or by a restaurant array and index. It calls TestBackend.settle() after
 * each step that reaches the backend, then checks views, started intents, toasts and the store. A
 * shared check confirms the full render of restaurant 1, and one test stops the server through
 * reflection to cover a refused connection.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import com.sun.net.httpserver.HttpServer;
import com.valvivia.restaurantguide.Logic.Restaurant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Server;

/** The restaurant details screen against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantDetailsActivityTest {

	/**
	 * Each test calls TestBackend.start() first; the connection-failure test also calls it in its
	 * finally block to bring back the server it stopped.
	 */
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	/** Started as the lists start it, with the id as a String, and loaded. */
	private static RestaurantDetailsActivity open(String id) {
		// setup() runs the activity through create, start and resume, and settled() then waits on
		// the backend before the screen is read.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantDetailsActivity.class).putExtra("restaurantId", id);
		return settled(Robolectric.buildActivity(RestaurantDetailsActivity.class, intent).setup().get());
	}

	private static RestaurantDetailsActivity settled(RestaurantDetailsActivity activity) {
		// Called after each step that makes the screen talk to the backend, so assertions see the
		// loaded result rather than an empty layout.
		TestBackend.settle();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Shared check for restaurant 1: its name, cuisine tags joined with " | ", two promotion rows,
	 * and a visible reservation button. The first row's title is found by id, and the second row's
	 * code is found inside that child.
	 */
	private static void assertBellaVista(Activity activity) {
		assertEquals("Ristorante Bella Vista", text(activity, R.id.restauranttitle));
		assertEquals("Tuscan | Fine dining | Vegetarian", text(activity, R.id.cuisine));
		LinearLayout promotions = (LinearLayout) activity.findViewById(R.id.promotionsLayout);
		assertEquals(2, promotions.getChildCount());
		assertEquals("10% off", text(activity, R.id.p_title));
		assertEquals("Code: SUMMER", ((TextView) promotions.getChildAt(1).findViewById(R.id.p_code)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reservationbutton).getVisibility());
	}

	@Test
	public void openedByIdShowsTheServersRestaurant() {
		RestaurantDetailsActivity activity = open("1");
		assertBellaVista(activity);
		assertEquals("120 reviews", text(activity, R.id.numberreviews));
		// Opening the screen records a tracking entry made of the id and the screen name.
		assertTrue(TestBackend.store().tracked.contains("1 RestaurantDetails"));
	}

	@Test
	public void openedFromTheHomeListLoadsTheRestaurantAtTheIndex() throws Exception {
		Restaurant listed = new Restaurant();
		// The Restaurant is filled from the store's list-item form of entry 1 the way the list
		// screens fill one, then passed in an array with its index instead of an id.
		listed.loadRestaurantListDetails(TestBackend.store().listItem(TestBackend.store().restaurants.get(1)), Robolectric.buildActivity(Activity.class).get());
		// the home list's array has a tail of nulls
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantDetailsActivity.class)
				.putExtra("restaurantList", new Restaurant[] { null, listed, null }).putExtra("restaurantIndex", 1);
		assertBellaVista(settled(Robolectric.buildActivity(RestaurantDetailsActivity.class, intent).setup().get()));
	}

	@Test
	public void aShortThumbnailUrlStillLoadsTheRestaurant() throws Exception {
		// An empty ThumbnailUrl must not stop either parse: the details screen still shows
		// restaurant 1, and the list-item load still sets Name.
		TestBackend.store().restaurants.get(1).put("ThumbnailUrl", "");
		assertBellaVista(open("1"));
		Restaurant listed = new Restaurant();
		listed.loadRestaurantListDetails(TestBackend.store().listItem(TestBackend.store().restaurants.get(1)), Robolectric.buildActivity(Activity.class).get());
		assertEquals("Ristorante Bella Vista", listed.Name);
	}

	@Test
	public void aFailedConnectionIsReportedAsAFailureNotAnEmptyRestaurant() throws Exception {
		// the backend stops, so every connection is refused, as when the network fails
		Field http = Server.class.getDeclaredField("http");
		// Server keeps its HttpServer in a static field named "http". The test stops it with no
		// delay and nulls the field, then expects the screen to stay open with the no-connection
		// toast rather than an empty restaurant.
		http.setAccessible(true);
		((HttpServer) http.get(null)).stop(0);
		http.set(null, null);
		try {
			RestaurantDetailsActivity activity = open("1");
			assertFalse(activity.isFinishing());
			assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarts the backend even when an assertion failed, so later tests in the run have a
			// server.
			TestBackend.start();
		}
	}

	@Test
	public void reservationButtonOnlyForBookableOrConciergeRestaurants() {
		// Restaurant 2 shows the reservation button; restaurant 4 hides both that button and the
		// promotions title.
		assertEquals(View.VISIBLE, open("2").findViewById(R.id.reservationbutton).getVisibility());
		RestaurantDetailsActivity neither = open("4");
		assertEquals(View.GONE, neither.findViewById(R.id.reservationbutton).getVisibility());
		assertEquals(View.GONE, neither.findViewById(R.id.promotionstitle).getVisibility());
	}

	private static int favImage(Activity activity) {
		// Reads which drawable resource the favourite icon was created from, so the active and
		// inactive states can be told apart.
		return shadowOf(((ImageView) activity.findViewById(R.id.favimage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void signedInUserUnmarksAndMarksAFavourite() throws Exception {
		// After sign-in, the store's favourites under key "1" already hold restaurant 1, so the
		// icon starts active and the first tap removes it.
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		RestaurantDetailsActivity activity = open("1");
		assertEquals(R.drawable.fav_active, favImage(activity));
		activity.findViewById(R.id.favimage).performClick();
		TestBackend.settle();
		assertFalse(TestBackend.store().favorites.get("1").contains(1));
		assertEquals(R.drawable.fav, favImage(activity));
		// A changed favourite sets RESULT_OK on the activity, so a screen that started it for a
		// result learns of the change.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		activity.findViewById(R.id.favimage).performClick();
		TestBackend.settle();
		assertTrue(TestBackend.store().favorites.get("1").contains(1));
		assertEquals(R.drawable.fav_active, favImage(activity));
	}

	@Test
	public void favouriteWithoutLoginOpensSignIn() {
		RestaurantDetailsActivity activity = open("2");
		activity.findViewById(R.id.favimage).performClick();
		// Without sign-in, the tap starts SignInActivity and leaves the store untouched.
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(TestBackend.store().favorites.get("1").contains(2));
	}

	@Test
	public void voteReachesTheServerAndThanks() {
		RestaurantDetailsActivity activity = open("3");
		// Restaurant 3 starts with no votes. A positive answer in the vote dialog stores true,
		// shows the thank-you message and redraws the counts from "0 / 0" to "1 / 1".
		assertEquals("0 / 0 recommend it", text(activity, R.id.votesrating));
		activity.findViewById(R.id.votebutton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.settle();
		// The store maps each voter to a vote for the restaurant; only the first value is checked,
		// as one vote was cast.
		assertEquals(Boolean.TRUE, TestBackend.store().votes.get(3).values().iterator().next());
		assertEquals(activity.getString(R.string.RestaurantDetails_Alert_Voted_Text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("1 / 1 recommend it", text(activity, R.id.votesrating));
	}

	/** The views on the screen whose text holds the given text. */
	private static ArrayList<View> shown(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the search text, ignoring case,
		// anywhere under the decor view.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views;
	}

	@Test
	public void descriptionAndContactsShowAndTheirTapsDialOrOpenTheWebsite() {
		RestaurantDetailsActivity activity = open("1");
		assertEquals(1, shown(activity, "Tuscan cooking by the river.").size());
		assertEquals(1, shown(activity, "Limmatquai 12, 8001 Zürich").size());
		assertEquals(1, shown(activity, "Phone: +41 44 250 00 11").size());
		assertEquals(1, shown(activity, "E-mail: info@bellavista.example").size());
		// A second phone number is also listed. Tapping it starts ACTION_DIAL with the number
		// after "tel:", spaces kept, and tapping the website line starts ACTION_VIEW on the
		// address without its label.
		shown(activity, "Phone: +41 44 250 00 01").get(0).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+41 44 250 00 01", dial.getDataString());
		shown(activity, "Website: http://bellavista.example").get(0).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://bellavista.example", view.getDataString());
		// Restaurant 2 has no description, so its screen shows no "Description" heading at all.
		assertTrue(shown(open("2"), "Description").isEmpty());
	}

	private static Intent clicked(Activity activity, View view, Class<?> screen) {
		// Taps the view and asserts that the next started intent targets the given screen class,
		// returning the intent for extra checks.
		view.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void buttonsOpenTheirScreensWithTheExtrasTheyRead() {
		RestaurantDetailsActivity activity = open("1");
		// The gallery and reviews screens receive the whole Restaurant as a Serializable
		// "restaurant" extra.
		Restaurant restaurant = (Restaurant) clicked(activity, activity.findViewById(R.id.thumbnailHolderLayout), RestaurantGalleryActivity.class).getSerializableExtra("restaurant");
		assertEquals(2, restaurant.Photos.length);
		restaurant = (Restaurant) clicked(activity, activity.findViewById(R.id.reviews), RestaurantReviewsActivity.class).getSerializableExtra("restaurant");
		assertEquals(1, restaurant.RestaurantId);
		Intent reservation = clicked(activity, activity.findViewById(R.id.reservationbutton), ReservationMakeActivity.class);
		assertTrue(((Restaurant) reservation.getSerializableExtra("restaurant")).IsBookable);
		// The plain reservation button passes no promo code; the promotion's book button passes
		// its code and a start date in yyyy-MM-dd form.
		assertNull(reservation.getStringExtra("PromoCode"));
		reservation = clicked(activity, activity.findViewById(R.id.p_bookWithPromotion), ReservationMakeActivity.class);
		assertEquals("BELLA10", reservation.getStringExtra("PromoCode"));
		assertTrue(reservation.getStringExtra("PromoCodeValidFrom").matches("\\d{4}-\\d\\d-\\d\\d"));
		Intent map = clicked(activity, activity.findViewById(R.id.mapdirectionsbutton), RestaurantMapActivity.class);
		// The map screen gets the coordinates as String extras.
		assertEquals("47.3725", map.getStringExtra("latitude"));
		assertEquals("8.544", map.getStringExtra("longitude"));
	}
}
