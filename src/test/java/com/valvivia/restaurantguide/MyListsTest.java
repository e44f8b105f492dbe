/*
 * Drives the favourites and reviews list screens under Robolectric against TestBackend, which
 * setUp starts before every test. Each test signs in where needed and opens a screen. It lays out
 * the screen's ListView with list() so that rows exist as child views, reads row text with text()
 * and taps rows with tap(). After TestBackend.settle() it checks the store or the screen. A
 * removal or addition is checked in the store's favourites map, which is keyed by user id, and on
 * the instance the finishing screen starts again.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MyFavouritesActivity and MyReviewsActivity, the signed-in user's lists. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

	@Before
	public void setUp() throws Exception {
		// Each test relies on the seeded contents counted here: two favourites and one review for
		// user 1.
		TestBackend.start();
	}


	/**
	 * ListView creates child views only in a layout pass, so without this explicit measure and
	 * layout at 480 by 2000 pixels getChildAt would return null. The tall height holds every
	 * seeded row, and the first visible position is 0, so a row's index and its child index are
	 * the same.
	 */
	private static ListView list(Activity a) {
		ListView list = a.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/**
	 * Appends each given view's text followed by '/', so checking three ids reads like
	 * "title/cuisine/cost/", and an empty text shows as nothing between two slashes. The row must
	 * already be laid out by list().
	 */
	private static String text(ListView list, int row, int... ids) {
		StringBuilder out = new StringBuilder();
		for (int id : ids) out.append(((TextView) list.getChildAt(row).findViewById(id)).getText()).append('/');
		return out.toString();
	}

	/**
	 * Clicks the row as a user would, with its index as both position and id. The next started
	 * intent must target RestaurantDetailsActivity, and its restaurantId extra is returned, for
	 * example "1" for the second favourite.
	 */
	private static String tap(Activity a, ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, row);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(RestaurantDetailsActivity.class.getName(), details.getComponent().getClassName());
		return details.getStringExtra("restaurantId");
	}

	@Test
	public void favouritesShowCuisinesAndCostOpenDetailsAndDelete() throws Exception {
		// Without a sign-in the screen opens SignInActivity instead, as
		// favouritesWithoutALoginOpenSignIn shows.
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		MyFavouritesActivity favourites = TestBackend.open(MyFavouritesActivity.class, null);
		ListView list = list(favourites);
		assertEquals(2, list.getCount());
		// Cuisines are joined with " | ", and cost is shown as repeated currency signs: four for
		// the first favourite, three for the second.
		assertEquals("Le Lac Bleu/French/€€€€/", text(list, 0, R.id.titletext, R.id.cuisinetext, R.id.costtext));
		assertEquals("Ristorante Bella Vista/Limmatquai 12, Zürich/Italian | Pizza/€€€/", text(list, 1, R.id.titletext, R.id.addresstext, R.id.cuisinetext, R.id.costtext));
		assertEquals("1", tap(favourites, list, 1));

		// The delete control is the row's deletebuttonholder view, not the row itself, and it asks
		// for confirmation first.
		list.getChildAt(0).findViewById(R.id.deletebuttonholder).performClick();
		assertEquals("Remove Le Lac Bleu from your favourites?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Only the positive button sends the removal. The store is read after settle, so the
		// request has completed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.settle();
		// The map's key is the user id as a string and its value is the set of restaurant ids;
		// after removing the first row only restaurant 1 remains.
		assertEquals(Set.of(1), TestBackend.store().favorites.get("1"));
		// A successful removal finishes the screen rather than updating the list in place.
		assertTrue(favourites.isFinishing());
		// the screen restarts itself with its own intent, and the list no longer holds the restaurant
		list = list(TestBackend.open(MyFavouritesActivity.class, shadowOf(favourites).getNextStartedActivity()));
		// The new instance loads from the store again, so its count reflects the removal.
		assertEquals(1, list.getCount());
		assertEquals("Ristorante Bella Vista/", text(list, 0, R.id.titletext));
	}

	/** The favourites screen loaded, then rotated: the new instance takes the retained list and shows no dialog of its own. */
	private static MyFavouritesActivity rotatedFavourites() {
		// setup() takes the activity to resumed. settle lets the first load finish before
		// recreate(), so there is a loaded list to retain. The returned instance is the recreated
		// one, not the one that loaded.
		ActivityController<MyFavouritesActivity> controller = Robolectric.buildActivity(MyFavouritesActivity.class).setup();
		TestBackend.settle();
		return controller.recreate().get();
	}

	@Test
	public void favouritesRestoredAfterARotationDeleteAndCreate() throws Exception {
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		// Delete and create both run on the recreated instance, which did not start the first
		// load.
		MyFavouritesActivity favourites = rotatedFavourites();
		ListView list = list(favourites);
		assertEquals("Le Lac Bleu/", text(list, 0, R.id.titletext));
		list.getChildAt(0).findViewById(R.id.deletebuttonholder).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.settle();
		assertEquals(Set.of(1), TestBackend.store().favorites.get("1"));
		assertTrue(favourites.isFinishing());
		// the progress dialog the delete showed is closed with the screen
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A fresh rotated instance, because the previous one is finishing.
		favourites = rotatedFavourites();
		// createFavorite is called directly with user "1", restaurant 6, the caller tag
		// "MyFavourites" and this activity as the callback; like a delete, a successful add
		// finishes the screen.
		new DataServices().createFavorite("1", 6, "MyFavourites", favourites);
		TestBackend.settle();
		assertEquals(Set.of(1, 6), TestBackend.store().favorites.get("1"));
		assertTrue(favourites.isFinishing());
	}

	@Test
	public void favouriteRowReusedForARestaurantWithoutCostThumbnailOrCuisines() throws Exception {
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		MyFavouritesActivity favourites = TestBackend.open(MyFavouritesActivity.class, null);
		ListView list = list(favourites);
		// Kept so it can be handed back to getView as the recycled convertView.
		View row = list.getChildAt(0);
		assertEquals("Le Lac Bleu/French/€€€€/", text(list, 0, R.id.titletext, R.id.cuisinetext, R.id.costtext));
		// Only a name is set: no cost, cuisines or thumbnail. Every optional field of the reused
		// row must therefore be reset from the first favourite's values.
		Restaurant plain = new Restaurant();
		plain.Name = "Plain";
		MyFavouritesActivityAdapter adapter = (MyFavouritesActivityAdapter) list.getAdapter();
		adapter.UpdateFavouriteList(new Restaurant[] { plain });
		// The adapter returns the given row instead of inflating a new one, so any field it does
		// not clear would still show the first favourite's text.
		assertSame(row, adapter.getView(0, row, list));
		assertEquals("Plain", ((TextView) row.findViewById(R.id.titletext)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.cuisinetext)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.costtext)).getText().toString());
		ImageView thumbnail = row.findViewById(R.id.thumbnail);
		// No tag on the thumbnail and the iconnew drawable mark a row with no image to load.
		assertNull(thumbnail.getTag());
		assertEquals(R.drawable.iconnew, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favouritesWithoutALoginOpenSignIn() {
		// With no signIn call, the screen starts SignInActivity and leaves its list empty.
		MyFavouritesActivity favourites = TestBackend.open(MyFavouritesActivity.class, null);
		Intent intent = shadowOf(favourites).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, list(favourites).getCount());
	}

	@Test
	public void myReviewsShowTheUsersReviewsAndOpenTheRestaurant() throws Exception {
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		MyReviewsActivity reviews = TestBackend.open(MyReviewsActivity.class, null);
		ListView list = list(reviews);
		assertEquals(1, list.getCount());
		// A review row shows the restaurant name, the review text, and the food and toilets
		// ratings with one decimal place.
		assertEquals("Ristorante Bella Vista/Lovely pasta and a view of the river./8.0/6.0/", text(list, 0, R.id.restaurantName, R.id.text, R.id.foodratingtext, R.id.toiletsratingtext));
		// The description begins with the reviewer's screen name and a comma; the rest of it is
		// not compared.
		assertTrue(text(list, 0, R.id.description).startsWith("anna, "));
		// Tapping a review opens the reviewed restaurant's details, id "1" here.
		assertEquals("1", tap(reviews, list, 0));
	}
}
