/*
 * A registration form that checks the entered profile and sends it through DataServices. On
 * success it saves login and profile data to the "Preferences" shared preferences and closes. The
 * confirm button copies the field texts into member strings when it is pressed, and
 * registerProfileCompleted later stores those same strings. Photo-picking results and context-menu
 * choices are passed on to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyActivity {

	/**
	 * onActivityResult compares the request code with these values to choose which
	 * AddPhotoFunctions handler gets the result.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	private EditText editfirstname;
	private EditText editlastname;
	private EditText editscreenname;
	private EditText editemail;
	private EditText editpassword;

	/**
	 * A snapshot of the form taken on confirm, reused by registerProfileCompleted when it writes
	 * preferences.
	 */
	private String FirstName;
	private String LastName;
	private String ScreenName;
	private String Email;
	private String Password;
	
	private ProgressDialog dialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add-photo request is issued again whatever its result code. Camera and library
		// results are handled only on RESULT_OK, so a cancelled pick is ignored.
		if (requestCode == ADD_PHOTO_REQUEST) {
			AddPhotoFunctions.AddPhotoRequest(this);
			
		} else if (requestCode == CAMERA_PIC_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				AddPhotoFunctions.CameraImageOK(data, this);
			}

		} else if (requestCode == LIBRARY_IMAGE_PICK) {
			if (resultCode == Activity.RESULT_OK) {
				AddPhotoFunctions.LibraryImageOK(data, this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registeractivity);
		addAppMenu();

		editfirstname = (EditText) findViewById(R.id.editfirstname);
		editlastname = (EditText) findViewById(R.id.editlastname);
		editscreenname = (EditText) findViewById(R.id.editscreenname);
		editemail = (EditText) findViewById(R.id.editemail);
		editpassword = (EditText) findViewById(R.id.editpassword);

		Button confirmButton = (Button) findViewById(R.id.buttonconfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before a toast or the progress dialog appears. The email
				// field's window token serves for the whole form.
				imm.hideSoftInputFromWindow(editemail.getWindowToken(), 0);

				FirstName = editfirstname.getText().toString();
				LastName = editlastname.getText().toString();
				ScreenName = editscreenname.getText().toString();
				Email = editemail.getText().toString();
				Password = editpassword.getText().toString();

				// The checks run in order, so an empty password gets the not-filled message and
				// only a filled one is length-checked. For example, "abcd" (4) fails, "abcde" (5)
				// passes and anything over 50 fails.
				if (FirstName.length() == 0 || LastName.length() == 0 || ScreenName.length() == 0 || Email.length() == 0 || Password.length() == 0) {
					toast.setText(getString(R.string.Register_Alert_NotFilledError_Text));
					toast.show();
				} else if (Password.length() < 5 || Password.length() > 50) {
					toast.setText(getString(R.string.Register_Alert_Password5Error_Text));
					toast.show();
				} else {
					// UILanguage is sent as the fixed value 9. The same value is stored later as
					// userUILanguage.
					HashMap<String, Object> postData = new HashMap<String, Object>();

					postData.put("FirstName", FirstName);
					postData.put("LastName", LastName);
					postData.put("ScreenName", ScreenName);
					postData.put("Email", Email);
					postData.put("Password", Password);
					postData.put("UILanguage", 9);

					// Shown only after the checks pass. Both callbacks cancel it.
					dialog = ProgressDialog.show(RegisterActivity.this, getString(R.string.Loader_Loading), getString(R.string.Loader_PleaseWait), true);

					DataServices dataService = new DataServices();
					dataService.registerProfile(postData, RegisterActivity.this);
				}
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items are told apart only by their order values 0 to 2, which onContextItemSelected
		// checks; order 2 returns false.
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
		menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
		menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean r = true;

		if (item.getOrder() == 0) {
			AddPhotoFunctions.CameraImageRequest(this);

		} else if (item.getOrder() == 1) {
			AddPhotoFunctions.LibraryImageRequest(this);

		} else {
			r = false;
		}

		return r;
	}

	/**
	 * A null response only shows the error toast. Otherwise the edits are staged before parsing,
	 * but commit runs only when the JSON has "Id". A response without Id, or one that fails to
	 * parse, writes nothing and keeps the form open.
	 */
	public void registerProfileCompleted(String responseString) {
		dialog.cancel();
		if (responseString == null) {
			toast.setText(getString(R.string.Register_Alert_RegisterError));
			toast.show();
		} else {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("loginEmail", Email);
			editor.putString("loginPassword", Password);

			editor.putString("userFirstName", FirstName);
			editor.putString("userLastName", LastName);
			editor.putString("userScreenName", ScreenName);
			editor.putString("userEmail", Email);
			editor.putInt("userUILanguage", 9);

			try {
				JSONObject jObject = new JSONObject(responseString);
				if (jObject.has("Id")) {
					editor.putString("userId", jObject.getString("Id"));
					editor.commit();
					finish();
				}
				else {
					toast.setText(getString(R.string.Register_Alert_RegisterError));
					toast.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toast.setText(getString(R.string.Register_Alert_RegisterError));
				toast.show();
			}

		}
	}

	/**
	 * Only dismisses the dialog, with no message, and leaves the form filled for another try.
	 */
	public void registerProfileFailed() {
		dialog.cancel();
	}

}
