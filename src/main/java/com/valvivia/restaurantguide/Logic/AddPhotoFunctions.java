/*
 * Runs the add-photo flow: a context menu gated by a preference offers camera or library, either
 * source leaves the image in one temporary file on external storage, and then a search or
 * description activity is started. Callers route their onActivityResult codes back into
 * CameraImageOK, LibraryImageOK or AddPhotoRequest, and the "addPhoto" and "addPhotoSearchFailed"
 * entries of the "Preferences" store are the shared state.
 */
package com.valvivia.restaurantguide.Logic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import com.valvivia.restaurantguide.AddPhotoDescriptionActivity;
import com.valvivia.restaurantguide.AddPhotoSearchActivity;
import com.valvivia.restaurantguide.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AddPhotoFunctions
{
	/**
	 * SignInActivity repeats these three codes in its own constants, so a change here must be made
	 * there too.
	 */
	private final static int CAMERA_PIC_REQUEST = 1337;
	private final static int LIBRARY_IMAGE_PICK = 1338;
	private final static int ADD_PHOTO_REQUEST = 1339;

	private final static int DEFAULT_BUFFER_SIZE = 0xffff;

	/**
	 * Copies until read returns -1 and returns the total byte count; a 100000-byte stream takes at
	 * least two reads of up to 65535 bytes. Neither stream is closed here.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException 
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE]; 

		int count = 0;
		int n = 0;

		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}

		return count;
	}

	public static void AddPhotoRequest(Activity activity)
	{
		SharedPreferences settings = activity.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
		int addPhoto = settings.getInt("addPhoto", 0);

		// Only a stored value of 1 opens the menu; the default 0 or any other value does nothing.
		// Long-click is turned off so a long press does not open the menu that is opened here by
		// code.
		if (addPhoto == 1) {
			RelativeLayout buttonAddPhoto = (RelativeLayout) activity.findViewById(R.id.buttonAddPhoto);
			activity.registerForContextMenu(buttonAddPhoto);
			buttonAddPhoto.setLongClickable(false);
			activity.openContextMenu(buttonAddPhoto);
		}
	}

	public static void CameraImageRequest(Activity activity)
	{
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its picture to this file, the same path that LibraryImageOK copies a
		// picked image into.
		Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mytable_temp.jpg")); 
	 	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); 
		activity.startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}

	public static void LibraryImageRequest(Activity activity)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);// Show only images, no videos or anything else
		intent.setType("image/*");
		activity.startActivityForResult(intent, LIBRARY_IMAGE_PICK);
	}

	public static void CameraImageOK(Intent data, Activity activity)
	{
		CameraImageOK(data, null, activity);
	}
	
	public static void CameraImageOK(Intent data, Restaurant restaurant, Activity activity)
	{
		SharedPreferences settings = activity.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		// Clears addPhotoSearchFailed before the next step; a null restaurant selects
		// AddPhotoSearchActivity, otherwise AddPhotoDescriptionActivity is started with the
		// restaurant as an extra.
		editor.putInt("addPhotoSearchFailed", 0);
		editor.commit();

		Intent intent = new Intent(activity, restaurant==null ? AddPhotoSearchActivity.class : AddPhotoDescriptionActivity.class);
		intent.putExtra("restaurant", restaurant);
		activity.startActivityForResult(intent, ADD_PHOTO_REQUEST); 
	}

	public static void LibraryImageOK(Intent data, Activity activity)
	{
		LibraryImageOK(data, null, activity);
	}
	
	public static void LibraryImageOK(Intent data, Restaurant restaurant, Activity activity)
	{
		Uri selectedImageUri = data.getData();

		Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mytable_temp.jpg"));
		InputStream src;
		try {
			// Copies the picked content into the temporary file so both sources end at one path;
			// if opening or copying throws, the trace is printed and the next activity is still
			// started.
			src = activity.getContentResolver().openInputStream(selectedImageUri);
			OutputStream dst = activity.getContentResolver().openOutputStream(fileUri);
			copy(src, dst);
			src.close();
			dst.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SharedPreferences settings = activity.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putInt("addPhotoSearchFailed", 0);
		editor.commit();

		Intent intent = new Intent(activity, restaurant==null ? AddPhotoSearchActivity.class : AddPhotoDescriptionActivity.class);
		intent.putExtra("restaurant", restaurant);
		activity.startActivityForResult(intent, ADD_PHOTO_REQUEST); 
		}
}
