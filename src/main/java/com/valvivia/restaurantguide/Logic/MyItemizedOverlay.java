package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valvivia.restaurantguide.HomeActivity;
import com.valvivia.restaurantguide.R;
import com.valvivia.restaurantguide.RestaurantsListActivity;

import java.util.ArrayList;

/**
 * Map markers with a balloon. Tapping a marker shows its title and snippet in a balloon
 * (balloon_overlay, one per map) above it; tapping the balloon does what tapping the same row of
 * the screen's list does, because the screens add the markers in the order of their list rows.
 * The close button hides the balloon, and a new set of markers hides the old set's balloon.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private MapView mapView;
	private int balloonBottomOffset = 0;
	private View balloonView;
	private OverlayItem selectedItem;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		balloonView = mapView.findViewById(R.id.balloon_main_layout);
		if (balloonView != null)
			balloonView.setVisibility(View.GONE);
	}

	/**
	 * Pixels between the marker's point and the bottom of its balloon.
	 */
	public void setBalloonBottomOffset(int pixels) {
		balloonBottomOffset = pixels;
	}

	/**
	 * Populates at once, so size() and the spans count the item as soon as this returns.
	 */
	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(final int index) {
		selectedItem = overlays.get(index);
		if (balloonView == null) {
			balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			mapView.addView(balloonView);
		}
		((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(selectedItem.getTitle());
		((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(selectedItem.getSnippet());
		balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context c = mapView.getContext();
				if (c instanceof HomeActivity)
					((HomeActivity) c).adapter.onItemClick(index);
				else if (c instanceof RestaurantsListActivity)
					((RestaurantsListActivity) c).adapter.onItemClick(index);
			}
		});
		balloonView.findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				balloonView.setVisibility(View.GONE);
			}
		});
		balloonView.setTag(this);
		balloonView.setVisibility(View.VISIBLE);
		mapView.invalidate();
		return true;
	}

	/**
	 * Keeps this overlay's open balloon over its marker while the map moves. MapView lays its children out at
	 * its top centre, so the offsets are taken from there.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		if (!shadow && balloonView != null && balloonView.getTag() == this && balloonView.getVisibility() == View.VISIBLE) {
			Point at = mapView.getProjection().toPixels(selectedItem.getPoint(), null);
			balloonView.setTranslationX(at.x - mapView.getWidth() / 2);
			balloonView.setTranslationY(at.y - balloonBottomOffset - balloonView.getHeight());
		}
	}
}
