/*
 * Shows the about screen with the shared app menu, and lets the user start adding a photo from a
 * context menu. The chosen menu entry starts a camera or library request through
 * AddPhotoFunctions. When that request returns, onActivityResult sends the result back to
 * AddPhotoFunctions according to its request code.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.MyActivity;

public class AboutActivity extends MyActivity {
	
	/**
	 * onActivityResult compares against these request codes. AddPhotoSearchActivity and
	 * AddPhotoSearchResultsActivity use the same values.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// This case runs whatever the resultCode is, while the camera and library cases below act
		// only on RESULT_OK.
		if (requestCode==ADD_PHOTO_REQUEST) {
    		AddPhotoFunctions.AddPhotoRequest(this);
    	}
        if (requestCode==CAMERA_PIC_REQUEST) {
            if (resultCode==Activity.RESULT_OK) {
            	AddPhotoFunctions.CameraImageOK(intent,this);
            }
        }
        if (requestCode==LIBRARY_IMAGE_PICK) {
            if (resultCode==Activity.RESULT_OK) {
            	AddPhotoFunctions.LibraryImageOK(intent, this);
            }
        }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);
        addAppMenu();
    }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The choice depends on item order (0, 1, 2) as set in onCreateContextMenu, because all
    	// three items share v.getId(). Cancel (order 2) returns false.
    	if (item.getOrder()==0) {
    		AddPhotoFunctions.CameraImageRequest(this);
    		return true;
    	} else 
    	if (item.getOrder()==1) {
    		AddPhotoFunctions.LibraryImageRequest(this);
    		return true;
    	} else return false;
    }

}
