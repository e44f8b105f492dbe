package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MyFavouritesActivity and MyReviewsActivity, the signed-in user's lists. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}


	private static ListView list(Activity a) {
		ListView list = a.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static String text(ListView list, int row, int... ids) {
		StringBuilder out = new StringBuilder();
		for (int id : ids) out.append(((TextView) list.getChildAt(row).findViewById(id)).getText()).append('/');
		return out.toString();
	}

	private static String tap(Activity a, ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, row);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(RestaurantDetailsActivity.class.getName(), details.getComponent().getClassName());
		return details.getStringExtra("restaurantId");
	}

	@Test
	public void favouritesShowCuisinesAndCostOpenDetailsAndDelete() throws Exception {
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		MyFavouritesActivity favourites = TestBackend.open(MyFavouritesActivity.class, null);
		ListView list = list(favourites);
		assertEquals(2, list.getCount());
		assertEquals("Le Lac Bleu/French/€€€€/", text(list, 0, R.id.titletext, R.id.cuisinetext, R.id.costtext));
		assertEquals("Ristorante Bella Vista/Limmatquai 12, Zürich/Italian | Pizza/€€€/", text(list, 1, R.id.titletext, R.id.addresstext, R.id.cuisinetext, R.id.costtext));
		assertEquals("1", tap(favourites, list, 1));

		list.getChildAt(0).findViewById(R.id.deletebuttonholder).performClick();
		assertEquals("Remove Le Lac Bleu from your favourites?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.settle();
		assertEquals(Set.of(1), TestBackend.store().favorites.get("1"));
		assertTrue(favourites.isFinishing());
		// the screen restarts itself with its own intent, and the list no longer holds the restaurant
		list = list(TestBackend.open(MyFavouritesActivity.class, shadowOf(favourites).getNextStartedActivity()));
		assertEquals(1, list.getCount());
		assertEquals("Ristorante Bella Vista/", text(list, 0, R.id.titletext));
	}

	@Test
	public void favouritesWithoutALoginOpenSignIn() {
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
		assertEquals("Ristorante Bella Vista/Lovely pasta and a view of the river./8.0/6.0/", text(list, 0, R.id.restaurantName, R.id.text, R.id.foodratingtext, R.id.toiletsratingtext));
		assertTrue(text(list, 0, R.id.description).startsWith("anna, "));
		assertEquals("1", tap(reviews, list, 0));
	}
}
