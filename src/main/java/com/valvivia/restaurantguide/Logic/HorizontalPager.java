/*
 * Pages its children sideways. onMeasure gives each child the pager's full size, and onLayout sets
 * the children in a row. While a finger is down, touches move the scroll offset directly. On
 * release a target screen is chosen, and snapToScreen hands the move to a Scroller that
 * computeScroll advances frame by frame. currentScreen changes only in snapToScreen.
 */
package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one per screen width, and shows one at a time. A swipe of more
 * than the touch slop snaps to the next or previous child in its direction; a shorter one snaps
 * back. Each switch is reported with the new child's index, counted from 0.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private int currentScreen = 0;
	private Scroller scroller;
	private int touchSlop;
	/**
	 * Where the gesture started, used for the direction test on release. lastX is the previous
	 * event's x, so each move scrolls by the step since then.
	 */
	private float downX;
	private float lastX;
	private OnScreenSwitchListener onScreenSwitchListener;

	public HorizontalPager(Context context) {
		super(context);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped during a snap so that a relayout does not cut the animation short. When idle,
		// width 480 and screen 2 give scrollX 960.
		if (scroller.isFinished())
			scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			downX = ev.getX();
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Clamps the offset to the row: three children 480 wide allow 0 to 960.
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(maxScroll, getScrollX() + (int) (lastX - ev.getX()))), 0);
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A leftward drag gives a negative dx. With a slop of 16, dx -40 goes to the next
			// screen and dx -10 snaps back.
			float dx = ev.getX() - downX;
			if (dx < -touchSlop && currentScreen < getChildCount() - 1)
				snapToScreen(currentScreen + 1);
			else if (dx > touchSlop && currentScreen > 0)
				snapToScreen(currentScreen - 1);
			else
				snapToScreen(currentScreen);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void snapToScreen(int screen) {
		boolean switched = screen != currentScreen;
		currentScreen = screen;
		// Animates from the current offset to the target over 300 ms; invalidate leads to a draw,
		// which calls computeScroll.
		scroller.startScroll(getScrollX(), 0, screen * getWidth() - getScrollX(), 0, 300);
		invalidate();
		if (switched && onScreenSwitchListener != null)
			onScreenSwitchListener.onScreenSwitched(screen);
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs, and each frame posts another redraw until it
		// ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
