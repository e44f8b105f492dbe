package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valvivia.restaurantguide.Logic.CodeGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend replacement (stubs/backend) as DataServices and RestClient reach it. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	@Test
	public void codeGroupLoadsThroughDataServicesFromTheUrlInTheApk() {
		// as AddPhotoSearchResultsActivity loads it: DataServices asks urlBase + "codes/CUISINE_REGION"
		CodeGroup codeGroup = new CodeGroup(context);
		codeGroup.loadCodeGroup("CUISINE_REGION", "AddPhotoSearchResults");
		TestBackend.settle();
		assertEquals("Tuscan", codeGroup.getCodeGroup("CUISINE_REGION").get("TUSCAN"));
		assertEquals("ITALIAN", codeGroup.getCodeGroup("CUISINE_REGION_PARENT").get("TUSCAN"));
	}
}
