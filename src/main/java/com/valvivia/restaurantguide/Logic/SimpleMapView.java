/*
 * Extends the map view so callers can listen for zoom and pan changes, and reports the visible
 * area in degrees. A pan is detected on each touch release by comparing the map centre with the
 * one stored at the previous release. A zoom change is detected on each draw by comparing with the
 * last level seen. Both post their listener calls to a Handler.
 */
package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class SimpleMapView extends MapView {

	/**
	 * Starts at -1, so the first draw fires a zoom event whose old level is -1.
	 */
	public int currentZoomLevel = -1;

	public SimpleMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimpleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	
	private List<ZoomChangeListener> zoomEvents = new ArrayList<ZoomChangeListener>();
	private List<PanChangeListener> panEvents = new ArrayList<PanChangeListener>();
	
	private GeoPoint currentCenter;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// fire a pan event when the map centre has moved since the last touch
			GeoPoint currentGeoPoint = super.getMapCenter();
			// On the first release currentCenter is null, so pan listeners receive a null old
			// centre.
			if (currentCenter == null || currentCenter.getLatitudeE6() != currentGeoPoint.getLatitudeE6() || currentCenter.getLongitudeE6() != currentGeoPoint.getLongitudeE6()) {
				firePanEvent(currentCenter, this.getMapCenter());
			}
			
			currentCenter = this.getMapCenter();
		}
		
		
		// The event still reaches the map, so dragging and other gestures keep working.
		return super.onTouchEvent(ev);
		
	}
	
	/* returns the visible corners as {{minLat, minLng}, {maxLat, maxLng}} in degrees */
	public double[][] getBounds() {
		GeoPoint currentGeoPoint = super.getMapCenter();
		int latSpan = super.getLatitudeSpan();
		int lngSpan = super.getLongitudeSpan();
		
		double[][] returnValues = new double[2][2];
		
		// Values are in microdegrees, and halving the span with integer division drops an odd
		// unit. For example, centre latitude 47000000 with span 200000 gives 46.9 and 47.1.
		returnValues[0][0] = (currentGeoPoint.getLatitudeE6() - (latSpan / 2)) / 1E6;
		returnValues[0][1] = (currentGeoPoint.getLongitudeE6() - (lngSpan / 2)) / 1E6;
		returnValues[1][0] = (currentGeoPoint.getLatitudeE6() + (latSpan / 2)) / 1E6;
		returnValues[1][1] = (currentGeoPoint.getLongitudeE6() + (lngSpan / 2)) / 1E6;
		
		return returnValues;
		
	}
	
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (super.getZoomLevel() != currentZoomLevel) {
			
			fireZoomLevel(currentZoomLevel, super.getZoomLevel());
			currentZoomLevel = super.getZoomLevel();
		}
	}
	
	int oldZoomLevel = -1;
	
	private void fireZoomLevel(final int old, final int current) {
		// new Handler() binds to the calling thread's looper, here the drawing thread. The 0 ms
		// delay queues listener calls to run after the current draw returns instead of inside it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
            public void run() {
				for (ZoomChangeListener event : zoomEvents) {
					event.onZoom(old, current);	
				}
            }
		},0);
				
	}
	
	private void firePanEvent(final GeoPoint old, final GeoPoint current) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
            public void run() {
				for (PanChangeListener event : panEvents) {
					event.onPan(old, current);
				}
            }
		},0);
	}
	
	public boolean lastActionAnimated = false;
	
	public void addZoomChangeListener(ZoomChangeListener listener) {
		zoomEvents.add(listener);
	}
	
	public void addPanChangeListener(PanChangeListener listener) {
		panEvents.add(listener);
	}


}
