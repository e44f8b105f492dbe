/*
 * Holds one user's profile fields. In loadUserData each key that is present overwrites its field,
 * and an absent key leaves the field as it was. The copy constructor duplicates all nine fields.
 */
package com.valvivia.restaurantguide.Logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	public User() {}
	
	/**
	 * A null source gives an empty user, which Review's copy constructor gets when the review has
	 * no user.
	 */
	public User(User u) {
		if (u != null) {
			this.Uri = u.Uri;
			this.Avatar = u.Avatar;
			this.Email = u.Email;
			this.FirstName = u.FirstName;
			this.LastName = u.LastName;
			this.Phone = u.Phone;
			this.ScreenName = u.ScreenName;
			this.Id = u.Id;
			this.UILanguage = u.UILanguage;
		}
	}
	
	private static final long serialVersionUID = -5559813324532692929L;
	
	public String Uri;
	public String Avatar;
	public String Email;
	public String FirstName;
	public String LastName;
	public String Phone;
	public String ScreenName;
	public String Id;
	public int UILanguage;
	
	public void loadUserData(JSONObject jObject) {
		// A JSONException, such as a non-numeric UILanguage, ends loading at that key and keeps
		// the fields already read.
		try {
			if (jObject.has("Uri"))
				Uri = jObject.getString("Uri");
			if (jObject.has("Avatar"))
				Avatar = jObject.getString("Avatar");
			if (jObject.has("Email"))
				Email = jObject.getString("Email");
			if (jObject.has("FirstName"))
				FirstName = jObject.getString("FirstName");
			if (jObject.has("LastName"))
				LastName = jObject.getString("LastName");
			if (jObject.has("Phone"))
				Phone = jObject.getString("Phone");
			if (jObject.has("ScreenName"))
				ScreenName = jObject.getString("ScreenName");
			if (jObject.has("Id"))
				Id = jObject.getString("Id");
			if (jObject.has("UILanguage"))
				UILanguage = jObject.getInt("UILanguage");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
