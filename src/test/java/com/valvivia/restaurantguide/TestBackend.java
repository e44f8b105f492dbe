package com.valvivia.restaurantguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valvivia.restaurantguide.Logic.RequestMethod;
import com.valvivia.restaurantguide.Logic.RestClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Server;
import backend.Store;

/**
 * Test support shared by every test: runs the backend replacement (stubs/backend) in-process on
 * -Dbackend.port, lets DataServices' requests finish, and signs in the seeded user as the app does.
 */
public final class TestBackend {

	private static final AtomicInteger pending = new AtomicInteger();
	/** One background thread, in order, as AsyncTask's default serial executor runs them. */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AsyncTask");
		t.setDaemon(true);
		return t;
	});

	/** Starts the server once per JVM and reseeds its store; call it in @Before. */
	public static void start() throws Exception {
		waitForRequests(System.currentTimeMillis() + 10000);
		Server.start(Integer.getInteger("backend.port", 8089));
		// Robolectric resets the override after each test; AsyncTasks then run on the counted worker
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			pending.incrementAndGet();
			worker.execute(() -> {
				try {
					task.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
	}

	/** The server's store, to look at what it holds. */
	public static Store store() {
		return Server.store();
	}

	/** Lets every pending request finish and runs what it posted to the main looper, until all is quiet (30 s at most). */
	public static void settle() {
		long deadline = System.currentTimeMillis() + 30000;
		do {
			waitForRequests(deadline);
			shadowOf(Looper.getMainLooper()).idle();
		} while (pending.get() > 0);
	}

	private static void waitForRequests(long deadline) {
		while (pending.get() > 0) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("requests to the backend still running");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the screen with the intent its caller gives it and lets its first requests finish. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Signs in the seeded user (anna@example.com) as SignInActivity does: stores the login, checks it
	 * with GET profiles/me and stores the profile it answers.
	 */
	public static void signIn(Context context) throws Exception {
		JSONObject user = store().user("1");
		SharedPreferences.Editor editor = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
		editor.putString("loginEmail", user.getString("Email")).putString("loginPassword", user.getString("Password"));
		RestClient client = new RestClient(context.getString(R.string.urlBase) + "profiles/me", user.getString("Email"), user.getString("Password"));
		client.AddHeader("Content-Type", "application/json");
		client.Execute(RequestMethod.GET);
		JSONObject profile = new JSONObject(client.getResponse());
		editor.putString("userEmail", profile.getString("Email")).putString("userFirstName", profile.getString("FirstName"))
				.putString("userLastName", profile.getString("LastName")).putString("userPhone", profile.getString("Phone"))
				.putString("userScreenName", profile.getString("ScreenName")).putString("userId", profile.getString("Id"))
				.putInt("userUILanguage", profile.getInt("UILanguage")).commit();
		((MyApplication) context.getApplicationContext()).setLoggedIn(true);
	}
}
