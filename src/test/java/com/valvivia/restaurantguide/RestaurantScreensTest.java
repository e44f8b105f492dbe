/*
 * Tests the screens a restaurant's details lead to: map, gallery, reviews list, single review and
 * write-review. Each is started with the exact intent the previous screen launched rather than one
 * built by hand. fromDetails opens the details screen for an id and taps a view to capture that
 * intent, and TestBackend.open starts the next screen from it. Results are read from views,
 * system-service shadows, dialogs and the backend store, which also seeds data and receives
 * written reviews. Sign-in through TestBackend.signIn changes which screen the add-review buttons
 * start.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.HorizontalPager;
import com.valvivia.restaurantguide.Logic.ObservableMapView;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.Review;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screens reached from a restaurant: map, gallery, reviews, one review and writing one. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantScreensTest {

	/**
	 * The application context, used to build intents, read string resources and reach the shadows
	 * of system services.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}


	/** Opens restaurant id's details as the lists do (by its id) and taps the view that starts the next screen. */
	private Intent fromDetails(int id, int viewId) {
		// The id goes in as the String "" + id, the way the lists send it; TestBackend.open starts
		// the details screen and returns the activity.
		Activity details = TestBackend.open(RestaurantDetailsActivity.class, new Intent(context, RestaurantDetailsActivity.class).putExtra("restaurantId", "" + id));
		details.findViewById(viewId).performClick();
		// Returns the intent the tap started, which the tests pass to TestBackend.open to start
		// the next screen.
		return shadowOf(details).getNextStartedActivity();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// Searches from the decor view, so views anywhere in the window are found.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static AlertDialog alert() {
		// Each call fetches the newest AlertDialog, so a dialog opened by tapping a previous one
		// is what the next call returns.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the click posted, such as dismissing the dialog or
		// finishing the screen, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapShowsThePinAndAsksForDirectionsFromTheFirstFix() {
		RestaurantMapActivity map = TestBackend.open(RestaurantMapActivity.class, fromDetails(1, R.id.mapdirectionsbutton));
		ObservableMapView mapView = map.findViewById(R.id.mapview);
		// The map center is held in microdegrees; dividing by 1E6 with a 1E-5 tolerance matches
		// 47.3725 and 8.544.
		assertEquals(47.3725, mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(8.544, mapView.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
		float[] at = new float[2];
		// The Canvas subclass only records where the overlay draws its bitmap, capturing the left
		// and top it was given.
		mapView.getOverlays().get(0).draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				at[0] = left;
				at[1] = top;
			}
		}, mapView, false, 0);
		Point pin = mapView.getProjection().toPixels(mapView.getMapCenter(), null);
		// The pin bitmap is drawn 5 px left of and 26 px above the center's screen point, so its
		// tip marks the restaurant.
		assertEquals(pin.x - 5, at[0], 0);
		assertEquals(pin.y - 26, at[1], 0);

		// Directions stay hidden until a location fix arrives; the simulated GPS fix at 47.38,
		// 8.53 then shows them.
		assertEquals(View.GONE, map.findViewById(R.id.mapdirections).getVisibility());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.38);
		fix.setLongitude(8.53);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapdirections).getVisibility());
		map.findViewById(R.id.mapdirectionsbutton).performClick();
		// The directions URI carries the fix as saddr "lat,long" and the restaurant as daddr,
		// whose parts are parsed back as doubles.
		Uri directions = shadowOf(map).getNextStartedActivity().getData();
		assertEquals("47.38,8.53", directions.getQueryParameter("saddr"));
		String[] to = directions.getQueryParameter("daddr").split(",");
		assertEquals(47.3725, Double.parseDouble(to[0]), 1E-5);
		assertEquals(8.544, Double.parseDouble(to[1]), 1E-5);
	}

	@Test
	public void galleryPagesThroughPhotosThenUserPhotosAndNamesAUserPhoto() throws Exception {
		// Adds a user photo to restaurant 1 before the screen opens, so the gallery holds the two
		// restaurant photos plus one user photo.
		TestBackend.store().restaurants.get(1).getJSONArray("UserPhotos").put(new JSONObject().put("Data", "u1.jpg").put("Text", "Our table"));
		RestaurantGalleryActivity gallery = TestBackend.open(RestaurantGalleryActivity.class, fromDetails(1, R.id.thumbnailHolderLayout));
		// The loading dialog is closed once the images are in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		HorizontalPager pager = (HorizontalPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		String[] photos = { "r1-1.jpg", "r1-2.jpg", "u1.jpg" };
		assertEquals(photos.length, pager.getChildCount());
		for (int i = 0; i < photos.length; i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			// Each page is tagged with the document URL prefix plus its file name and must have a
			// drawable set.
			assertEquals(context.getString(R.string.urlDocument) + photos[i], page.getTag());
			assertNotNull(photos[i], page.getDrawable());
		}
		// The first swipe moves from page 0 to page 1, still a restaurant photo, with no toast.
		// The second reaches the user photo and shows the user-submitted label.
		swipeLeft(pager);
		assertEquals(0, ShadowToast.shownToastCount());
		swipeLeft(pager);
		assertEquals(context.getString(R.string.RestaurantGallery_Label_UserSubmitted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryClosesItsDialogWithoutPhotosAndWhenTurnedBeforeItsImagesLoad() {
		// Restaurant 4 has no photos, so the dialog is already closed after opening.
		TestBackend.open(RestaurantGalleryActivity.class, fromDetails(4, R.id.thumbnailHolderLayout));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Intent photos = fromDetails(1, R.id.thumbnailHolderLayout);
		// A no-op executor means the image tasks never run, so the loading dialog stays up until
		// recreate() tears the activity down and it closes.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the images stay loading
		ActivityController<RestaurantGalleryActivity> gallery = Robolectric.buildActivity(RestaurantGalleryActivity.class, photos).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		gallery.recreate();
		assertFalse(loading.isShowing());
	}

	private static void swipeLeft(View pager) {
		// Drags 250 px to the left, from x 300 to 50, over 20 ms of down, move and up events.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 100, 0));
	}

	@Test
	public void reviewsListShowsEachReviewAndOpensOne() {
		RestaurantReviewsActivity reviews = TestBackend.open(RestaurantReviewsActivity.class, fromDetails(1, R.id.reviews));
		ListView list = reviews.findViewById(R.id.list);
		// Restaurant 1 has two reviews in the store.
		assertEquals(2, list.getAdapter().getCount());
		// newest first: anna's own review (12 days ago), then the TripAdvisor one
		View own = list.getAdapter().getView(0, null, list), ta = list.getAdapter().getView(1, null, list);
		assertEquals("anna", text(own, R.id.text));
		// The expected date is today less 12 days in "d MMMM yyyy" plus the time, so the check
		// holds on whatever day it runs.
		assertEquals(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US).format(LocalDate.now().minusDays(12)) + ", 20:00", text(own, R.id.dateText));
		assertEquals("Lovely pasta and a view of the river.", text(own, R.id.description));
		assertEquals("8.0", text(own, R.id.foodratingtext));
		// A food rating of 8.0 picks the rating8 image; the second review uses the ta10 image and
		// hides the toilets row.
		assertEquals(R.drawable.rating8, shadowOf(((ImageView) own.findViewById(R.id.foodratingimage)).getDrawable()).getCreatedFromResId());
		assertEquals("6.0", text(own, R.id.toiletsratingtext));
		assertEquals("traveller42", text(ta, R.id.text));
		assertEquals(R.drawable.ta10, shadowOf(((ImageView) ta.findViewById(R.id.foodratingimage)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, ta.findViewById(R.id.toiletslayout).getVisibility());

		// A tap on the first row starts ReviewActivity with the Review as a Serializable "review"
		// extra.
		list.performItemClick(own, 0, 0);
		Intent open = shadowOf(reviews).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Lovely pasta and a view of the river.", ((Review) open.getSerializableExtra("review")).ReviewText);

		// Restaurant 4 has no reviews, which the screen reports with a toast.
		TestBackend.open(RestaurantReviewsActivity.class, fromDetails(4, R.id.reviews));
		assertEquals(context.getString(R.string.RestaurantReviews_Error_NoReviews), ShadowToast.getTextOfLatestToast());
	}

	/** The intent the reviews list of restaurant 1 starts for its first (anna's) review. */
	private Intent reviewIntent() {
		RestaurantReviewsActivity reviews = TestBackend.open(RestaurantReviewsActivity.class, fromDetails(1, R.id.reviews));
		((ListView) reviews.findViewById(R.id.list)).performItemClick(null, 0, 0);
		return shadowOf(reviews).getNextStartedActivity();
	}

	@Test
	public void reviewShowsItselfOpensItsRestaurantAndAddsAReviewOnlyWhenSignedIn() throws Exception {
		ReviewActivity review = TestBackend.open(ReviewActivity.class, reviewIntent());
		// The name is shown upper-cased and the address shortened to street and city; the average
		// rating follows its label and a colon.
		assertEquals("RISTORANTE BELLA VISTA", text(review, R.id.restaurantnametext));
		assertEquals("Limmatquai 12, Zürich", text(review, R.id.restaurantaddresstext));
		assertEquals(context.getString(R.string.Review_Label_AverageRating) + ": 7.6", text(review, R.id.averageratingtext));
		assertEquals("9.0", text(review, R.id.serviceratingtext));
		assertEquals("Lovely pasta and a view of the river.", text(review, R.id.reviewtext));
		assertTrue(text(review, R.id.reviewdescriptiontext).startsWith("anna, "));

		// Tapping the name opens the details screen by String id, as the lists do.
		review.findViewById(R.id.restaurantname).performClick();
		Intent details = shadowOf(review).getNextStartedActivity();
		assertEquals(RestaurantDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1", details.getStringExtra("restaurantId"));
		// Before sign-in, adding a review leads to SignInActivity; after TestBackend.signIn, a
		// fresh review screen leads to the write-review screen with the restaurant attached.
		review.findViewById(R.id.addreview).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());

		TestBackend.signIn(context);
		review = TestBackend.open(ReviewActivity.class, reviewIntent());
		review.findViewById(R.id.addreview).performClick();
		Intent write = shadowOf(review).getNextStartedActivity();
		assertEquals(RestaurantWriteReviewActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("Ristorante Bella Vista", ((Restaurant) write.getSerializableExtra("restaurant")).Name);

		// a failed review request only leaves the screen as it is
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, getReview called on the open screen must leave the shown fields
		// as they were.
		new DataServices().getReview("1", review);
		assertEquals("RISTORANTE BELLA VISTA", text(review, R.id.restaurantnametext));
	}

	/** Signed in, the write-review screen for restaurant id as its reviews list starts it. */
	private RestaurantWriteReviewActivity writeReview(int id) {
		// Opens restaurant id's reviews list and taps its add-review button; callers sign in
		// first.
		RestaurantReviewsActivity reviews = TestBackend.open(RestaurantReviewsActivity.class, fromDetails(id, R.id.reviews));
		reviews.findViewById(R.id.addreview).performClick();
		return TestBackend.open(RestaurantWriteReviewActivity.class, shadowOf(reviews).getNextStartedActivity());
	}

	@Test
	public void writtenReviewIsSentAndListedForTheRestaurantAndTheUser() throws Exception {
		TestBackend.signIn(context);
		RestaurantWriteReviewActivity write = writeReview(4);
		int[] plus = { R.id.food_plus, R.id.value_plus, R.id.service_plus, R.id.ambience_plus, R.id.toilets_plus };
		// Button i is clicked i + 1 times. Each click adds 1 to a rating that starts at 1, giving
		// food 2, value 3, service 4, ambience 5 and toilets 6.
		for (int i = 0; i < plus.length; i++)
			for (int n = 0; n <= i; n++) write.findViewById(plus[i]).performClick();
		assertEquals("6.0", text(write, R.id.toiletsratingtext));
		((TextView) write.findViewById(R.id.editReviewText)).setText("Good coffee.");
		write.findViewById(R.id.buttonConfirm).performClick();
		TestBackend.settle();
		assertEquals(context.getString(R.string.RestaurantWriteReview_Alert_ReviewSent_Title), shadowOf(alert()).getTitle());
		// The newest stored review is the last entry; its fields joined by spaces read restaurant
		// 4, user 1, the five ratings and the text.
		JSONObject stored = TestBackend.store().reviews.get(TestBackend.store().reviews.size() - 1);
		assertEquals("4 1 2 3 4 5 6 Good coffee.", stored.get("RestaurantId") + " " + stored.get("UserId") + " " + stored.get("FoodRating") + " "
				+ stored.get("ValueRating") + " " + stored.get("ServiceRating") + " " + stored.get("AmbienceRating") + " " + stored.get("ToiletsRating") + " " + stored.get("ReviewText"));

		ListView list = TestBackend.open(RestaurantReviewsActivity.class, fromDetails(4, R.id.reviews)).findViewById(R.id.list);
		// The new review is the first row in restaurant 4's list.
		assertEquals("Good coffee.", text(list.getAdapter().getView(0, null, list), R.id.description));
		// the user's reviews now hold restaurant 4: a second write-review screen refuses at once
		write = writeReview(4);
		// The user has now reviewed restaurant 4, so the declined alert appears at once, and its
		// neutral button finishes the screen.
		assertEquals(context.getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Title), shadowOf(alert()).getTitle());
		tap(alert(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(write.isFinishing());
	}

	@Test
	public void lowestRatingsAskFirstAndAnEmptyTextIsDeclined() throws Exception {
		TestBackend.signIn(context);
		// Counts the stored reviews so the test can show that no new one was added.
		int seeded = TestBackend.store().reviews.size();
		RestaurantWriteReviewActivity write = writeReview(4);
		((TextView) write.findViewById(R.id.editReviewText)).setText("Fine.");
		// With no rating changed, sending first asks with the zero-rating message; the negative
		// button cancels, so nothing is stored.
		write.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(context.getString(R.string.RestaurantWriteReview_Alert_Zero_Text), shadowOf(alert()).getMessage());
		tap(alert(), AlertDialog.BUTTON_NEGATIVE);
		TestBackend.settle();
		assertEquals(seeded, TestBackend.store().reviews.size());

		((TextView) write.findViewById(R.id.editReviewText)).setText("");
		write.findViewById(R.id.buttonConfirm).performClick();
		// Accepting the low ratings with an empty text leads to the declined alert instead of a
		// send, and the store count stays the same.
		tap(alert(), AlertDialog.BUTTON_POSITIVE);
		TestBackend.settle();
		assertEquals(context.getString(R.string.RestaurantReviews_Alert_ReviewDeclined_Title), shadowOf(alert()).getTitle());
		assertEquals(seeded, TestBackend.store().reviews.size());
	}
}
