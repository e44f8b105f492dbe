/*
 * Tests SignInActivity and the register and lost-password screens it opens, against the backend
 * that TestBackend reseeds before each test. Each test gets a fresh sign-in screen. Helpers type
 * into fields, click buttons and settle, so requests have finished before the assertions read the
 * "Preferences" shared preferences, the latest toast, the finishing state or the backend store.
 * open checks that a button starts the expected screen, then builds that screen from the intent it
 * sent.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SignInActivity and the two screens it opens, RegisterActivity and LostPasswordActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Rebuilt in setUp after the backend starts, so each test begins on a new screen.
	 */
	private SignInActivity signIn;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static SharedPreferences prefs(Activity a) {
		// The same file and mode TestBackend.signIn writes the login to.
		return a.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
	}

	private void signInWith(String password) {
		// The seeded user; secret1 is the password that succeeds, as the first test shows.
		type(signIn, R.id.editemail, "anna@example.com");
		type(signIn, R.id.editpassword, password);
		signIn.findViewById(R.id.buttonSignIn).performClick();
		// Lets the sign-in request finish and its result run on the main looper before anything is
		// asserted.
		TestBackend.settle();
	}

	/** The screen a button of the sign-in screen opens, started with the intent it sent. */
	private <T extends Activity> T open(int button, Class<T> screen) {
		// The started intent is read from the shadow and its class checked, so a button opening
		// the wrong screen fails here.
		signIn.findViewById(button).performClick();
		Intent intent = shadowOf(signIn).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building the screen from the very intent sent passes on whatever extras the sign-in
		// screen added.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void signInStoresTheProfileAndReturnsOk() {
		signInWith("secret1");
		assertTrue(signIn.isFinishing());
		// A successful sign-in finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		SharedPreferences p = prefs(signIn);
		assertEquals("1", p.getString("userId", null));
		// Joins the stored profile fields into one string; the UI language is stored as an int,
		// here 9.
		assertEquals("Anna Muster anna +41 79 123 45 67 9", p.getString("userFirstName", null) + " " + p.getString("userLastName", null) + " "
				+ p.getString("userScreenName", null) + " " + p.getString("userPhone", null) + " " + p.getInt("userUILanguage", 0));
		assertEquals("secret1", p.getString("loginPassword", null));
		// the stored login is kept out of backups
		assertEquals(0, signIn.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
		// The application's logged-in flag must be set as well as the stored profile.
		assertTrue(signIn.appState.getLoggedIn());
	}

	@Test
	public void wrongPasswordShowsTheFailureAndClearsTheLogin() {
		signInWith("wrong");
		// A failed sign-in keeps the screen open.
		assertFalse(signIn.isFinishing());
		assertEquals(signIn.getString(R.string.SignIn_Alert_SignInFailed), ShadowToast.getTextOfLatestToast());
		// Both the stored email and the stored password are removed.
		assertNull(prefs(signIn).getString("loginEmail", null));
		assertNull(prefs(signIn).getString("loginPassword", null));
	}

	@Test
	public void registerCreatesTheProfileAndStoresTheLogin() throws Exception {
		RegisterActivity register = open(R.id.buttonRegister, RegisterActivity.class);
		type(register, R.id.editfirstname, "Ben");
		type(register, R.id.editlastname, "Beispiel");
		type(register, R.id.editscreenname, "ben");
		type(register, R.id.editemail, "ben@example.com");
		type(register, R.id.editpassword, "benpass");
		register.findViewById(R.id.buttonconfirm).performClick();
		// Lets the register request finish before the store and the preferences are read.
		TestBackend.settle();

		JSONObject user = TestBackend.store().user("ben@example.com");
		assertEquals("Ben Beispiel ben benpass", user.getString("FirstName") + " " + user.getString("LastName") + " " + user.getString("ScreenName") + " " + user.getString("Password"));
		// The stored userId must equal the Id the backend gave the new user.
		assertEquals(user.getString("Id"), prefs(register).getString("userId", null));
		assertEquals("ben@example.com", prefs(register).getString("loginEmail", null));
		assertEquals("benpass", prefs(register).getString("loginPassword", null));
		assertTrue(register.isFinishing());
	}

	@Test
	public void registerChecksEmptyFieldsAndShortPasswordsBeforeAsking() throws Exception {
		RegisterActivity register = open(R.id.buttonRegister, RegisterActivity.class);
		type(register, R.id.editfirstname, "Ben");
		type(register, R.id.editlastname, "Beispiel");
		type(register, R.id.editemail, "ben@example.com");
		type(register, R.id.editpassword, "benpass");
		// With the screen name empty, the click only shows the not-filled toast.
		register.findViewById(R.id.buttonconfirm).performClick();
		assertEquals(register.getString(R.string.Register_Alert_NotFilledError_Text), ShadowToast.getTextOfLatestToast());

		type(register, R.id.editscreenname, "ben");
		// "four" has four characters and is turned down with the Password5Error message.
		type(register, R.id.editpassword, "four");
		register.findViewById(R.id.buttonconfirm).performClick();
		assertEquals(register.getString(R.string.Register_Alert_Password5Error_Text), ShadowToast.getTextOfLatestToast());
		TestBackend.settle();
		// After settling, no user exists, so neither click reached the backend.
		assertNull(TestBackend.store().user("ben@example.com"));
		assertFalse(register.isFinishing());
	}

	@Test
	public void lostPasswordAsksTheServerForAKnownEmailAndCatchesAnInvalidOne() {
		LostPasswordActivity lost = open(R.id.buttonLostPassword, LostPasswordActivity.class);
		type(lost, R.id.editemail, "anna@");
		// "anna@" has no domain and is turned down on the screen with the invalid-email toast.
		lost.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(lost.getString(R.string.ReservationMake_Error_Email_Invalid), ShadowToast.getTextOfLatestToast());

		type(lost, R.id.editemail, "anna@example.com");
		lost.findViewById(R.id.buttonConfirm).performClick();
		TestBackend.settle();
		// The backend recorded exactly one reset request, for the valid email.
		assertEquals("[anna@example.com]", TestBackend.store().passwordResets.toString());
		assertEquals(lost.getString(R.string.LostPassword_Alert_Success), ShadowToast.getTextOfLatestToast());
	}
}
