/*
 * Drives RestaurantsListActivity under Robolectric against the in-process backend, checking list
 * rows, map markers and the intents the screen starts. Each screen is built through start or
 * buildActivity. TestBackend.settle then finishes the background requests and runs what they post
 * to the main looper, so assertions see loaded data. Helpers build row views straight from the
 * list adapter, click rows, draw the map so it reports zoom changes, and read the next started
 * intent from the shadow activity. The expected values depend on the seeded store, such as the 60
 * Zürich restaurants.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.MyItemizedOverlay;
import com.valvivia.restaurantguide.Logic.SimpleMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsListActivityTest {

	/**
	 * The application object; tests cast it to MyApplication to set countrySelection, build
	 * intents with it and reach its connectivity service.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Must run before any screen is built: it waits out requests left by the previous test,
		// starts the server and routes AsyncTasks onto the counted worker that settle waits for.
		TestBackend.start();
	}

	static RestaurantsListActivity start(Intent intent) {
		// setup takes the activity through create, start and resume; the settle after it lets the
		// requests fired during start-up finish before the caller looks at the screen.
		RestaurantsListActivity a = Robolectric.buildActivity(RestaurantsListActivity.class, intent).setup().get();
		TestBackend.settle();
		return a;
	}

	private Intent list() {
		return new Intent(context, RestaurantsListActivity.class);
	}

	static CLocation zurich() {
		CLocation l = new CLocation();
		l.LocationId = 1;
		l.Name = "Zürich";
		return l;
	}

	static ListView listView(RestaurantsListActivity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	static String text(RestaurantsListActivity a, int position, int id) {
		ListView lv = listView(a);
		// Builds a fresh row from the adapter, passing null as the view to reuse, so rows beyond
		// the visible area can be checked too.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	/** The names of the rows, without the "more" row. */
	static List<String> names(RestaurantsListActivity a) {
		List<String> names = new ArrayList<String>();
		// placemarks counts the loaded restaurant or city rows, so the loop stops before the
		// trailing "more" row at index placemarks.
		for (int i = 0; i < a.placemarks; i++) names.add(text(a, i, R.id.text));
		return names;
	}

	private static void click(RestaurantsListActivity a, int position) {
		ListView lv = listView(a);
		// The position doubles as the row id; settle follows because a click may start requests.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		TestBackend.settle();
	}

	private static MyItemizedOverlay markers(RestaurantsListActivity a) {
		// Relies on the restaurant or city markers being the map's first overlay.
		return (MyItemizedOverlay) map(a).getOverlays().get(0);
	}

	private static SimpleMapView map(RestaurantsListActivity a) {
		return (SimpleMapView) a.findViewById(R.id.mapview);
	}

	/** The screen draws its map (Robolectric draws nothing by itself), which reports zoom changes. */
	private static void draw(SimpleMapView map, int zoom) {
		// A zoom of 0 leaves the zoom as it is; a positive zoom is set first so that the draw
		// reports the change.
		if (zoom > 0) map.getController().setZoom(zoom);
		// The bitmap takes the map's laid-out size; settle then finishes any load the reported
		// zoom started.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		TestBackend.settle();
	}

	private static void touch(View v, int action, Point at) {
		// Uses the same uptime for down time and event time and no meta state, and sends the event
		// through dispatchTouchEvent as a real touch would arrive.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at.x, at.y, 0));
	}

	private static Intent next(RestaurantsListActivity a) {
		// Null when the screen started nothing, which the advanced search test relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void locationListsItsRestaurantsWithAddressCostRatingAndMarkers() {
		RestaurantsListActivity a = start(list().putExtra("location", zurich()));
		assertEquals("Zürich", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// A page holds 50 restaurants although 60 match.
		assertEquals(50, a.placemarks);
		assertEquals(51, listView(a).getAdapter().getCount()); // 60 in Zürich: a "more" row follows
		assertEquals("Ristorante Bella Vista", text(a, 0, R.id.text));
		assertEquals("Limmatquai 12, Zürich", text(a, 0, R.id.addresstext));
		assertEquals("€€€", text(a, 0, R.id.costtext));
		assertEquals("Tuscan | Fine dining | Vegetarian", text(a, 0, R.id.cuisinetext));
		assertEquals("120 reviews", text(a, 0, R.id.ratingtext));
		ListView lv = listView(a);
		ImageView rating = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.rating);
		// Compares the resource the rating image was created from, not its pixels.
		assertEquals(R.drawable.ta9, shadowOf(rating.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(50, markers(a).size());
		assertEquals("Ristorante Bella Vista", markers(a).getItem(0).getTitle());
	}

	@Test
	public void nameSearchMatchesEveryWord() {
		((MyApplication) context).countrySelection = "CH";
		// Set on the shared application object before the screen is built.
		RestaurantsListActivity a = start(list().putExtra("restaurantSearch", "sushi"));
		assertEquals("sushi", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Sakura Sushi Bar"), names(a));
		// Every word must occur, in any order: "vista ristorante" still finds "Ristorante Bella
		// Vista".
		a = start(list().putExtra("restaurantSearch", "vista ristorante"));
		assertEquals(Arrays.asList("Ristorante Bella Vista"), names(a));
	}

	@Test
	public void aroundAPositionNearestFirstAndCitiesWhenZoomedOut() {
		RestaurantsListActivity a = start(list().putExtra("latitude", "47.3769").putExtra("longitude", "8.5417").putExtra("distance", "1000000"));
		assertEquals(View.VISIBLE, map(a).getVisibility());
		// Position searches hide the filter button.
		assertEquals(View.GONE, a.findViewById(R.id.filterbutton).getVisibility());
		// The first draw reports the map's zoom, and that report loads the nearest restaurants.
		draw(map(a), 0);
		assertEquals(50, a.placemarks);
		assertEquals("Bistro 1", text(a, 0, R.id.text)); // 40 m from the centre
		// Distances parsed from the "x km" text must never decrease down the list.
		double last = 0;
		for (int i = 0; i < a.placemarks; i++) {
			double km = Double.parseDouble(text(a, i, R.id.distancetext).replace(" km", ""));
			assertTrue(km >= last);
			last = km;
		}
		draw(map(a), 10); // the first move after the screen recentred its map counts as the screen's own (userMovingMap)
		// Zooming out to 9 switches rows and markers from restaurants to cities with their
		// restaurant counts.
		draw(map(a), 9);
		assertEquals("Zürich", text(a, 0, R.id.text));
		assertEquals("60 restaurants", text(a, 0, R.id.descriptiontext));
		OverlayItem city = markers(a).getItem(0);
		assertEquals("Zürich", city.getTitle());
		assertEquals("60 restaurants", city.getSnippet());
		// A city row opens another list screen for that location, passing the CLocation as a
		// serializable extra.
		click(a, 0);
		Intent opened = next(a);
		assertEquals(RestaurantsListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, ((CLocation) opened.getSerializableExtra("location")).LocationId);
	}

	@Test
	public void zoomedOutOfflineTheListStaysUsable() {
		RestaurantsListActivity a = start(list().putExtra("latitude", "47.3769").putExtra("longitude", "8.5417").putExtra("distance", "1000000"));
		draw(map(a), 0);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline step.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		draw(map(a), 10);
		draw(map(a), 9); // getLocationsForRegionFailed comes back to this screen
		// After the failed load the earlier restaurant rows are still shown.
		assertEquals("Bistro 1", text(a, 0, R.id.text));
		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, zooming out further to 8 loads the cities.
		draw(map(a), 8);
		assertEquals("Zürich", text(a, 0, R.id.text));
	}

	@Test
	public void turningTheScreenBeforeAnyLoadOrWithCityPinsKeepsIt() {
		// Recreating a screen that has no search extras and has loaded nothing must not throw.
		Robolectric.buildActivity(RestaurantsListActivity.class, list()).setup().recreate();
		ActivityController<RestaurantsListActivity> nearby = Robolectric.buildActivity(RestaurantsListActivity.class,
				list().putExtra("latitude", "47.3769").putExtra("longitude", "8.5417").putExtra("distance", "1000000")).setup();
		nearby.recreate(); // the map has not asked for anything yet
		draw(map(nearby.get()), 9); // zoomed out at once: the one load there is brings cities
		assertEquals("Zürich", text(nearby.get(), 0, R.id.text));
		// Recreated while city pins are showing.
		nearby.recreate();
		RestaurantsListActivity a = nearby.get();
		draw(map(a), 0);
		// After recreation, a draw at the map's current zoom lists the nearest restaurant first
		// again.
		assertEquals("Bistro 1", text(a, 0, R.id.text));
	}

	@Test
	public void advancedSearchListsFreeTablesAndASingleHitOpensItsDetails() {
		Calendar day = Calendar.getInstance();
		// Do-while moves at least one day ahead, so the date is a future Tuesday even when today
		// is Tuesday.
		do day.add(Calendar.DAY_OF_MONTH, 1); while (day.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY);
		// Position, distance and cost go as null strings, so only the location, date, time and
		// party size narrow the search.
		Intent search = list().putExtra("restaurantName", "").putExtra("locationId", 1).putExtra("latitude", (String) null)
				.putExtra("longitude", (String) null).putExtra("distance", (String) null).putExtra("costRange", (String) null)
				.putExtra("dateTime", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "T19:00:00").putExtra("numberOfPersons", 6);
		RestaurantsListActivity a = start(search);
		assertEquals("Free tables", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// bookable or concierge, open on Tuesdays and for six: Sakura takes four at most
		assertEquals(Arrays.asList("Ristorante Bella Vista", "Zum Goldenen Hirschen", "Thai Orchid"), names(a));
		// Three hits keep the list open; no other screen is started.
		assertEquals(null, next(a));
		// Reuses the intent, narrowed to the name "Bella" and two persons, so the single hit goes
		// straight to its details.
		a = start(search.putExtra("restaurantName", "Bella").putExtra("numberOfPersons", 2));
		Intent details = next(a);
		assertEquals(RestaurantDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1", details.getStringExtra("restaurantId"));
	}

	@Test
	public void moreRowAndMapAppendTheFollowingPages() throws Exception {
		// Copies restaurant 101 into ids 200 to 240, 41 extras named "Extra N", giving Zürich 60 +
		// 41 = 101 restaurants and so three pages.
		JSONObject bistro = TestBackend.store().restaurants.get(101);
		for (int id = 200; id < 241; id++)
			TestBackend.store().restaurants.put(id, new JSONObject(bistro.toString()).put("Id", id).put("Name", "Extra " + id));
		RestaurantsListActivity a = start(list().putExtra("location", zurich()));
		List<String> first = names(a);
		// Row 50 is the "more" row that follows the first page.
		click(a, 50); // "Load 50 more"
		assertEquals(100, a.placemarks);
		// Earlier rows keep their order when the next page is appended.
		assertEquals(first, names(a).subList(0, 50));
		// The extras come after the 60 seeded restaurants, so Extra 200 sits at row 60.
		assertEquals("Extra 200", text(a, 60, R.id.text));
		// 100 rows plus a "more" row, since one restaurant is still unloaded.
		assertEquals(101, listView(a).getAdapter().getCount());
		// Switching to the map loads the remaining page, as the counts below show.
		a.findViewById(R.id.maplistlayout).performClick();
		TestBackend.settle();
		assertEquals(View.VISIBLE, map(a).getVisibility());
		// The list is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, listView(a).getVisibility());
		assertEquals("List", ((TextView) a.findViewById(R.id.maplistbutton)).getText().toString());
		assertEquals(101, a.placemarks); // the third page
		assertEquals("Extra 240", text(a, 100, R.id.text));
		assertEquals(101, markers(a).size());
		a.findViewById(R.id.maplistlayout).performClick();
		assertEquals(View.VISIBLE, listView(a).getVisibility());
		assertEquals("Map", ((TextView) a.findViewById(R.id.maplistbutton)).getText().toString());
		// Back on the list, all 101 rows show and no "more" row remains.
		assertEquals(101, listView(a).getAdapter().getCount());
	}

	@Test
	public void aRowOrAMarkersBalloonOpensTheRestaurantsDetails() {
		((MyApplication) context).countrySelection = "CH";
		RestaurantsListActivity a = start(list().putExtra("restaurantSearch", "sakura"));
		click(a, 0);
		assertEquals("2", next(a).getStringExtra("restaurantId"));
		// The map is shown before drawing, so its projection can place the marker.
		a.findViewById(R.id.maplistlayout).performClick();
		draw(map(a), 0);
		Point pin = map(a).getProjection().toPixels(markers(a).getItem(0).getPoint(), null);
		// The touch lands two pixels above the marker's projected point; a down and up at the same
		// spot form the tap that opens the balloon.
		pin.y -= 2;
		touch(map(a), MotionEvent.ACTION_DOWN, pin);
		touch(map(a), MotionEvent.ACTION_UP, pin);
		assertEquals("Sakura Sushi Bar", ((TextView) a.findViewById(R.id.balloon_item_title)).getText().toString());
		a.findViewById(R.id.balloon_inner_layout).performClick();
		Intent details = next(a);
		assertEquals(RestaurantDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("restaurantId"));
	}
}
