/*
 * Stand-in for Google's analytics tracker (com.google.android.apps.analytics), a tracking
 * service that cannot run here. It has only the members the app calls, and records nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
	}
}
