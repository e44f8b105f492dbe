/*
 * Stand-in for Google's Maps library (com.google.android.maps): something drawn over a MapView,
 * which may answer taps on the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
