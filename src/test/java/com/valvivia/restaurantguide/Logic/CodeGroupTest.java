/*
 * Checks that a code group fetched by the restaurant details screen is then answered at once by a
 * new CodeGroup, until clearCodeGroup drops it. After that, the next load returns nothing until
 * the backend reply is settled. A second test feeds an empty JSON array to loadCodeGroupCompleted
 * and round-trips a map through objectToString and stringToObject.
 */
package com.valvivia.restaurantguide.Logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvivia.restaurantguide.RestaurantDetailsActivity;
import com.valvivia.restaurantguide.TestBackend;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeGroupTest {

	@Before
	public void setUp() throws Exception {
		// Started before each test so the details screen and the CodeGroup loads have a server to
		// answer them; settle() then lets pending replies finish.
		TestBackend.start();
	}

	@Test
	public void aLoadedGroupIsAnsweredFromItsCacheUntilCleared() {
		// the details screen loads the cuisine groups from the server
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantDetailsActivity.class).putExtra("restaurantId", "1");
		RestaurantDetailsActivity activity = Robolectric.buildActivity(RestaurantDetailsActivity.class, intent).setup().get();
		// Letting the screen's requests finish first puts CUISINE_REGION in the cache the direct
		// load below reads from.
		TestBackend.settle();

		// a later load is answered at once, before any reply could arrive on the main looper
		CodeGroup codeGroup = new CodeGroup(activity);
		codeGroup.loadCodeGroup("CUISINE_REGION", "RestaurantDetails");
		assertEquals("Tuscan", codeGroup.getValueForKey("TUSCAN", "CUISINE_REGION"));
		// The same key read from the parent group shows that loading CUISINE_REGION also makes
		// CUISINE_REGION_PARENT available.
		assertEquals("ITALIAN", codeGroup.getValueForKey("TUSCAN", "CUISINE_REGION_PARENT"));

		// once cleared, the group is asked again and arrives with the reply
		codeGroup.clearCodeGroup("CUISINE_REGION");
		codeGroup = new CodeGroup(activity);
		codeGroup.loadCodeGroup("CUISINE_REGION", "RestaurantDetails");
		// Right after clearing, the group is absent; only the settle below fills it from the
		// reply.
		assertNull(codeGroup.getCodeGroup("CUISINE_REGION"));
		TestBackend.settle();
		assertEquals("Tuscan", codeGroup.getValueForKey("TUSCAN", "CUISINE_REGION"));
	}

	@Test
	public void anEmptyGroupLoadsEmptyAndASerializedObjectReadsBack() {
		CodeGroup codeGroup = new CodeGroup(RuntimeEnvironment.getApplication());
		// An empty array still reports a completed load but leaves no group stored.
		assertTrue(codeGroup.loadCodeGroupCompleted("[]"));
		assertNull(codeGroup.getCodeGroup("CUISINE_REGION"));

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("TUSCAN", "Tuscan");
		assertEquals(map, CodeGroup.stringToObject(CodeGroup.objectToString(map)));
	}
}
