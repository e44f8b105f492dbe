package com.valvivia.restaurantguide.Logic;

import com.google.android.maps.GeoPoint;

public interface MapViewListener {
	public abstract void onPan(GeoPoint  oldPoint1, GeoPoint oldPoint2,
			GeoPoint newPoint1, GeoPoint newPoint2, GeoPoint newCenter1,
			GeoPoint newCenter2);

	public abstract void onZoom(
			GeoPoint  oldPoint1, GeoPoint oldPoint2, GeoPoint newPoint1,
			GeoPoint newPoint2, GeoPoint newCenter1, GeoPoint newCenter2,
			int oldZoomLevel, int newZoomLevel);
	
	public abstract void onClick(
			GeoPoint  point);
}
