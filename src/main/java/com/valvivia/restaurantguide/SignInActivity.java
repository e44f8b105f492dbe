/*
 * Signs a user in: the button stores the typed email and password in preferences, shows a progress
 * dialog and asks DataServices for the profile, and getMyProfileCompleted or getMyProfileFailed
 * closes that dialog. A completed call either clears the stored user data on "401" or saves the
 * profile fields, sets the app locale and returns RESULT_OK. The activity also hosts the add-photo
 * context menu and forwards its results to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends MyActivity
{
	/**
	 * These must equal the request codes in AddPhotoFunctions, whose methods start the activities
	 * whose results arrive here.
	 */
	private final static int CAMERA_PIC_REQUEST = 1337;
	private final static int LIBRARY_IMAGE_PICK = 1338;
	private final static int ADD_PHOTO_REQUEST = 1339;

	private EditText editemail;
	private EditText editpassword;

	private String email;
	private String password;

	private ProgressDialog dialog;

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the add-photo step reopens the source menu when the "addPhoto" preference
		// is 1; the register and lost-password screens use code 0, which matches no branch.
		if (requestCode == ADD_PHOTO_REQUEST) {
			AddPhotoFunctions.AddPhotoRequest(this);
		}
		else if (requestCode == CAMERA_PIC_REQUEST) {
			if (resultCode == RESULT_OK)  {
				AddPhotoFunctions.CameraImageOK(data, this);
			} 
		}
		else if (requestCode == LIBRARY_IMAGE_PICK) {
			if (resultCode == RESULT_OK) {
				AddPhotoFunctions.LibraryImageOK(data, this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signinactivity);

		addAppMenu();
		
		editemail = (EditText)findViewById(R.id.editemail);
		editpassword = (EditText)findViewById(R.id.editpassword);

		Button buttonSignIn = (Button)findViewById(R.id.buttonSignIn);
		buttonSignIn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				email = editemail.getText().toString();
				password = editpassword.getText().toString();

				hideKeyboard();

				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit(); 
				// Stored before getMyProfile is called; a "401" reply later sets both entries back
				// to null.
				editor.putString("loginEmail", email);
				editor.putString("loginPassword", password);
				editor.commit();

				// The indeterminate dialog stays up until getMyProfileCompleted or
				// getMyProfileFailed cancels it.
				dialog = ProgressDialog.show(
							SignInActivity.this, 
							getString(R.string.Loader_Loading), 
							getString(R.string.Loader_PleaseWait), 
							true);

				DataServices dataService = new DataServices();
				dataService.getMyProfile("SignIn", SignInActivity.this);
			}

		});
		
		Button buttonRegister = (Button)findViewById(R.id.buttonRegister);
		buttonRegister.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				hideKeyboard();

				Intent intent = new Intent(SignInActivity.this, RegisterActivity.class);
				startActivityForResult(intent, 0); 
			}

		});
		
		Button buttonLostPassword = (Button)findViewById(R.id.buttonLostPassword);
		buttonLostPassword.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				hideKeyboard();

				Intent intent = new Intent(SignInActivity.this, LostPasswordActivity.class);
				startActivityForResult(intent, 0); 
			}

		});
		
		hideKeyboard();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	    menu.setHeaderTitle(R.string.Main_AddPicture_Title);
	    // All three items share the view's id, so onContextItemSelected tells them apart by order:
	    // 0 takes a picture, 1 picks from the library, and 2 (Cancel) returns false.
	    menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
	    menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
	    menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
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

	public void getMyProfileCompleted(String responseString)
	{
		dialog.cancel();

		// A response of exactly "401" is treated as a failed sign-in: logged-in state is cleared,
		// every stored user field and both login entries are set to null, and a failure toast is
		// shown.
		if ("401".equals(responseString)) {
			MyApplication appState = ((MyApplication)getApplicationContext());
			appState.setLoggedIn(false);      

			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit(); 

			editor.putString("userEmail", null);
			editor.putString("userFirstName", null);
			editor.putString("userLastName", null);
			editor.putString("userScreenName", null);
			editor.putString("userPhone", null);
			editor.putString("userId", null);
			editor.putString("loginEmail", null);
			editor.putString("loginPassword", null);
			editor.commit();

			toast.setText(getString(R.string.SignIn_Alert_SignInFailed));
			toast.show();
		}
		else {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit(); 

			try {	
				// Any other response is parsed as a JSON object and only keys present overwrite
				// stored values; if parsing fails, the editor is still committed and the user is
				// still marked logged in.
				JSONObject jObject = new JSONObject(responseString);

				if (jObject.has("Email")) {
					editor.putString("userEmail", jObject.getString("Email"));
				}

				if (jObject.has("FirstName")) {
					editor.putString("userFirstName", jObject.getString("FirstName"));
				}

				if (jObject.has("LastName")) {
					editor.putString("userLastName", jObject.getString("LastName"));
				}

				if (jObject.has("Phone")) {
					editor.putString("userPhone", jObject.getString("Phone"));
				}

				if (jObject.has("ScreenName")) {
					editor.putString("userScreenName", jObject.getString("ScreenName"));
				}

				if (jObject.has("Phone")) {
					editor.putString("userPhone", jObject.getString("Phone"));
				}

				if (jObject.has("Id")) {
					editor.putString("userId", jObject.getString("Id"));
				}

				if (jObject.has("UILanguage")) {
					int UILanguage = jObject.getInt("UILanguage");
					editor.putInt("userUILanguage", UILanguage);
					 
					// lets update language
					String language_code = "en";  
					// Language codes map as written (7 de, 12 fr, 16 it, 10 es); any other value,
					// such as 3, keeps "en". The chosen locale is then applied to this app's
					// resources.
					if (UILanguage == 7) {
						language_code = "de";
					}
					if (UILanguage == 12) {
						language_code = "fr";
					}
					if (UILanguage == 16) {
						language_code = "it";
					}
					if (UILanguage == 10) {
						language_code = "es";
					}
					 
					Resources res = getResources(); 
					Configuration conf = res.getConfiguration(); 
					conf.locale =  new Locale(language_code.toLowerCase());
					res.updateConfiguration(conf, null); 					
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			editor.commit();

			MyApplication appState = ((MyApplication)getApplicationContext());
			appState.setLoggedIn(true);      

			// RESULT_OK tells the starting activity that the sign-in succeeded before this one
			// closes.
			setResult(RESULT_OK);
			finish();
		}
	}

	public void getMyProfileFailed()
	{
		dialog.cancel();
	}

	public void hideKeyboard()
	{
		// Uses the email field's window token, so it works only after onCreate has assigned
		// editemail.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(editemail.getWindowToken(), 0);  
	}
}
