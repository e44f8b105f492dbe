/*
 * Callback contract for map movement: pans and zooms report the corners and centre before and
 * after, zooms also give both zoom levels, and taps report the point.
 */
package com.valvivia.restaurantguide.Logic;

import com.google.android.maps.GeoPoint;

public interface MapViewListener {
	public abstract void onPan(GeoPoint  oldTopLeft, GeoPoint oldCenter,
			GeoPoint oldBottomRight, GeoPoint newTopLeft, GeoPoint newCenter,
			GeoPoint newBottomRight);

	public abstract void onZoom(
			GeoPoint  oldTopLeft, GeoPoint oldCenter, GeoPoint oldBottomRight,
			GeoPoint newTopLeft, GeoPoint newCenter, GeoPoint newBottomRight,
			int oldZoomLevel, int newZoomLevel);
	
	public abstract void onClick(
			GeoPoint  point);
}
