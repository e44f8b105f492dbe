/*
 * Drives the add-photo chain from end to end under Robolectric. A context menu picks the camera or
 * the library, and the picture goes to a search screen, or straight to the description when it
 * comes from a restaurant's details. A picked result opens the description, and confirming it
 * uploads the photo to the backend replacement. The helpers play each hop: menu and camera answer
 * the intents the screens start, search and pick fake the system search and a row tap, and upload
 * confirms and returns the follow-up dialog. Hops are checked by the request code and target class
 * of what the previous screen started, and results are fed back with receiveResult in the order
 * the activity stack returns them.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.Restaurant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a photo: camera or library, the restaurant search, the description and the upload. */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoTest {

	/**
	 * The application context; the tests also cast it to MyApplication to set countrySelection,
	 * which limits the restaurant search to one country.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The picture file on external storage that the add-photo screens share. The library test
	 * expects the picked bytes to be copied here, and the last test writes a picture here directly
	 * so the description screen uploads it without a camera step.
	 */
	private final File temp = new File(Environment.getExternalStorageDirectory(), "mytable_temp.jpg");

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so the backend replacement is up before any screen starts or any
		// store is read.
		TestBackend.start();
	}

	/**
	 * Encodes a blank ARGB_8888 bitmap of the given size as JPEG at quality 90. The bytes start
	 * with 0xFF, which the upload checks use to recognise a JPEG, and the 600 by 2048 call gives
	 * the oversized picture for the scaling test.
	 */
	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Clicks the screen's add-photo button and the context menu's item; answers what it starts. */
	private static IntentForResult menu(Activity activity, int button, int item) {
		activity.findViewById(button).performClick();
		// The title check makes sure the latest dialog is the add-picture menu and not one left
		// from an earlier step. Item 0 is the camera and item 1 the library, as the tests use
		// them.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Main_AddPicture_Title), shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(item);
		// Takes the next started-for-result intent off the shadow's queue, so a later call sees
		// the one after it.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Plays the camera: writes the picture to the file it was asked for and answers OK; answers what the screen starts next. */
	private static IntentForResult camera(Activity activity, int button) throws Exception {
		IntentForResult camera = menu(activity, button, 0);
		// The camera must be asked through ACTION_IMAGE_CAPTURE with request code 1337; the
		// library path uses 1338 and the next screen 1339.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(1337, camera.requestCode);
		// Writes a 40 by 30 JPEG to the path of the EXTRA_OUTPUT uri the screen passed, as a real
		// camera would, before answering. The result carries no data intent, so the screen must
		// read the file it named.
		Files.write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg(40, 30));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// From MainActivity this is the search screen and from RestaurantDetailsActivity the
		// description screen; the tests expect request code 1339 for both.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// Fails on the intent's target class first, so a screen that starts the wrong next screen
		// breaks here rather than after it opens.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return TestBackend.open(screen, intent);
	}

	/** The system search handing AddPhotoSearchActivity's query to its searchable activity. */
	private AddPhotoSearchResultsActivity search(String query) {
		// Builds the ACTION_SEARCH intent with the query under SearchManager.QUERY, as the system
		// would, instead of typing into the search screen.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, AddPhotoSearchResultsActivity.class).putExtra(SearchManager.QUERY, query);
		return start(AddPhotoSearchResultsActivity.class, intent);
	}

	/** Picks the first row of the results; answers what it starts. */
	private static Intent pick(AddPhotoSearchResultsActivity results) {
		ListView list = (ListView) results.findViewById(R.id.list);
		// Clicks row 0 with its child view, so the search must have returned at least one row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		IntentForResult next = shadowOf(results).getNextStartedActivityForResult();
		// The description screen is started for a result with 1339, the same code the camera and
		// library hops use for their next screen.
		assertEquals(1339, next.requestCode);
		return next.intent;
	}

	/** Types the description, uploads and answers the follow-up menu. */
	private static AlertDialog upload(AddPhotoDescriptionActivity description, String text) {
		((EditText) description.findViewById(R.id.editDescriptionText)).setText(text);
		// Confirm starts the upload. Settle lets its request reach the backend and its answer come
		// back before the follow-up dialog is looked up.
		description.findViewById(R.id.buttonConfirm).performClick();
		TestBackend.settle();
		AlertDialog followUp = ShadowAlertDialog.getLatestAlertDialog();
		// Recognises the follow-up dialog by its first item, upload another; the tests click item
		// 1 of it to cancel.
		assertEquals(description.getString(R.string.AddPhotoDescription_Actions_UploadAnother), ((MenuItem) followUp.getListView().getAdapter().getItem(0)).getTitle());
		return followUp;
	}

	private static String text(android.view.View view, int id) {
		// Reads a TextView's text by id inside any view, whether a list row or a screen's content.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void assertShowsPicture(Activity activity, int id) {
		// A non-null drawable shows the screen loaded the picture into that ImageView.
		assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
	}

	@Test
	public void cameraPictureFromMainLeadsThroughTheSearchToTheDescription() throws Exception {
		// Camera from the main screen: the picture shows as the search screen's thumbnail. The
		// search lists the one French match with its name, address, three-euro cost and cuisine,
		// and the picked row's name and address reach the description.
		MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
		IntentForResult next = camera(main, R.id.buttonAddPhoto);
		assertEquals(1339, next.requestCode);
		assertShowsPicture(start(AddPhotoSearchActivity.class, next.intent), R.id.thumb);

		((MyApplication) context).countrySelection = "FR"; // the 55 Bistros of Zürich are not in France
		AddPhotoSearchResultsActivity results = search("bistro");
		ListView list = (ListView) results.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertEquals("Bistrot Montmartre", text(list.getChildAt(0), R.id.text));
		assertEquals("Rue Lepic 15, Paris", text(list.getChildAt(0), R.id.addresstext));
		assertEquals("\u20ac\u20ac\u20ac", text(list.getChildAt(0), R.id.costtext));
		assertEquals("French", text(list.getChildAt(0), R.id.cuisinetext));
		AddPhotoDescriptionActivity description = start(AddPhotoDescriptionActivity.class, pick(results));
		assertShowsPicture(description, R.id.thumbnail);
		assertEquals("Bistrot Montmartre", text(description.findViewById(android.R.id.content), R.id.titletext));
		assertEquals("Rue Lepic 15, Paris", text(description.findViewById(android.R.id.content), R.id.addresstext));

		// A second search with no match leaves the list empty and shows the not-found toast.
		list = (ListView) search("no such place").findViewById(R.id.list);
		assertEquals(0, list.getCount());
		assertEquals(context.getString(R.string.AddPhotoSearch_Error_NotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void libraryPictureIsCopiedToTheTempFileAndLeadsToTheSearch() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
		IntentForResult library = menu(main, R.id.buttonAddPhoto, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
		assertEquals("image/*", library.intent.getType());
		assertEquals(1338, library.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] picture = jpeg(40, 30);
		// The shadow content resolver serves these bytes for the picked uri, so the screen reads
		// exactly this picture when it handles the result.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
		shadowOf(main).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The copy must match byte for byte with no re-encoding: the temp file equals the served
		// JPEG.
		assertArrayEquals(picture, Files.readAllBytes(temp.toPath()));
		// After copying, the main screen goes on to the search screen with 1339, as it does after
		// the camera.
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1339, next.requestCode);
		assertShowsPicture(start(AddPhotoSearchActivity.class, next.intent), R.id.thumb);
	}

	@Test
	public void descriptionUploadsThePhotoThenUploadAnotherReopensTheMenuAndCancelEndsTheChain() throws Exception {
		// Signed in, so the upload carries the uploader; the last test checks the signed-out case.
		TestBackend.signIn(context);
		MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
		IntentForResult search = camera(main, R.id.buttonAddPhoto);
		((MyApplication) context).countrySelection = "CH";
		AddPhotoSearchResultsActivity results = search("bella vista");
		Intent picked = pick(results);
		AddPhotoDescriptionActivity description = start(AddPhotoDescriptionActivity.class, picked);
		AlertDialog followUp = upload(description, "Our table");
		// The upload is the first entry of UserPhotos on the store's restaurant read with get(1).
		// Its Data is the key the image bytes are stored under in documents.
		JSONObject photo = TestBackend.store().restaurants.get(1).getJSONArray("UserPhotos").getJSONObject(0);
		assertEquals("Our table", photo.getString("Text"));
		assertEquals("Anna", photo.getJSONObject("UploadedBy").getString("FirstName"));
		assertEquals(0xFF, TestBackend.store().documents.get(photo.getString("Data"))[0] & 0xFF); // a JPEG

		shadowOf(followUp).clickOnItem(0); // upload another
		// Upload another ends the description with RESULT_OK, and the results screen finishes when
		// it receives that OK.
		assertEquals(Activity.RESULT_OK, shadowOf(description).getResultCode());
		assertTrue(description.isFinishing());
		shadowOf(results).receiveResult(picked, Activity.RESULT_OK, null);
		assertTrue(results.isFinishing());
		// the search screen closed when the search did; its result reaches MainActivity once the chain above is gone
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		// A CANCELED search after upload another reopens the add-picture menu on the main screen.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.Main_AddPicture_Title), shadowOf(menu).getTitle().toString());

		shadowOf(menu).clickOnItem(0); // a second picture, then cancel
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// No picture is written this time. The camera answers OK and the screen goes on to the
		// search, whose intent is kept so its CANCELED can be fed back below.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		search = shadowOf(main).getNextStartedActivityForResult();
		// The same picked intent opens a description again, skipping the search, and the upload is
		// sent with an empty text.
		description = start(AddPhotoDescriptionActivity.class, picked);
		followUp = upload(description, "");
		shadowOf(followUp).clickOnItem(1); // cancel
		// Cancel finishes the description as well.
		assertTrue(description.isFinishing());
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		// assertSame proves no dialog was shown after the follow-up, so the CANCELED search after
		// cancel ended the chain instead of reopening the menu.
		assertSame(followUp, ShadowAlertDialog.getLatestAlertDialog());

		// The details screen of restaurant 1 passes its Restaurant to the screen a thumbnail tap
		// starts. Both uploads are there, including the empty-text one, and the first one stays at
		// index 0.
		RestaurantDetailsActivity details = start(RestaurantDetailsActivity.class, new Intent(context, RestaurantDetailsActivity.class).putExtra("restaurantId", "1"));
		details.findViewById(R.id.thumbnailHolderLayout).performClick();
		Restaurant restaurant = (Restaurant) shadowOf(details).getNextStartedActivity().getSerializableExtra("restaurant");
		assertEquals(2, restaurant.UserPhotos.length);
		assertEquals(photo.getString("Data"), restaurant.UserPhotos[0]);
	}

	@Test
	public void fromRestaurantDetailsThePictureGoesStraightToTheDescription() throws Exception {
		// From a restaurant's details the camera hop skips the search. Its next screen, still with
		// 1339, is the description, already titled with that restaurant.
		RestaurantDetailsActivity details = start(RestaurantDetailsActivity.class, new Intent(context, RestaurantDetailsActivity.class).putExtra("restaurantId", "1"));
		IntentForResult next = camera(details, R.id.addPhotoButton);
		assertEquals(1339, next.requestCode);
		AddPhotoDescriptionActivity description = start(AddPhotoDescriptionActivity.class, next.intent);
		assertShowsPicture(description, R.id.thumbnail);
		assertEquals("Ristorante Bella Vista", text(description.findViewById(android.R.id.content), R.id.titletext));
	}

	@Test
	public void withoutSignInTheUploadHasNoUploaderAndALargePictureIsScaledTo1024() throws Exception {
		// A 600 by 2048 picture written straight into the temp file. The longer side, 2048, is
		// scaled to 1024, a factor of one half, so the width 600 becomes 300, as asserted below.
		Files.write(temp.toPath(), jpeg(600, 2048));
		((MyApplication) context).countrySelection = "CH";
		// Search, pick and upload without a camera hop and without signing in.
		upload(start(AddPhotoDescriptionActivity.class, pick(search("bella"))), "Terrace");
		JSONObject photo = TestBackend.store().restaurants.get(1).getJSONArray("UserPhotos").getJSONObject(0);
		// Without sign-in the photo is stored with no UploadedBy object.
		assertFalse(photo.has("UploadedBy"));
		Bitmap sent = BitmapFactory.decodeStream(new ByteArrayInputStream(TestBackend.store().documents.get(photo.getString("Data"))));
		assertEquals(300, sent.getWidth());
		assertEquals(1024, sent.getHeight());
	}
}
