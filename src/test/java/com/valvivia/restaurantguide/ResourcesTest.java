package com.valvivia.restaurantguide;

import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void urlBaseComesFromTheBuiltApk() {
		String urlBase = RuntimeEnvironment.getApplication().getString(R.string.urlBase);
		assertTrue(urlBase, urlBase.startsWith("http://127.0.0.1:" + System.getProperty("backend.port") + "/") && urlBase.endsWith("/"));
	}
}
