/*
 * Shows the photo saved in the shared temporary file next to the chosen restaurant's name and
 * address, and lets the user type a description. Confirming builds a USER_PHOTO payload, shrinks
 * the image so neither side exceeds 1024 pixels, and uploads it through DataServices while a
 * progress dialog is shown. The upload reports back through addUserPhotoCompleted or
 * addUserPhotoFailed. On success a context menu offers to upload another photo or cancel. The
 * answer is written to the "addPhoto" preference as 1 or 0, and the screen finishes with RESULT_OK
 * either way.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AddPhotoDescriptionActivity extends MyActivity {

	private static final int ADD_REVIEW_REQUEST = 1340;
	/**
	 * Limit in pixels for the longer side of the uploaded image.
	 */
	private static final int RESIZE_TO = 1024;
	
	private String userId;
	private String loginEmail;
	private String loginPassword;
	private String userFirstName;
	private String userLastName;
	private String userScreenName;
	private String userEmail;
	
	private Restaurant restaurant;
	private EditText editDescriptionText;
	
	private ProgressDialog dialog;
	private RelativeLayout layout;
	
	/**
	 * Decoded from the temporary file in onCreate, then replaced by a scaled copy in sendPhoto if
	 * it is too large.
	 */
	private Bitmap addImage=null;
	private Uri fileUri;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A returning review screen closes this one with RESULT_CANCELED.
		if (requestCode==ADD_REVIEW_REQUEST) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.addphotodescriptionactivity);
    	
    	addAppMenu();
    	
    	Bundle extras = getIntent().getExtras();
		// AddPhotoSearchActivity reads the same file name in external storage, so both screens
		// show the same picture.
		fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mytable_temp.jpg"));
    	if (extras!=null)
		{	
			restaurant = (Restaurant) extras.getSerializable("restaurant");
		}
		else finish();
    	
    	SharedPreferences settings = getSharedPreferences("Preferences",
				Activity.MODE_PRIVATE);
		
		// Each value is null when the key is absent. sendPhoto reads these values to decide
		// whether to attach the uploader.
		userId = settings.getString("userId", null);
		loginEmail = settings.getString("loginEmail", null);
		loginPassword = settings.getString("loginPassword", null);
		userFirstName = settings.getString("userFirstName", null);
		userLastName = settings.getString("userLastName", null);
		userScreenName = settings.getString("userScreenName", null);
		userEmail = settings.getString("userEmail", null);
    	
    	ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
    	try {
    		// A missing file finishes the screen. Other IO errors are only logged.
    		InputStream stream = getContentResolver().openInputStream(fileUri);
    		addImage = BitmapFactory.decodeStream(stream);
    		thumbnail.setImageBitmap(addImage);
    		stream.close();
		} catch (FileNotFoundException e) {
			finish();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	TextView titletext = (TextView)findViewById(R.id.titletext);
    	titletext.setText(restaurant.Name);
    	TextView addresstext = (TextView) findViewById(R.id.addresstext);
    	addresstext.setText(restaurant.Street+", "+restaurant.City);
    	
    	editDescriptionText = (EditText)findViewById(R.id.editDescriptionText);
    	
    	Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
    	buttonConfirm.setOnClickListener(new OnClickListener() {
    		public void onClick(View v)
    		{
    			sendPhoto();
    		}
    	});
    	
    	// The post-upload context menu is registered and opened on this layout.
    	layout = (RelativeLayout) findViewById(R.id.layout);
    }
    
    private void sendPhoto() {
    	HashMap<String, Object> textData = new HashMap<String, Object>();
    	textData.put("DocumentType", "USER_PHOTO");
    	textData.put("Text", editDescriptionText.getText().toString());
    	textData.put("Tooltip", "");
    	// The uploader block is attached only when userId, login email and password are all
    	// stored. The name and email fields inside it may still be null.
    	if (loginEmail!=null && loginPassword!=null && userId!=null) { 
    		HashMap<String, Object> userData = new HashMap<String, Object>();
    		userData.put("Id", userId);
    		userData.put("FirstName", userFirstName);
    		userData.put("LastName", userLastName);
    		userData.put("ScreenName", userScreenName);
    		userData.put("Email", userEmail);
    		textData.put("UploadedBy", userData);
    	}
    	showDialog();
    	// The aspect ratio is kept, and multiplying before dividing keeps integer precision. For
    	// example, 3000x2000 becomes 1024 x (2000*1024/3000) = 1024x682. A square image takes the
    	// else branch and becomes 1024x1024.
    	if (addImage.getWidth()>RESIZE_TO || addImage.getHeight()>RESIZE_TO) {
	        if (addImage.getWidth()>addImage.getHeight()) {
	        	addImage = Bitmap.createScaledBitmap(addImage, RESIZE_TO, addImage.getHeight()*RESIZE_TO/addImage.getWidth(), true);
	        } else {
	        	addImage = Bitmap.createScaledBitmap(addImage, addImage.getWidth()*RESIZE_TO/addImage.getHeight(), RESIZE_TO, true);
	        }
        }
    	// The result comes back later through addUserPhotoCompleted or addUserPhotoFailed. Both
    	// cancel the dialog shown above, so showDialog must run before this call.
    	DataServices dataService=new DataServices();
        dataService.addUserPhoto(restaurant.RestaurantId, addImage, textData, this);
    }
    
    // CHAIN IN FOR ASYNCH
    public void showDialog() {
    	dialog = ProgressDialog.show(this,"", 
                getString(R.string.AddPhotoDescription_Loader_UploadingPhoto),true);
    }
    
    public void addUserPhotoCompleted(String responseString) {
    	dialog.cancel();
    	// The menu is registered only after a successful upload, so the upload-another choice
    	// appears only once the photo has been sent.
    	registerForContextMenu(layout);
    	openContextMenu(layout);
    }
    
    public void addUserPhotoFailed() {
    	dialog.cancel();
    }
    // CHAIN END
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// A custom header view is used so the title can be white with 10-pixel padding.
    	TextView textView=new TextView(this);
    	textView.setTextColor(Color.WHITE);
    	textView.setPadding(10,10,10,10);
    	textView.setText(R.string.AddPhotoDescription_Actions_Title);
        menu.setHeaderView(textView);
        // Only orders 0 and 2 are added. onContextItemSelected treats any order other than 0 as
        // cancel.
        menu.add(0, v.getId(), 0, getString(R.string.AddPhotoDescription_Actions_UploadAnother));
        if (userId!=null) {
        }
        menu.add(0, v.getId(), 2, getString(R.string.AddPhotoDescription_Actions_Cancel));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	hideKeyboard(editDescriptionText);
    	
    	// Both branches return RESULT_OK, so the caller must read the "addPhoto" preference (1 =
    	// another photo, 0 = done). commit writes it synchronously before finish.
    	if (item.getOrder()==0) {
			SharedPreferences settings = getSharedPreferences("Preferences",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt("addPhoto",1);
	    	editor.commit();
			setResult(Activity.RESULT_OK);
    		finish();
    		return true;
    	} 
    	else {
			SharedPreferences settings = getSharedPreferences("Preferences",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt("addPhoto",0);
	    	editor.commit();
			setResult(Activity.RESULT_OK);
    		finish();
    		return false;
    	}
    }
    
    private void hideKeyboard(EditText editText) {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
}
