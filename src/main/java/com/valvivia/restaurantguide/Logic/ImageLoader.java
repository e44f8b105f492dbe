package com.valvivia.restaurantguide.Logic;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class ImageLoader {
	public ImageLoader(Context context, int size, String mode, int unused) {}
	public void DisplayImage(String url, Activity activity, ImageView imageView) {}
}
