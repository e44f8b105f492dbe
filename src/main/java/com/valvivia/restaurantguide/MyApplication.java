/*
 * Holds application-wide state that the activities share: the country and restaurant lists, the
 * selected country index, the city and country selection, the user's location, a login flag and an
 * authorization token. It also holds an analytics tracker whose session starts when the
 * application is created.
 */
package com.valvivia.restaurantguide;

import android.app.Application;
import android.location.Location;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valvivia.restaurantguide.Logic.Country;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.Restaurant;

public class MyApplication extends Application 
{
    public Country[] countryList;
    public int countryIndex;
    public Restaurant[] restaurantList;
    public String cityId;
    public String cityName;
    public String countrySelection;
    public GoogleAnalyticsTracker tracker;
    public Location myLocation;

    public String AuthorizationToken;
    public String getAuthorizationToken() { return AuthorizationToken; }
    public void setAuthorizationToken(String _AuthorizationToken) 
    {
    	String BackendGUID = "YOUR_BACKEND_SIGNING_KEY";
    	// Quotes and newlines are stripped first, e.g. "\"abc\"\n" becomes abc. The result is
    	// joined to the fixed key and MD5-hashed, and only the hash is kept. The argument must not
    	// be null, since replace is called on it.
    	_AuthorizationToken = _AuthorizationToken.replace("\"", "").replace("\n", "");
    	AuthorizationToken = MathHelpers.md5(_AuthorizationToken + BackendGUID);
    }
    
    private boolean loggedIn;
    public boolean getLoggedIn() { return loggedIn; }
    public void setLoggedIn(boolean _loggedIn) { loggedIn = _loggedIn; }
    
    
    // Called when the application is starting, before any other application objects have been created.
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        //Instantiate Google Analytics Tracker
        tracker = GoogleAnalyticsTracker.getInstance();
        // Runs once per process, before any activity, so every activity finds the tracker already
        // in a session.
        tracker.startNewSession("UA-00000000-0", this);
    }
}
