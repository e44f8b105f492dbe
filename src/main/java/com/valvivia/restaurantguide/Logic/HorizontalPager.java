package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.widget.LinearLayout;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class HorizontalPager extends LinearLayout {
	public interface OnScreenSwitchListener { void onScreenSwitched(int screen); }
	public HorizontalPager(Context context) { super(context); }
	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {}
}
