/*
 * Stand-in for Google's Maps library (com.google.android.maps). It renders no map: it keeps the
 * centre and zoom level that its controller and drags give it, derives the visible spans from
 * them and the view's size (256 pixels cover the world's 360 degrees at zoom 0, doubling at each
 * level), draws its overlays and hands taps to them.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the centre and zoom set by MapController and by drags, and maps microdegrees to pixels
 * linearly about the view's centre, using 480x800 before layout. A tap without a drag goes to the
 * overlays topmost-first until one returns true.
 */
public class MapView extends ViewGroup {

	static final int MAX_ZOOM = 21;
	private static final int DEFAULT_WIDTH = 480, DEFAULT_HEIGHT = 800;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 4;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY;
	private GeoPoint downCenter;
	private boolean dragged;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
	}

	/**
	 * The key is ignored, whereas the Maps library needs a valid key to load tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getLatitudeSpan() {
		return latitudeSpanAt(zoomLevel);
	}

	public int getLongitudeSpan() {
		return longitudeSpanAt(zoomLevel);
	}

	/**
	 * Does nothing, unlike the Maps library, which shows zoom controls when on is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				// This is linear in latitude, unlike the library's Mercator projection, so points
				// far from the equator land at other pixels.
				out.x = width() / 2 + (int) ((long) (in.getLongitudeE6() - center.getLongitudeE6()) / microdegreesPerPixel());
				out.y = height() / 2 - (int) ((long) (in.getLatitudeE6() - center.getLatitudeE6()) / microdegreesPerPixel());
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint(center.getLatitudeE6() - (int) ((y - height() / 2) * microdegreesPerPixel()),
						center.getLongitudeE6() + (int) ((x - width() / 2) * microdegreesPerPixel()));
			}
		};
	}

	void moveTo(GeoPoint point) {
		center = point;
		invalidate();
	}

	int zoomTo(int level) {
		zoomLevel = Math.max(1, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoomLevel;
	}

	int latitudeSpanAt(int zoom) {
		return (int) Math.min(180000000L, (long) (height() * microdegreesPerPixel(zoom)));
	}

	int longitudeSpanAt(int zoom) {
		return (int) Math.min(360000000L, (long) (width() * microdegreesPerPixel(zoom)));
	}

	private double microdegreesPerPixel() {
		return microdegreesPerPixel(zoomLevel);
	}

	private static double microdegreesPerPixel(int zoom) {
		return 360e6 / (256L << zoom);
	}

	private int width() {
		return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
	}

	private int height() {
		return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downCenter = center;
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			dragged |= Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragged && downCenter != null) {
				moveTo(new GeoPoint(downCenter.getLatitudeE6() + (int) (dy * microdegreesPerPixel()),
						downCenter.getLongitudeE6() - (int) (dx * microdegreesPerPixel())));
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				GeoPoint tapped = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this)) break;
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			int w = getChildAt(i).getMeasuredWidth(), left = Math.max(0, (r - l - w) / 2);
			getChildAt(i).layout(left, 0, left + w, getChildAt(i).getMeasuredHeight());
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		long when = System.currentTimeMillis();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
	}
}
