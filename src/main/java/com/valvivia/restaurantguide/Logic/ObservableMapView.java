package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class ObservableMapView extends MapView {
	public ObservableMapView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setMapViewListener(MapViewListener listener) {}
}
