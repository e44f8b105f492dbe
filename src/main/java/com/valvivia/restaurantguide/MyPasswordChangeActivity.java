/*
 * Lets the user change their password: the confirm button checks the two fields locally, then
 * passes the old and new passwords to DataServices.changePassword while a progress dialog is
 * shown. The server's answer comes back through changePasswordCompleted or changePasswordFailed.
 * On success the new password replaces loginPassword in the "Preferences" shared preferences and
 * the screen closes. Activity results and the context menu are handed on to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.HashMap;

public class MyPasswordChangeActivity extends MyActivity {
    
    /**
     * Kept in fields because changePasswordCompleted runs after the asynchronous request and still
     * needs NewPassword to store it.
     */
    private String OldPassword;
    private String NewPassword;
            
    private EditText editoldpassword;
    private EditText editnewpassword;
    
    /**
     * Set when the request is sent and cancelled by both result callbacks, so those callbacks must
     * only run after a confirm click has started a request.
     */
    private ProgressDialog dialog;
    
    /**
     * Request codes that onActivityResult compares against to tell the add-photo results apart;
     * they must stay distinct.
     */
    private static final int CAMERA_PIC_REQUEST = 1337;
    private static final int LIBRARY_IMAGE_PICK = 1338;
    private static final int ADD_PHOTO_REQUEST = 1339;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          
        // ADD_PHOTO_REQUEST reopens the photo prompt whatever the resultCode, while camera and
        // library results are handled only on RESULT_OK and otherwise ignored.
        if (requestCode == ADD_PHOTO_REQUEST) {
          // Context Menu
          AddPhotoFunctions.AddPhotoRequest(this);
        }
        else if (requestCode == CAMERA_PIC_REQUEST) {
            // Camera action
            if (resultCode == RESULT_OK) {
                AddPhotoFunctions.CameraImageOK(data, this);
            }

        } else if (requestCode == LIBRARY_IMAGE_PICK) {
            // Library image picked
            if (resultCode == RESULT_OK) {
                AddPhotoFunctions.LibraryImageOK(data, this);
            }
        }
    }    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mypasswordchangeactivity);
        
        addAppMenu();
        
        // Get edit view contents 
        editoldpassword = (EditText)findViewById(R.id.editoldpassword);  
        editnewpassword = (EditText)findViewById(R.id.editnewpassword);     
        
        //Confirm button pressed
        Button confirmButton = (Button) findViewById(R.id.buttonconfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {               
                
                // Only the first failing check is reported, in this order: an empty field, then a
                // new password shorter than 5 or longer than 50 characters, then an unchanged
                // password. For example, a 4-character new password fails the length check even if
                // it differs from the old one.
                OldPassword = editoldpassword.getText().toString();
                NewPassword = editnewpassword.getText().toString();
                
                // check bounds
                if (OldPassword.equals("") || NewPassword.equals("")) {
                    toast.setText(getString(R.string.MyPasswordChange_Error_FillRequired));
                    toast.show();
                }
                else if (NewPassword.length() < 5 || NewPassword.length() > 50) {
                    toast.setText(getString(R.string.Register_Alert_Password5Error_Text));
                    toast.show();
                }
                else if (OldPassword.equals(NewPassword)) {
                    toast.setText(getString(R.string.MyPasswordChange_Error_NotDifferent));
                    toast.show();
                }
                else  {
                    HashMap<String, Object> postData = new HashMap<String, Object>();                          
                    postData.put("OldPassword", OldPassword);
                    postData.put("NewPassword", NewPassword);
                    
                    // The dialog is shown before the call so that whichever callback answers has a
                    // dialog to cancel.
                    dialog = ProgressDialog.show(MyPasswordChangeActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);
                            
                    DataServices myDataServices = new DataServices();            
                    myDataServices.changePassword(postData, MyPasswordChangeActivity.this);
                }
            }      
        });      
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {        
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);      
        
        // Items are told apart by their order (0, 1, 2) in onContextItemSelected, since all three
        // share the clicked view's id.
        menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));      
        menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {      
        // Order 0 starts the camera and order 1 the library picker; the Cancel item (order 2)
        // returns false so the selection is not consumed.
        if (item.getOrder() == 0) {           
            AddPhotoFunctions.CameraImageRequest(this);
        }
        else if (item.getOrder() == 1) {
            AddPhotoFunctions.LibraryImageRequest(this);
        }
        else {
            return false;
        }
        return true;
    } 
    
    public void changePasswordCompleted(String responseString) {
        
        // An empty reply, or one not starting with a double quote, counts as success, and a reply
        // that starts with a quote counts as refused. The empty test comes first, so substring is
        // never called on an empty string: "" gives success, while a quoted reply shows the
        // no-access message and keeps the screen open.
        if (responseString.equals("") || !(responseString.substring(0,1).equals("\""))) {
            toast.setText(getString(R.string.MyPasswordChange_Alert_Title));
            toast.show();
            
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editoldpassword.getWindowToken(), 0);       
            
            SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            // Stores the new password so later logins from preferences use it; commit writes it
            // synchronously before the activity finishes.
            editor.putString("loginPassword", NewPassword);     
            editor.commit();
            
            dialog.cancel();
            finish();	
        }
        else if (responseString.substring(0,1).equals("\"")) {
            dialog.cancel();
            toast.setText(getString(R.string.MyPasswordChange_Error_NoAccess));
            toast.show();
        }
    }
    
    /**
     * Only dismisses the progress dialog; the fields keep their text so the user can try again.
     */
    public void changePasswordFailed() {
        dialog.cancel();
    }
}
