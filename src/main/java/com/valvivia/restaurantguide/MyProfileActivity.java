/*
 * Shows the signed-in user's profile in editable fields and a language spinner, filled from the
 * "Preferences" store, and sends edits through DataServices.saveProfile. saveProfileCompleted
 * writes the values captured at confirm time back to preferences. If the language changed, it also
 * switches the resource locale and opens HomeActivity. The spinner listener keeps UILanguage and
 * language_code in step with the selected position. Logout asks for confirmation, then clears the
 * stored user and login keys. Photo requests go through the context menu and onActivityResult,
 * both handing off to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends MyActivity
{
	/**
	 * Request codes that onActivityResult compares against to tell which started activity has
	 * returned.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337; 
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	private EditText editfirstname;
	private EditText editlastname;
	private EditText editscreenname;
	private EditText editphone;
	private EditText editemail;
	private Spinner edituilanguage;

	/**
	 * Working copy of the profile: read from preferences in onCreate, replaced from the text
	 * fields on confirm, and persisted in saveProfileCompleted.
	 */
	private String FirstName;
	private String LastName;
	private String ScreenName;
	private String Phone;
	private String Email;
	/**
	 * Numeric language code sent to the server; the spinner listener sets it to 9, 7, 12, 16 or 10
	 * for positions 0 to 4.
	 */
	private int UILanguage;
	/**
	 * Language stored when the screen opened; saveProfileCompleted compares UILanguage against it
	 * to decide whether to switch locale.
	 */
	private int UserUILanguage;
	private String Id;
	
	/**
	 * Two-letter code set together with UILanguage by the spinner listener and turned into a
	 * Locale after a save that changes the language.
	 */
	private String language_code;
	
	/**
	 * Progress dialog shown while a save is running; the save callbacks cancel it.
	 */
	private ProgressDialog dialog;

	String[] array_spinner;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        if (requestCode == ADD_PHOTO_REQUEST) {
        	AddPhotoFunctions.AddPhotoRequest(this);
        }
        else {
        if (requestCode == CAMERA_PIC_REQUEST) {
        if (resultCode == RESULT_OK) {
        	AddPhotoFunctions.CameraImageOK(data, this);
        } 
        } else {
        if (requestCode == LIBRARY_IMAGE_PICK) {
        if (resultCode == RESULT_OK) {
    		AddPhotoFunctions.LibraryImageOK(data, this);
        } 
        }
    	}
        }
    }
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myprofileactivity);
        addAppMenu();
        
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        FirstName = settings.getString("userFirstName", null);
        LastName = settings.getString("userLastName", null);
        ScreenName = settings.getString("userScreenName", null);
        Phone = settings.getString("userPhone", null);
        Email = settings.getString("userEmail", null);
        Id = settings.getString("userId",null);
        // With no stored value the default 9 is used, which the selection below maps to English.
        UILanguage = settings.getInt("userUILanguage",9);
        // Snapshot of the starting language, kept so a later spinner change can be detected.
        UserUILanguage = UILanguage;
        editfirstname=(EditText) findViewById(R.id.editfirstname);
    	editfirstname.setText(FirstName);
    	editlastname=(EditText) findViewById(R.id.editlastname);
    	editlastname.setText(LastName);
    	editscreenname=(EditText) findViewById(R.id.editscreenname);
    	editscreenname.setText(ScreenName);
    	editphone=(EditText) findViewById(R.id.editphone);
    	editphone.setText(Phone);
    	editemail=(EditText) findViewById(R.id.editemail);
    	editemail.setText(Email);

    	edituilanguage = (Spinner) findViewById(R.id.edituilanguage);
    	// The order of these names must match the position mapping in
    	// MyOnLanguageSelectedListener, for example position 1 is Deutsch and code 7.
    	array_spinner=new String[5];
    	array_spinner[0]="English";
    	array_spinner[1]="Deutsch";
    	array_spinner[2]="Français";
    	array_spinner[3]="Italiano";
    	array_spinner[4]="Español";
    	ArrayAdapter<Object> adapter = new ArrayAdapter<Object> (this, android.R.layout.simple_spinner_item, array_spinner);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	edituilanguage.setAdapter(adapter);
        // Stored code 99 is also shown as English; a code not listed here leaves the spinner's
        // default selection.
        if ((UILanguage == 9) || (UILanguage == 99)) edituilanguage.setSelection(0);
        if (UILanguage == 7) edituilanguage.setSelection(1);
        if (UILanguage == 12) edituilanguage.setSelection(2);
        if (UILanguage == 16) edituilanguage.setSelection(3);
        if (UILanguage == 10) edituilanguage.setSelection(4);
	    edituilanguage.setOnItemSelectedListener(new MyOnLanguageSelectedListener());
    	    
	    Button confirmButton = (Button) findViewById(R.id.buttonconfirm);
    	confirmButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v)    		
	    {
	    	// The fields are read only at click time, so these are the values saveProfileCompleted
	    	// later stores locally.
	    	FirstName = editfirstname.getText().toString();
	    	LastName = editlastname.getText().toString();
	    	ScreenName = editscreenname.getText().toString();
    		Phone = editphone.getText().toString();
    		Email = editemail.getText().toString();
    		HashMap<String, Object> postData = new HashMap<String, Object>();
	    	postData.put("FirstName", FirstName);
	    	postData.put("LastName", LastName);
    		postData.put("ScreenName", ScreenName);
    		postData.put("Phone", Phone);
    		postData.put("Email", Email);
    		// The language comes from the spinner listener's last choice, not from a text field.
    		postData.put("UILanguage", UILanguage);
    		// Shown before the request so that saveProfileCompleted or saveProfileFailed has a
    		// dialog to cancel.
    		dialog = ProgressDialog.show(MyProfileActivity.this, getString(R.string.Loader_Loading), 
    				getString(R.string.Loader_PleaseWait), true);
        	DataServices dataService = new DataServices();
        	dataService.saveProfile(Id, postData, "MyProfile", MyProfileActivity.this);
	    }
		});
        
        Button changePasswordButton = (Button) findViewById(R.id.buttonchangepassword);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v)    		
	    {
	    	Intent intent = new Intent(MyProfileActivity.this, MyPasswordChangeActivity.class);  
		    // Request code 0 falls through every branch of onActivityResult, so nothing happens
		    // when the password screen returns.
		    startActivityForResult(intent, 0); 	
	    }
		});
        
        // One listener serves both dialog buttons and uses the button constant to tell them apart;
        // No does nothing.
        DialogInterface.OnClickListener dialogClickListener = 
               new DialogInterface.OnClickListener() 
               {
        		   public void onClick(DialogInterface dialog, int which) 
        		   {
        			   switch (which)
        			   {
        			   case DialogInterface.BUTTON_POSITIVE:
        				   MyApplication appState = ((MyApplication)getApplicationContext());
        				   // The in-memory login flag is cleared first, then the stored identity
        				   // and login keys; userPhone and userUILanguage are left as they are.
        				   appState.setLoggedIn(false);
                       	   SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
                       	   SharedPreferences.Editor editor=settings.edit();
                       	   editor.putString("userEmail", null);
                           editor.putString("userFirstName", null);
                           editor.putString("userLastName", null);
                           editor.putString("userScreenName", null);
                           editor.putString("userId", null);
                           editor.putString("loginEmail", null);
                           editor.putString("loginPassword", null);
                           editor.commit();
                           // HomeActivity is started without finishing this activity.
                           Intent intent = new Intent(MyProfileActivity.this, HomeActivity.class);
                           startActivity(intent);
        				   break;
        			   case DialogInterface.BUTTON_NEGATIVE:
        				   break;
        			   }
        		   }
               };
        Button logoutButton = (Button) findViewById(R.id.buttonlogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v)    		
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);
	    	builder.setMessage(getString(R.string.More_Alert_Logout_Text))
	    	.setPositiveButton(getString(R.string.More_Alert_Button_Yes), dialogClickListener)
	    	.setNegativeButton(getString(R.string.More_Alert_Button_No), dialogClickListener)
	    	.setTitle(getString(R.string.More_Button_Logout))
	    	.setIcon(R.drawable.iconnew)
	    	.show();
	    }
		});
        
        hideKeyboard();        
    }
    
	/**
	 * Order values 0, 1 and 2 are what onContextItemSelected uses to tell the items apart. All
	 * three items carry the clicked view's id as their item id.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		 
	  super.onCreateContextMenu(menu, v, menuInfo);
	  menu.setHeaderTitle(R.string.Main_AddPicture_Title);
	  menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
	  menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
      menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = true;
		
		if (item.getOrder() == 0) {
			AddPhotoFunctions.CameraImageRequest(this);
		} else if (item.getOrder() == 1) {
			AddPhotoFunctions.LibraryImageRequest(this);				
		} else {
			// The Cancel item (order 2) and anything else report the selection as not handled.
			result = false;
		}
		
		return result;
		
      }
	
    /**
     * A response of exactly "401" sends the user to sign in and leaves the dialog up. Any other
     * response is parsed as a JSON object, and only the keys present are copied into preferences.
     * The locals below shadow the fields, so the activity's working values are not touched.
     */
    public void getMyProfileCompleted(String responseString) {
    	if ("401".equals(responseString)) {
            signIn();
    	} else {
    	dialog.cancel();
    	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        String Email;
        String FirstName;
        String LastName;
        String Phone;
        String Id;
        String ScreenName;
        int UILanguage;
        try {
       	    JSONObject jObject=new JSONObject(responseString);
       	    if (jObject.has("Email"))
       	    {
       		    Email=jObject.getString("Email");
       		    editor.putString("userEmail", Email);
       	    }
       	    if (jObject.has("FirstName"))
       	    {
       		    FirstName=jObject.getString("FirstName");
       		    editor.putString("userFirstName", FirstName);
       	    }
       	    if (jObject.has("LastName"))
       	    {
       		    LastName=jObject.getString("LastName");
       		    editor.putString("userLastName", LastName);
       	    }
       	    if (jObject.has("ScreenName"))
       	    {
       		    ScreenName=jObject.getString("ScreenName");
       		    editor.putString("userScreenName", ScreenName);
       	    }
       	    if (jObject.has("Phone"))
            {
       		    Phone=jObject.getString("Phone");
       		    editor.putString("userPhone", Phone);
            }
       	    if (jObject.has("Id"))
       	    {
       		    Id=jObject.getString("Id");
       		    editor.putString("userId", Id);
       	    }
       	    if (jObject.has("UILanguage"))
       	    {
       		    UILanguage=jObject.getInt("UILanguage");
       		    editor.putInt("userUILanguage", UILanguage);
       	    }	   
        	} catch (JSONException e) 
            {
                e.printStackTrace();
                // A parse error returns before commit and finish, so nothing from this response is
                // stored and the screen stays open.
                return;
            }
        // Stores the copied keys, then closes the screen.
        editor.commit();
    	finish();
    	}
    }
    
    public void getMyProfileFailed() {
    	dialog.cancel();
    }

	public void getProfileAvatarCompleted(String responseString) {
	}

	public void getProfileAvatarFailed() {
    	dialog.cancel();
	}
    
    /**
     * Runs after a successful save. When the language changed, for example from English (9) to
     * Español, UILanguage is 10 and language_code "es". The configuration locale then becomes
     * Locale("es"), and HomeActivity is opened with the tabHome and clearCodeGroups extras.
     */
    public void saveProfileCompleted(String responseString) {
    	dialog.cancel();
    	if (UILanguage != UserUILanguage)
    	{
            Resources res = getResources(); 
            Configuration conf = res.getConfiguration(); 
            conf.locale = new Locale(language_code.toLowerCase());
            res.updateConfiguration(conf, null); 
            Intent intent = new Intent(MyProfileActivity.this, HomeActivity.class);
            intent.putExtra("tabHome", true);
            intent.putExtra("clearCodeGroups", true);
            startActivity(intent);    			    		
    	}
    	// The values persisted here are those captured in the confirm click, not reread from the
    	// fields. Email is saved locally even when the language did not change, and the login follows it.
    	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
      	SharedPreferences.Editor editor=settings.edit();
           editor.putString("userEmail", Email);
           editor.putString("loginEmail", Email);
           editor.putString("userFirstName", FirstName);
           editor.putString("userLastName", LastName);
           editor.putString("userScreenName", ScreenName);
           editor.putString("userPhone", Phone);
           editor.putInt("userUILanguage", UILanguage);
           editor.commit();
    }
    
    public void saveProfileFailed() {
    	dialog.cancel();
    }
    
    /**
     * Uses the first-name field's window token, so it can only run after that field has been
     * looked up in onCreate.
     */
    public void hideKeyboard() {   
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editfirstname.getWindowToken(), 0);
    }
    
    public void signIn() {
    	Intent intent = new Intent(this, SignInActivity.class);  
    	// Opens sign-in with tab 2 and request code 0, which onActivityResult ignores.
    	intent.putExtra("tab", 2);
	    startActivityForResult(intent,0); 	
	}

	public class MyOnLanguageSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent,
		        View view, int pos, long id) {
			// Each position sets both the server code and the locale code. A position outside 0 to
			// 4 changes neither.
			if (pos == 0) { UILanguage = 9; language_code = "en"; }
			if (pos == 1) { UILanguage = 7; language_code = "de"; }
			if (pos == 2) { UILanguage = 12; language_code = "fr"; }
			if (pos == 3) { UILanguage = 16; language_code = "it"; }
			if (pos == 4) { UILanguage = 10; language_code = "es"; }
		  }

		 public void onNothingSelected(AdapterView parent) {
		  // Do nothing.
		 }
	}

}
