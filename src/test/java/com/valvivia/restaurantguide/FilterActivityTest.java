/*
 * Tests the filter screen: its price ticks, its region, style and special cuisine lists, and the
 * intent its apply button starts for the results list. Screens open against the backend
 * replacement; each test clicks the screen's views and then reads either the extras of the started
 * intent or the list adapters. The later tests cover awkward inputs. These are an availability
 * search whose date is missing or unreadable, cuisine lists that are offline or still loading when
 * apply is tapped, and stored code groups with a deep region tree or styles sharing a text.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so the cuisine code groups and restaurants load from the backend
		// replacement.
		TestBackend.start();
	}

	private static void click(FilterActivity f, int id) {
		f.findViewById(id).performClick();
	}

	/** Taps the row showing that cuisine and returns whether its tick shows afterwards. */
	private static boolean tap(FilterActivity f, int list, String cuisine) {
		ListView lv = (ListView) f.findViewById(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built through the adapter rather than taken from the ListView's children,
			// so rows that are not laid out can be found too.
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(cuisine)) {
				lv.performItemClick(row, i, i);
				// The tick is read from a freshly built row, so it reflects the state after the
				// click.
				return lv.getAdapter().getView(i, null, lv).findViewById(R.id.tick).getVisibility() == View.VISIBLE;
			}
		}
		// When no row has that text, the test fails with the cuisine as the message.
		throw new AssertionError(cuisine);
	}

	@Test
	public void pricesAndCuisinesAppliedListOnlyTheMatchingRestaurants() {
		RestaurantsListActivity list = RestaurantsListActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), RestaurantsListActivity.class)
				.putExtra("location", RestaurantsListActivityTest.zurich()));
		list.findViewById(R.id.filterbutton).performClick();
		// Builds the filter screen from the intent the list's filter button started; settle then
		// lets the code groups load.
		FilterActivity f = Robolectric.buildActivity(FilterActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		TestBackend.settle();
		assertEquals(View.VISIBLE, f.findViewById(R.id.pricefilter).getVisibility());
		// Every price range starts ticked and each click toggles one. Price3 and price4 clear
		// entries 3 and 4 of the five-entry filterPrice array, giving true, true, true, false,
		// false; these buttons do not set entry 0.
		click(f, R.id.price3);
		click(f, R.id.price4);
		assertEquals(View.INVISIBLE, f.findViewById(R.id.price4_tick).getVisibility());
		click(f, R.id.cuisinemenuitem);
		assertEquals(View.VISIBLE, f.findViewById(R.id.cuisinefilter).getVisibility());
		// None unticks every region; tapping Swiss then ticks it alone, so tap returns true.
		click(f, R.id.cuisines_none);
		assertEquals(true, tap(f, R.id.listRegion, "Swiss"));
		click(f, R.id.cuisines_style);
		assertEquals(View.VISIBLE, f.findViewById(R.id.listStyle).getVisibility());
		// The styles start all ticked, so tapping Casual unticks it and tap returns false.
		assertFalse(tap(f, R.id.listStyle, "Casual"));
		click(f, R.id.cuisines_all); // every style again: styles are not filtered
		click(f, R.id.cuisines_special);
		click(f, R.id.cuisines_none);
		// Special cuisines: none, then Vegetarian alone.
		tap(f, R.id.listSpecial, "Vegetarian");
		click(f, R.id.applyfilterbutton);
		Intent applied = shadowOf(f).getNextStartedActivity();
		assertArrayEquals(new boolean[] { true, true, true, false, false }, applied.getBooleanArrayExtra("filterPrice"));
		// The intent carries code keys such as SWISS, not the texts shown in the rows.
		assertArrayEquals(new String[] { "SWISS" }, applied.getStringArrayExtra("filterCuisineRegion"));
		assertEquals(null, applied.getStringArrayExtra("filterCuisineStyle"));
		assertArrayEquals(new String[] { "VEGETARIAN" }, applied.getStringArrayExtra("filterCuisineSpecial"));
		// Swiss, vegetarian and € or €€ in Zürich
		assertEquals(Arrays.asList("Bistro 1", "Bistro 46"), RestaurantsListActivityTest.names(RestaurantsListActivityTest.start(applied)));
	}

	/** The filter screen as the results list of an availability search opens it, around Zürich. */
	private static Intent availabilitySearch(String dateTime) {
		// Coordinates and distance travel as strings, the party size as an int, and dateTime as
		// given, null included.
		return new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("numberOfPersons", 2)
				.putExtra("latitude", "47.3769").putExtra("longitude", "8.5417").putExtra("distance", "20000").putExtra("dateTime", dateTime);
	}

	@Test
	public void anAvailabilitySearchWithoutAReadableDateStillApplies() {
		// Covers a missing dateTime and one the screen does not read. In both cases apply passes
		// the party size and position on and leaves dateTime out.
		for (String dateTime : new String[] { null, "16.12.2026 19:30" }) {
			FilterActivity f = TestBackend.open(FilterActivity.class, availabilitySearch(dateTime));
			click(f, R.id.applyfilterbutton);
			Intent applied = shadowOf(f).getNextStartedActivity();
			assertEquals(2, applied.getIntExtra("numberOfPersons", 0));
			assertEquals("47.3769", applied.getStringExtra("latitude"));
			assertNull(applied.getStringExtra("dateTime"));
		}
	}

	@Test
	public void applyWaitsForTheCuisineListsAndStillWorksWhenTheyCannotLoad() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("location", RestaurantsListActivityTest.zurich());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// offline no cuisine list loads: the lists stay empty and apply filters by price only
		shadowOf(cm).setActiveNetworkInfo(null);
		FilterActivity f = TestBackend.open(FilterActivity.class, intent);
		click(f, R.id.price1);
		click(f, R.id.cuisinemenuitem);
		click(f, R.id.cuisines_none);
		// Offline the region list has no rows. After none, the applied intent carries no region
		// filter, only the price array with entry 1 cleared by price1.
		assertEquals(0, ((ListView) f.findViewById(R.id.listRegion)).getAdapter().getCount());
		click(f, R.id.applyfilterbutton);
		Intent applied = shadowOf(f).getNextStartedActivity();
		assertArrayEquals(new boolean[] { true, false, true, true, true }, applied.getBooleanArrayExtra("filterPrice"));
		assertNull(applied.getStringArrayExtra("filterCuisineRegion"));
		// online, taps before the lists have loaded (their requests held back here) do nothing; once loaded, apply works
		shadowOf(cm).setActiveNetworkInfo(online);
		List<Runnable> requests = new ArrayList<>();
		// AsyncTask work is queued in this list instead of being run, so the screen stays in its
		// loading state until the test runs the queue.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		f = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
		click(f, R.id.cuisines_none);
		click(f, R.id.applyfilterbutton);
		// Apply starts nothing before the lists arrive.
		assertNull(shadowOf(f).getNextStartedActivity());
		for (Runnable request : requests) request.run();
		// Running the queued tasks posts their results to the main looper; idling it delivers them
		// before apply is tapped again.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen queued three requests.
		assertEquals(3, requests.size());
		click(f, R.id.applyfilterbutton);
		assertEquals(RestaurantsListActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	private static JSONObject code(String key, String text, String parent) throws Exception {
		// putOpt leaves Data out when parent is null, so top-level codes carry no parent.
		return new JSONObject().put("Key", key).put("Text", text).put("Group", "CUISINE_REGION").putOpt("Data", parent);
	}

	@Test
	public void aFourLevelRegionTreeAndStylesSharingANameListWithoutFailing() throws Exception {
		// the code groups as an earlier load stored them
		JSONArray regions = new JSONArray().put(code("EUROPE", "European", null)).put(code("ITALIAN", "Italian", "EUROPE"))
				.put(code("TUSCAN", "Tuscan", "ITALIAN")).put(code("CHIANTI", "Chianti", "TUSCAN"));
		JSONArray styles = new JSONArray().put(new JSONObject().put("Key", "CASUAL").put("Text", "Casual").put("Group", "CUISINE_STYLE"))
				.put(new JSONObject().put("Key", "BISTRO").put("Text", "Casual").put("Group", "CUISINE_STYLE"));
		// Stored under the group names in CodeGroupPrefs and committed before the screen opens, so
		// the screen builds its lists from these codes.
		RuntimeEnvironment.getApplication().getSharedPreferences("CodeGroupPrefs", Context.MODE_PRIVATE).edit()
				.putString("CUISINE_REGION", regions.toString()).putString("CUISINE_STYLE", styles.toString()).commit();
		FilterActivity f = TestBackend.open(FilterActivity.class, new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("location", RestaurantsListActivityTest.zurich()));
		// Builds every row of both lists; this is the step that must not throw.
		for (int id : new int[] { R.id.listRegion, R.id.listStyle }) {
			ListView lv = (ListView) f.findViewById(id);
			for (int i = 0; i < lv.getAdapter().getCount(); i++) lv.getAdapter().getView(i, null, lv);
		}
		// The four region codes give three rows, and the two styles sharing the text Casual give
		// one row.
		assertEquals(3, ((ListView) f.findViewById(R.id.listRegion)).getAdapter().getCount());
		assertEquals(1, ((ListView) f.findViewById(R.id.listStyle)).getAdapter().getCount());
	}
}
