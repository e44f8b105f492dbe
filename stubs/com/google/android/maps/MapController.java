/*
 * Stand-in for Google's Maps library (com.google.android.maps): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}

	/** Zooms in as far as the map still shows the given spans (microdegrees). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (mapView.latitudeSpanAt(zoom) < latSpanE6 || mapView.longitudeSpanAt(zoom) < lonSpanE6)) {
			zoom--;
		}
		mapView.zoomTo(zoom);
	}
}
