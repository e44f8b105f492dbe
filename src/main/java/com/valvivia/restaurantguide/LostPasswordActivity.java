/*
 * Screen where the user asks for a lost password for an e-mail address, with photo-adding hooks
 * shared through AddPhotoFunctions. The confirm button checks the address against a pattern, then
 * shows a progress dialog and starts DataServices.retrievePassword. retrievePasswordCompleted and
 * retrievePasswordFailed both cancel that dialog, so either must come only after it is shown.
 * Context-menu choices start a camera or library pick, whose result returns through
 * onActivityResult.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LostPasswordActivity extends MyActivity 
{
	private String email;
	private EditText editemail;
	private ProgressDialog dialog;
	
	/**
	 * Request codes told apart in onActivityResult; they must stay distinct from each other.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	// ON ACTIVITY RESULT
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The add-photo request is handled whatever its result code. Camera and library results
		// are used only on RESULT_OK, so a cancelled pick does nothing.
		if (requestCode == ADD_PHOTO_REQUEST)
		{
			AddPhotoFunctions.AddPhotoRequest(LostPasswordActivity.this);
		}
		else if (requestCode == CAMERA_PIC_REQUEST) 
		{
	        if (resultCode == RESULT_OK) 
	        	AddPhotoFunctions.CameraImageOK(data, LostPasswordActivity.this);
	    } 
	    else if (requestCode == LIBRARY_IMAGE_PICK)
	    {
	    	if(resultCode == RESULT_OK)
	    		AddPhotoFunctions.LibraryImageOK(data, LostPasswordActivity.this);
	    }
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lostpasswordactivity);
        
        addAppMenu();
        
        this.editemail = (EditText)findViewById(R.id.editemail);
             
        Button buttonConfirm = (Button)findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				email = editemail.getText().toString();
				
				//HIDE KEYBOARD
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before the dialog or toast appears.
				imm.hideSoftInputFromWindow(editemail.getWindowToken(), 0);

				// Invalid addresses never reach the service and only get a toast.
				if(validateEmail(email))
				{
					// An indeterminate dialog that stays up until one of the retrievePassword
					// callbacks below cancels it.
					dialog = ProgressDialog.show(LostPasswordActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
					DataServices dataService = new DataServices();
		        	dataService.retrievePassword(email, LostPasswordActivity.this);
				}
				else
				{
					toast.setText(getString(R.string.ReservationMake_Error_Email_Invalid));
					toast.show();
				}
			}
        });
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
         super.onCreateContextMenu(menu, v, menuInfo);
         menu.setHeaderTitle(R.string.Main_AddPicture_Title);
         // Item orders 0, 1 and 2 are what onContextItemSelected dispatches on, so reordering
         // these changes which action runs.
         menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
         menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
         menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
         if(item.getOrder() == 0)
         {
        	 AddPhotoFunctions.CameraImageRequest(LostPasswordActivity.this);
         }
         else if(item.getOrder() == 1)
         {
        	 AddPhotoFunctions.LibraryImageRequest(LostPasswordActivity.this);
         }
         else
         {
        	 // Cancel, with order 2, returns false, so the menu event is not marked handled.
        	 return  false;
         }
         
         return true;
    }
    
    public boolean validateEmail(String email)
	{
		Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        Matcher match= pattern.matcher(email);
		
		return match.matches();
	}
    
    //API
    public void retrievePasswordCompleted(String responseString)
    {
    	// Cancels the dialog shown by the confirm button, then reports success; the response text
    	// is not read.
    	dialog.cancel();
    	
    	toast.setText(getString(R.string.LostPassword_Alert_Success));
		toast.show();
    }
    
    public void retrievePasswordFailed()
    {
    	// Only closes the dialog; no message is shown on failure.
    	dialog.cancel();
    }
}
