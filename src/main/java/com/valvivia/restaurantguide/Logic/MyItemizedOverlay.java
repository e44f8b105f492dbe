package com.valvivia.restaurantguide.Logic;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	public MyItemizedOverlay(Drawable marker, MapView mapView) { super(boundCenterBottom(marker)); }
	public void setBalloonBottomOffset(int px) {}
	public void addOverlay(OverlayItem item) { items.add(item); populate(); }
	@Override protected OverlayItem createItem(int i) { return items.get(i); }
	@Override public int size() { return items.size(); }
}
