/*
 * Holds one restaurant review. loadReviewData fills it from a JSON object, builds the nested User
 * and Restaurant from their sub-objects and derives the mean of five ratings. The copy constructor
 * rebuilds user and restaurant through their own copy constructors, and ReviewTimeFormatted
 * renders the time in a locale chosen by a language code.
 */
package com.valvivia.restaurantguide.Logic;

import android.app.Activity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements Serializable {

	private static final long serialVersionUID = -2982364320521475244L;
	
	
	public Review() {
		
	}
	
	/**
	 * A null source leaves every field at its default. Strings and the Date object are shared with
	 * the source, not duplicated.
	 */
	public Review(Review rw) {
		if (rw != null) {
			this.Id = rw.Id;
			this.ReviewTime = rw.ReviewTime;
			this.ReviewText = rw.ReviewText;
			this.user = new User(rw.user);
			this.restaurant = new Restaurant(rw.restaurant);
			this.FoodRating = rw.FoodRating;
			this.ValueRating = rw.ValueRating;
			this.ServiceRating = rw.ServiceRating;
			this.AmbienceRating = rw.AmbienceRating;
			this.ToiletsRating = rw.ToiletsRating;
			this.AverageRating = rw.AverageRating;
			this.Source = rw.Source;
		}
	}

	public String Id;
	public Date ReviewTime;
	public String ReviewText;
	public User user;
	public Restaurant restaurant;
	public int FoodRating;
	public int ValueRating;
	public int ServiceRating;
	public int AmbienceRating;
	public int ToiletsRating;
	public double AverageRating;
	public String Source;
	
	public void loadReviewData(JSONObject jObject, Activity activity) {
		// A JSONException, such as a key present with a value of the wrong type, stops loading
		// there, and fields set before it keep their new values.
		try {
			if (jObject.has("Id"))
				Id = jObject.getString("Id");
			if (jObject.has("ReviewTime")) {
				try {
					// A parse failure is only printed, ReviewTime keeps its earlier value and
					// loading goes on. The pattern carries no zone, so the device's default time
					// zone applies.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					ReviewTime = df.parse(jObject.getString("ReviewTime"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (jObject.has("ReviewText"))
				ReviewText = jObject.getString("ReviewText");
			if (jObject.has("User")) {
				user = new User();
				user.loadUserData(jObject.getJSONObject("User"));
			}
				
			if (jObject.has("Restaurant")) {
				restaurant = new Restaurant();
				restaurant.loadRestaurantListDetails(jObject.getJSONObject("Restaurant"), activity);
			}
			
			// The reset makes a rating key missing from this object read as 0 rather than keep a
			// value from an earlier load.
			FoodRating = 0;
			ValueRating = 0;
			ServiceRating = 0;
			AmbienceRating = 0;
			ToiletsRating = 0;
			if (jObject.has("FoodRating"))
				FoodRating = jObject.getInt("FoodRating");
			if (jObject.has("ValueRating"))
				ValueRating = jObject.getInt("ValueRating");
			if (jObject.has("ServiceRating"))
				ServiceRating = jObject.getInt("ServiceRating");
			if (jObject.has("AmbienceRating"))
				AmbienceRating = jObject.getInt("AmbienceRating");
			if (jObject.has("ToiletsRating"))
				ToiletsRating = jObject.getInt("ToiletsRating");
			
			// Missing ratings still count in the divisor of 5. For example, Food 4, Value 5 and
			// Service 3 with the rest absent give 12 / 5d = 2.4, and the d suffix keeps the
			// division fractional.
			AverageRating = (FoodRating + ValueRating + ServiceRating + AmbienceRating + ToiletsRating) / 5d;
			
			if (jObject.has("Source"))
				Source = jObject.getString("Source");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Only the exact codes de, fr and it get their own locale. Any other code, including DE,
	 * formats with US month and day names.
	 */
	public String ReviewTimeFormatted(String dateFormat, String UILang) {
		SimpleDateFormat df;
		if (UILang.equals("de")) {
			df = new SimpleDateFormat(dateFormat, Locale.GERMANY);
		} else if (UILang.equals("fr")) {
			df = new SimpleDateFormat(dateFormat, Locale.FRANCE);
		} else if (UILang.equals("it")) {
			df = new SimpleDateFormat(dateFormat, Locale.ITALY);
		} else {
			df = new SimpleDateFormat(dateFormat, Locale.US);			
		}
		return df.format(ReviewTime);
	}
	
}
