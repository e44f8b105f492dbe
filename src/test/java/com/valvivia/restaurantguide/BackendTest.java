/*
 * Checks the backend replacement through the app's own client classes: RestClient requests built
 * as DataServices builds them, and CodeGroup loads that go through DataServices. The call helper
 * puts together the url, Content-Type, login and parameters, so each test can hit one endpoint and
 * then read either the answer or the backend's store. Besides the ordinary paths it covers the
 * login challenge, a delete, and a multipart photo upload that is then served back by url. It also
 * covers two transport failures that must surface as IOException.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;

import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.RequestMethod;
import com.valvivia.restaurantguide.Logic.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend replacement (stubs/backend) as DataServices and RestClient reach it. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * The login the backend accepts for the profile with Id 1; a wrong password, or none, is
	 * answered with 401.
	 */
	private static final String EMAIL = "anna@example.com", PASSWORD = "secret1";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	/** A request as DataServices sends it: urlBase + path, its Content-Type, the stored login. */
	private String call(RequestMethod method, String path, String email, String password, HashMap<String, Object> params) throws Exception {
		RestClient client = new RestClient(context.getString(R.string.urlBase) + path, email, password);
		// Content-Type follows the parameters: multipart/mixed only when an image is among them,
		// and application/json otherwise, including when there are no parameters.
		client.AddHeader("Content-Type", params != null && params.containsKey("image") ? "multipart/mixed" : "application/json");
		// A null params map sends no parameters.
		if (params != null) for (String key : params.keySet()) client.AddParam(key, params.get(key));
		client.Execute(method);
		// Returns the response body as text. An HTTP refusal comes back here as its status text,
		// as the 401 checks show, while transport failures throw from Execute.
		return client.getResponse();
	}

	@Test
	public void codeGroupLoadsThroughDataServicesFromTheUrlInTheApk() {
		// as AddPhotoSearchResultsActivity loads it: DataServices asks urlBase + "codes/CUISINE_REGION"
		CodeGroup codeGroup = new CodeGroup(context);
		// The load finishes asynchronously, so the maps are read only after settle. The parent
		// group maps each region key to its parent's key.
		codeGroup.loadCodeGroup("CUISINE_REGION", "AddPhotoSearchResults");
		TestBackend.settle();
		assertEquals("Tuscan", codeGroup.getCodeGroup("CUISINE_REGION").get("TUSCAN"));
		assertEquals("ITALIAN", codeGroup.getCodeGroup("CUISINE_REGION_PARENT").get("TUSCAN"));
	}

	@Test
	public void signedInRequestPassesTheChallengeOnlyWithTheRightLogin() throws Exception {
		assertEquals("1", new JSONObject(call(RequestMethod.GET, "profiles/me", EMAIL, PASSWORD, null)).getString("Id"));
		// A wrong password or a missing login is answered, not thrown: the response is the text
		// 401.
		assertEquals("401", call(RequestMethod.GET, "profiles/me", EMAIL, "wrong", null));
		assertEquals("401", call(RequestMethod.GET, "profiles/me", null, null, null));
	}

	@Test
	public void aRefusedConnectionOrACutBodyIsThrownNotAnswered() throws Exception {
		// Port 0 lets the system pick a free port; the loopback socket with a backlog of 1 serves
		// the single cut reply.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
		// the reply's body ends before its Content-Length
		new Thread(() -> {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				// Reads the request byte by byte, keeping the last four bytes in an int, until
				// they are CR LF CR LF (the blank line that ends the headers) or the stream ends.
				for (int last = 0, b; (b = in.read()) >= 0 && (last = last << 8 | b) != 0x0d0a0d0a; ) { }
				// Announces 100 bytes but sends only a few; closing the socket at the end of the
				// try cuts the body short.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[\"cut".getBytes());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}).start();
		// The client must throw IOException for the short body rather than return the partial
		// text.
		assertThrows(IOException.class, () -> new RestClient(url, null, null).Execute(RequestMethod.GET));
		server.close();
		// nobody listens any more
		assertThrows(IOException.class, () -> new RestClient(url, null, null).Execute(RequestMethod.GET));
	}

	@Test
	public void deleteReachesTheServer() throws Exception {
		call(RequestMethod.DELETE, "profiles/1/favorites/6", EMAIL, PASSWORD, null);
		// After the DELETE only favourite 1 is left for user 1, which shows the request reached
		// the store.
		assertEquals(Set.of(1), TestBackend.store().favorites.get("1"));
	}

	@Test
	public void uploadedPhotoIsStoredListedAndServed() throws Exception {
		// the parts AddPhotoDescriptionActivity hands DataServices.addUserPhoto
		HashMap<String, Object> json = new HashMap<>(), params = new HashMap<>();
		json.put("DocumentType", "USER_PHOTO");
		json.put("Text", "Our table");
		params.put("jsondata", json);
		params.put("image", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		// Posted without a login; the image parameter makes call send multipart/mixed.
		call(RequestMethod.POST, "restaurants/1/documents", null, null, params);

		JSONObject photo = new JSONObject(call(RequestMethod.GET, "restaurants/1", null, null, null)).getJSONArray("UserPhotos").getJSONObject(0);
		assertEquals("Our table", photo.getString("Text"));
		byte[] stored = TestBackend.store().documents.get(photo.getString("Data"));
		assertEquals(0xFF, stored[0] & 0xFF); // a JPEG
		// The bytes served from urlDocument plus the Data key equal those held in the store.
		assertArrayEquals(stored, new URL(context.getString(R.string.urlDocument) + photo.getString("Data")).openStream().readAllBytes());
	}
}
