/*
 * Stand-in for Google's Maps library (com.google.android.maps): turns positions into the
 * MapView's pixels and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
