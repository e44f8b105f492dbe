/*
 * Checks the profile screen, and the password change screen it opens, for seeded user 1, whom
 * setUp signs in. Edits are typed with SignInTest.type and confirmed with the screen's buttons.
 * After TestBackend.settle() the results are compared with the user's JSON record in the store and
 * with the shared preferences read through SignInTest.prefs. Several tests save a second time
 * after a change, because the next request signs in with the stored login. A second save that
 * reaches the server therefore shows that the stored e-mail or password followed the change.
 */
package com.valvivia.restaurantguide;

import static com.valvivia.restaurantguide.SignInTest.prefs;
import static com.valvivia.restaurantguide.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MyProfileActivity and the password change it opens, for the signed-in seeded user. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	/**
	 * Built anew for each test after the sign-in, so it shows the signed-in user's profile.
	 */
	private MyProfileActivity profile;
	/**
	 * The same JSONObject that the store updates, so reading it after a save shows the values the
	 * server kept without fetching it again.
	 */
	private JSONObject anna;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		// The sign-in must come before the activity is built, because the screen fills its fields
		// from the signed-in user when it is set up.
		TestBackend.signIn(RuntimeEnvironment.getApplication());
		anna = TestBackend.store().user("1");
		profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
	}

	/**
	 * Reads an EditText on the profile screen as a plain string.
	 */
	private String field(int id) {
		return ((EditText) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsTheStoredProfileAndSavesChanges() throws Exception {
		assertEquals("Anna Muster anna +41 79 123 45 67 anna@example.com", field(R.id.editfirstname) + " " + field(R.id.editlastname) + " "
				+ field(R.id.editscreenname) + " " + field(R.id.editphone) + " " + field(R.id.editemail));
		// The language spinner starts on the language stored for the user.
		assertEquals("English", ((Spinner) profile.findViewById(R.id.edituilanguage)).getSelectedItem());

		type(profile, R.id.editfirstname, "Annina");
		type(profile, R.id.editphone, "+41 79 000 00 00");
		type(profile, R.id.editemail, "annina@example.com");
		// Confirm sends every field at once. settle lets the save complete before the record is
		// read.
		profile.findViewById(R.id.buttonconfirm).performClick();
		TestBackend.settle();
		assertEquals("Annina +41 79 000 00 00 annina@example.com", anna.getString("FirstName") + " " + anna.getString("Phone") + " " + anna.getString("Email"));
		// The saved values are also written to the userFirstName and userPhone preferences.
		assertEquals("Annina +41 79 000 00 00", prefs(profile).getString("userFirstName", null) + " " + prefs(profile).getString("userPhone", null));
		// A save that keeps the language starts no activity; the next test shows that a language
		// change does start one.
		assertNull(shadowOf(profile).getNextStartedActivity());

		// the stored login follows the new e-mail: the next save still signs in and reaches the server
		type(profile, R.id.editlastname, "Neu");
		profile.findViewById(R.id.buttonconfirm).performClick();
		TestBackend.settle();
		// Only a server-side change to the last name shows that the second save signed in with the
		// new e-mail.
		assertEquals("Neu", anna.getString("LastName"));
	}

	@Test
	public void anotherLanguageIsSavedAndRestartsHomeWithCodeGroupsCleared() throws Exception {
		((Spinner) profile.findViewById(R.id.edituilanguage)).setSelection(1);
		// Lets the new spinner selection take effect before confirm reads it.
		TestBackend.settle();
		profile.findViewById(R.id.buttonconfirm).performClick();
		TestBackend.settle();
		// Spinner position 1 is saved as the value 7, both in the user record and in the
		// userUILanguage preference, and the resources switch to the locale language "de".
		assertEquals(7, anna.getInt("UILanguage"));
		assertEquals(7, prefs(profile).getInt("userUILanguage", 0));
		assertEquals("de", profile.getResources().getConfiguration().locale.getLanguage());
		Intent home = shadowOf(profile).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("clearCodeGroups", false));
	}

	@Test
	public void logoutAfterTheConfirmClearsTheStoredLogin() {
		// Logout asks for confirmation first; the negative button must leave the stored login in
		// place.
		profile.findViewById(R.id.buttonlogout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestBackend.settle();
		assertEquals("anna@example.com", prefs(profile).getString("loginEmail", null));

		profile.findViewById(R.id.buttonlogout).performClick();
		// The positive button removes loginEmail, loginPassword and userId, marks the app state
		// logged out, and starts HomeActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.settle();
		assertNull(prefs(profile).getString("loginEmail", null));
		assertNull(prefs(profile).getString("loginPassword", null));
		assertNull(prefs(profile).getString("userId", null));
		assertFalse(profile.appState.getLoggedIn());
		assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the password screen through the profile's button, building it from the exact intent
	 * the profile started. It fills both fields, confirms, and settles so the server's answer has
	 * arrived. Each caller then checks whether the screen finished or which toast it showed.
	 */
	private MyPasswordChangeActivity changePassword(String oldPassword, String newPassword) {
		profile.findViewById(R.id.buttonchangepassword).performClick();
		MyPasswordChangeActivity change = Robolectric.buildActivity(MyPasswordChangeActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		type(change, R.id.editoldpassword, oldPassword);
		type(change, R.id.editnewpassword, newPassword);
		change.findViewById(R.id.buttonconfirm).performClick();
		TestBackend.settle();
		return change;
	}

	@Test
	public void passwordChangeChangesItOnTheServerAndInTheStoredLogin() throws Exception {
		// The seeded password is secret1. With the right old password, the new one is stored on
		// the server and in the loginPassword preference, and the screen closes.
		MyPasswordChangeActivity change = changePassword("secret1", "newsecret");
		assertTrue(change.isFinishing());
		assertEquals("newsecret", anna.getString("Password"));
		assertEquals("newsecret", prefs(change).getString("loginPassword", null));

		// the next request signs in with the new password: saving the profile reaches the server
		type(profile, R.id.editlastname, "Neu");
		profile.findViewById(R.id.buttonconfirm).performClick();
		TestBackend.settle();
		assertEquals("Neu", anna.getString("LastName"));
	}

	@Test
	public void passwordChangeCatchesAWrongOldPasswordAndBadInput() throws Exception {
		// A wrong old password is refused: the NoAccess toast appears and the screen stays open.
		MyPasswordChangeActivity change = changePassword("wrong1", "newsecret");
		assertEquals(change.getString(R.string.MyPasswordChange_Error_NoAccess), ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());
		// Each case holds the old password, the new password, and the name of the string resource
		// expected as the toast. The cases are an empty field, a new password that is too short,
		// and a new password equal to the old one. Each toast is compared right after its click,
		// with no settle in between.
		String[][] cases = { { "", "newsecret", "MyPasswordChange_Error_FillRequired" }, { "secret1", "abc", "Register_Alert_Password5Error_Text" },
				{ "secret1", "secret1", "MyPasswordChange_Error_NotDifferent" } };
		for (String[] c : cases) {
			type(change, R.id.editoldpassword, c[0]);
			type(change, R.id.editnewpassword, c[1]);
			change.findViewById(R.id.buttonconfirm).performClick();
			// The resource is looked up by name so that the table can hold names; the name also
			// serves as the assertion message.
			assertEquals(c[2], change.getString(change.getResources().getIdentifier(c[2], "string", change.getPackageName())), ShadowToast.getTextOfLatestToast());
		}
		// After settling, the record and the preference still hold the seeded password, so none of
		// the refused attempts changed it.
		TestBackend.settle();
		assertEquals("secret1", anna.getString("Password"));
		assertEquals("secret1", prefs(change).getString("loginPassword", null));
	}
}
