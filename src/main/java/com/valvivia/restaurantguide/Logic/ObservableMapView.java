package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * A MapView that reports to one MapViewListener, in SimpleMapView's manner: a pan when a touch
 * ends with the centre moved, a zoom when a draw finds the zoom level changed, and a click when a
 * touch ends without moving the map. Each report gives the visible top-left corner, centre and
 * bottom-right corner before and after; the first report after creation has null old corners
 * (and old zoom level -1).
 */
public class ObservableMapView extends MapView {

	private MapViewListener mapViewListener;
	private int currentZoomLevel = -1;
	// top-left, centre, bottom-right at the last report
	private GeoPoint[] currentCorners = new GeoPoint[3];

	public ObservableMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMapViewListener(MapViewListener listener) {
		mapViewListener = listener;
	}

	private GeoPoint[] getCorners() {
		GeoPoint center = getMapCenter();
		return new GeoPoint[] {
				new GeoPoint(center.getLatitudeE6() + getLatitudeSpan() / 2, center.getLongitudeE6() - getLongitudeSpan() / 2),
				center,
				new GeoPoint(center.getLatitudeE6() - getLatitudeSpan() / 2, center.getLongitudeE6() + getLongitudeSpan() / 2) };
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			final GeoPoint[] old = currentCorners;
			final GeoPoint[] now = getCorners();
			if (old[1] == null || old[1].getLatitudeE6() != now[1].getLatitudeE6() || old[1].getLongitudeE6() != now[1].getLongitudeE6()) {
				fire(new Runnable() {
					public void run() {
						mapViewListener.onPan(old[0], old[1], old[2], now[0], now[1], now[2]);
					}
				});
			} else {
				final GeoPoint tapped = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
				fire(new Runnable() {
					public void run() {
						mapViewListener.onClick(tapped);
					}
				});
			}
			currentCorners = now;
		}
		return result;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getZoomLevel() != currentZoomLevel) {
			final GeoPoint[] old = currentCorners;
			final GeoPoint[] now = getCorners();
			final int oldZoomLevel = currentZoomLevel;
			final int newZoomLevel = getZoomLevel();
			fire(new Runnable() {
				public void run() {
					mapViewListener.onZoom(old[0], old[1], old[2], now[0], now[1], now[2], oldZoomLevel, newZoomLevel);
				}
			});
			currentZoomLevel = newZoomLevel;
			currentCorners = now;
		}
	}

	/**
	 * Like SimpleMapView, reports after the current touch or draw has finished.
	 */
	private void fire(final Runnable report) {
		if (mapViewListener == null)
			return;
		new Handler().postDelayed(report, 0);
	}
}
