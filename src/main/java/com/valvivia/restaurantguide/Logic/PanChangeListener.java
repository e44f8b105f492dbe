/*
 * Callback receiving the map centre before and after a pan.
 */
package com.valvivia.restaurantguide.Logic;

import com.google.android.maps.GeoPoint;

public interface PanChangeListener {
	public void onPan(GeoPoint oldCenter, GeoPoint newCenter);
}
