/*
 * Callback receiving the previous and new map zoom levels after a change.
 */
package com.valvivia.restaurantguide.Logic;

public interface ZoomChangeListener {
	public void onZoom(int oldZoomLevel, int newZoomLevel);
}
