/*
 * Stand-in for Google's Maps library (com.google.android.maps), a map renderer that cannot
 * run here: an Activity that may host a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
