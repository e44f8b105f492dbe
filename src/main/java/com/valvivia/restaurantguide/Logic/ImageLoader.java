package com.valvivia.restaurantguide.Logic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valvivia.restaurantguide.RestaurantGalleryActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by URL off the UI thread, decoded to about size pixels, and sets each one on its
 * ImageView only while the view's tag still names that URL, because list rows are reused while
 * their images load. "THUMB" serves list rows; "GALLERY" also reports every finished or failed
 * image to the RestaurantGalleryActivity that asked, which waits for all of them.
 */
public class ImageLoader {

	private int size;
	private String mode;
	private int loaded = 0;
	// Decoded images by URL, one cache per loader. Only the UI thread reads and writes it.
	private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public ImageLoader(Context context, int size, String mode, int unused) {
		this.size = size;
		this.mode = mode;
	}

	/**
	 * A null URL leaves the view as it is; in GALLERY mode it counts as a failed image.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		if (url == null) {
			imageLoaded(activity);
		} else if (cache.containsKey(url)) {
			imageView.setImageBitmap(cache.get(url));
			imageLoaded(activity);
		} else {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return loadBitmap(url);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap != null) {
						cache.put(url, bitmap);
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
					imageLoaded(activity);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void imageLoaded(Activity activity) {
		loaded++;
		if (mode.equals("GALLERY"))
			((RestaurantGalleryActivity) activity).ImageLoadCompleted(loaded);
	}

	/**
	 * Downloads the image and decodes it at the largest power-of-two reduction that keeps both
	 * sides at least size pixels. Returns null when the download or the decoding fails.
	 */
	private Bitmap loadBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			byte[] data = out.toByteArray();

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			int scale = 1;
			while (bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size)
				scale *= 2;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
