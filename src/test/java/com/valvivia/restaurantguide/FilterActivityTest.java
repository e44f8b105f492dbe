package com.valvivia.restaurantguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	private static void click(FilterActivity f, int id) {
		f.findViewById(id).performClick();
	}

	/** Taps the row showing that cuisine and returns whether its tick shows afterwards. */
	private static boolean tap(FilterActivity f, int list, String cuisine) {
		ListView lv = (ListView) f.findViewById(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(cuisine)) {
				lv.performItemClick(row, i, i);
				return lv.getAdapter().getView(i, null, lv).findViewById(R.id.tick).getVisibility() == View.VISIBLE;
			}
		}
		throw new AssertionError(cuisine);
	}

	@Test
	public void pricesAndCuisinesAppliedListOnlyTheMatchingRestaurants() {
		RestaurantsListActivity list = RestaurantsListActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), RestaurantsListActivity.class)
				.putExtra("location", RestaurantsListActivityTest.zurich()));
		list.findViewById(R.id.filterbutton).performClick();
		FilterActivity f = Robolectric.buildActivity(FilterActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		TestBackend.settle();
		assertEquals(View.VISIBLE, f.findViewById(R.id.pricefilter).getVisibility());
		click(f, R.id.price3);
		click(f, R.id.price4);
		assertEquals(View.INVISIBLE, f.findViewById(R.id.price4_tick).getVisibility());
		click(f, R.id.cuisinemenuitem);
		assertEquals(View.VISIBLE, f.findViewById(R.id.cuisinefilter).getVisibility());
		click(f, R.id.cuisines_none);
		assertEquals(true, tap(f, R.id.listRegion, "Swiss"));
		click(f, R.id.cuisines_style);
		assertEquals(View.VISIBLE, f.findViewById(R.id.listStyle).getVisibility());
		assertFalse(tap(f, R.id.listStyle, "Casual"));
		click(f, R.id.cuisines_all); // every style again: styles are not filtered
		click(f, R.id.cuisines_special);
		click(f, R.id.cuisines_none);
		tap(f, R.id.listSpecial, "Vegetarian");
		click(f, R.id.applyfilterbutton);
		Intent applied = shadowOf(f).getNextStartedActivity();
		assertArrayEquals(new boolean[] { true, true, true, false, false }, applied.getBooleanArrayExtra("filterPrice"));
		assertArrayEquals(new String[] { "SWISS" }, applied.getStringArrayExtra("filterCuisineRegion"));
		assertEquals(null, applied.getStringArrayExtra("filterCuisineStyle"));
		assertArrayEquals(new String[] { "VEGETARIAN" }, applied.getStringArrayExtra("filterCuisineSpecial"));
		// Swiss, vegetarian and € or €€ in Zürich
		assertEquals(Arrays.asList("Bistro 1", "Bistro 46"), RestaurantsListActivityTest.names(RestaurantsListActivityTest.start(applied)));
	}
}
