/*
 * Holds one restaurant's data as public fields, fills them from a JSON object with one of two
 * loaders, and orders instances by distance. loadRestaurantListDetails reads a shorter record and
 * treats every key as optional. loadRestaurantDetails also reads promotions, contact lists, photos
 * and the reservation limit, and it requires Id, Latitude and Longitude. Both loaders derive
 * LocationId, the " | "-joined cuisine strings, the thumbnail URL and the averaged ratings the
 * same way. Both catch only JSONException, so a failing key keeps the fields set before it and
 * skips the rest. The copy constructor gives the new object its own promotion list and arrays, and
 * compareTo sorts by Distance, which both loaders reset to 0.
 */
package com.valvivia.restaurantguide.Logic;

import android.app.Activity;
import android.text.TextUtils;

import com.valvivia.restaurantguide.R;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant implements Serializable, Comparable<Restaurant>{
	
	/**
	 * A fixed value keeps serialized instances readable after the class changes, as long as this
	 * number stays the same.
	 */
	private static final long serialVersionUID = -4465370814083011668L;
	
	/**
	 * Read from "Id". The list loader leaves it unchanged when the key is absent, while the detail
	 * loader stops parsing without it.
	 */
	public int        RestaurantId; 
	
	/**
	 * Both loaders set this to 0; it is the only key compareTo uses for ordering.
	 */
	public double     Distance;
	/**
	 * Neither loader sets this; the copy constructor passes on the same URL reference.
	 */
	public URL        Link;
	public String     Location;
	/**
	 * Derived from Location by both loaders, and 0 when Location is absent.
	 */
	public int        LocationId;
	public double     Latitude;
	public double     Longitude;
	public String     Name;
	public String     Uri;
	public String     ViewUrl;
	public String     Street;
	public String     ZIP;
	public String     City;
	/**
	 * Neither loader writes Country; the detail loader stores the JSON "Country" value in
	 * CountryCode instead.
	 */
	public String     Country;
	public String     CountryCode;
	
	/**
	 * Only the detail loader fills this, with one Promotion per element of "PromoCodes"; it stays
	 * null until such a key is read.
	 */
	public ArrayList<Promotion> PromoCodes;
	
	public String[]   PhoneNumbers;
	public String     PayPhoneNumber;
	public String[]   FaxNumbers;
	public String[]   Emails;
	public String[]   WebsiteURLs;
	public String[]   Cuisines;
	public String[]   CuisinesRegion;
	public String[]   CuisinesStyle;
	public String[]   CuisinesSpecial;
	/**
	 * Each of these four strings is its matching array joined with " | ", so {"A","B","C"} becomes
	 * "A | B | C"; an absent or empty array leaves the string unchanged.
	 */
	public String     Cuisine;
	public String     CuisineRegion;
	public String     CuisineStyle;
	public String     CuisineSpecial;
	public String     CostRange;
	/**
	 * Both loaders give this the same value as CostRange, "" when the key is absent.
	 */
	public String     CostRangeLoaded;
	public String     Specialities;
	public String     Description;
	
	
	/**
	 * Boxed, so these are null on a new object; both loaders always set all four to a non-null
	 * value, false when the key is absent.
	 */
	public Boolean    IsBookable;
	public Boolean    IsConcierge;
	public Boolean    ConciergeRejected;
	public Boolean    IsFeatured;
	/**
	 * Only the detail loader sets this, defaulting to 8 when the key is absent.
	 */
	public int	      MaxReservationHeadCount;
	public String[]   Photos;
	public String[]   UserPhotos;
	/**
	 * Parallel to UserPhotos: index i holds the text for photo i, or "" when that photo had none.
	 */
	public String[]   UserPhotoTexts;
	public double     SearchScore;
	public String     Thumbnail;
	/**
	 * -1 marks that the JSON had no "AvailabilityRatio" key.
	 */
	public int        AvailabilityRatio;
	public int        ReviewsCount;
	public double     AmbienceRating;
	public double     FoodRating;
	public double     ServiceRating;
	public double ToiletsRating;
	public double ValueRating;
	/**
	 * Either the mean of the five sub-ratings above or a top-level "AverageRating", depending on
	 * whether "RatingInfo" is present.
	 */
	public double AverageRating;
	public int        ReviewsCount_TA;
	public double     AmbienceRating_TA;
	public double     FoodRating_TA;
	public double     ServiceRating_TA;
	public double ValueRating_TA;
	/**
	 * Mean of the four _TA sub-ratings unless a supplied "AverageRatingTA" value overrides it.
	 */
	public double     AverageRating_TA;
	public int        PositiveVotes;
	public int        TotalVotes;
	
	/**
	 * Leaves every field at its Java default (null or 0); the loaders then fill the object in
	 * place.
	 */
	public Restaurant()
	{
		
	}
	
	
	/**
	 * A null argument gives an object with all default fields, just like the empty constructor.
	 */
	public Restaurant(Restaurant other) {
		if (other != null)
		{
			this.RestaurantId            = other.RestaurantId;
			this.Distance                = other.Distance;
			this.Link                    = other.Link;
			this.Location                = other.Location;
			this.LocationId              = other.LocationId;
			this.Latitude                = other.Latitude;
			this.Longitude               = other.Longitude;
			this.Name                    = other.Name;
			this.Uri                     = other.Uri;
			this.ViewUrl                 = other.ViewUrl;
			this.Street                  = other.Street;
			this.ZIP                     = other.ZIP;
			this.City                    = other.City;
			this.Country                 = other.Country;
			this.CountryCode             = other.CountryCode;
			// The new list holds new Promotion objects built from the old ones, so the two
			// restaurants do not share list entries.
			if (other.PromoCodes != null)
			{
				this.PromoCodes = new ArrayList<Promotion>(other.PromoCodes.size());
				for (Promotion temp: other.PromoCodes)
				{
					this.PromoCodes.add(new Promotion(temp));
				}
			}
			// Each array is copied into a new array of the same length, so replacing an element in
			// one restaurant does not affect the other. The String elements are shared, and
			// Strings cannot be changed.
			if (other.PhoneNumbers != null)
			{
				this.PhoneNumbers = new String[other.PhoneNumbers.length];
				for (int i = 0; i < other.PhoneNumbers.length; i++)
				{
					this.PhoneNumbers[i] = other.PhoneNumbers[i];
				}
			}
			// Scalars and Strings are copied by plain assignment between the array copies.
			this.PayPhoneNumber           = other.PayPhoneNumber;
			if (other.FaxNumbers != null)
			{
				this.FaxNumbers = new String[other.FaxNumbers.length];
				for (int i = 0; i < other.FaxNumbers.length; i++)
				{
					this.FaxNumbers[i] = other.FaxNumbers[i];
				}
			}
			if (other.Emails != null)
			{
				this.Emails = new String[other.Emails.length];
				for (int i = 0; i < other.Emails.length; i++)
				{
					this.Emails[i] = other.Emails[i];
				}
			}
			if (other.WebsiteURLs != null)
			{
				this.WebsiteURLs = new String[other.WebsiteURLs.length];
				for (int i = 0; i < other.WebsiteURLs.length; i++)
				{
					this.WebsiteURLs[i] = other.WebsiteURLs[i];
				}
			}
			if (other.Cuisines != null)
			{
				this.Cuisines = new String[other.Cuisines.length];
				for (int i = 0; i < other.Cuisines.length; i++)
				{
					this.Cuisines[i] = other.Cuisines[i];
				}
			}
			if (other.CuisinesRegion != null)
			{
				this.CuisinesRegion = new String[other.CuisinesRegion.length];
				for (int i = 0; i < other.CuisinesRegion.length; i++)
				{
					this.CuisinesRegion[i] = other.CuisinesRegion[i];
				}
			}
			if (other.CuisinesStyle != null)
			{
				this.CuisinesStyle = new String[other.CuisinesStyle.length];
				for (int i = 0; i < other.CuisinesStyle.length; i++)
				{
					this.CuisinesStyle[i] = other.CuisinesStyle[i];
				}
			}
			if (other.CuisinesSpecial != null)
			{
				this.CuisinesSpecial = new String[other.CuisinesSpecial.length];
				for (int i = 0; i < other.CuisinesSpecial.length; i++)
				{
					this.CuisinesSpecial[i] = other.CuisinesSpecial[i];
				}
			}
			this.Cuisine                 = other.Cuisine;
			this.CuisineRegion           = other.CuisineRegion;
			this.CuisineStyle            = other.CuisineStyle;
			this.CuisineSpecial           = other.CuisineSpecial;
			this.CostRange               = other.CostRange;
			this.CostRangeLoaded         = other.CostRangeLoaded;
			this.Specialities            = other.Specialities;
			this.Description             = other.Description;
			this.IsBookable              = other.IsBookable;
			this.IsConcierge             = other.IsConcierge;
			this.ConciergeRejected       = other.ConciergeRejected;
			this.IsFeatured              = other.IsFeatured;
			this.MaxReservationHeadCount = other.MaxReservationHeadCount;
			if (other.Photos != null)
			{
				this.Photos = new String[other.Photos.length];
				for (int i = 0; i < other.Photos.length; i++)
				{
					this.Photos[i] = other.Photos[i];
				}
			}
			if (other.UserPhotos != null)
			{
				this.UserPhotos = new String[other.UserPhotos.length];
				for (int i = 0; i < other.UserPhotos.length; i++)
				{
					this.UserPhotos[i] = other.UserPhotos[i];
				}
			}
			if (other.UserPhotoTexts != null)
			{
				this.UserPhotoTexts = new String[other.UserPhotoTexts.length];
				for (int i = 0; i < other.UserPhotoTexts.length; i++)
				{
					this.UserPhotoTexts[i] = other.UserPhotoTexts[i];
				}
			}
			this.SearchScore             = other.SearchScore;
			this.Thumbnail               = other.Thumbnail;
			this.AvailabilityRatio       = other.AvailabilityRatio;
			this.ReviewsCount            = other.ReviewsCount;
			this.AmbienceRating          = other.AmbienceRating;
			this.FoodRating              = other.FoodRating;
			this.ServiceRating           = other.ServiceRating;
			this.ToiletsRating           = other.ToiletsRating;
			this.ValueRating             = other.ValueRating;
			this.AverageRating           = other.AverageRating;
			this.ReviewsCount_TA         = other.ReviewsCount_TA;
			this.AmbienceRating_TA       = other.AmbienceRating_TA;
			this.FoodRating_TA           = other.FoodRating_TA;
			this.ServiceRating_TA        = other.ServiceRating_TA;
			this.ValueRating_TA          = other.ValueRating_TA;
			this.AverageRating_TA        = other.AverageRating_TA;
			this.PositiveVotes           = other.PositiveVotes;
			this.TotalVotes              = other.TotalVotes;

		}
	}	

	/**
	 * Fills this object from a short JSON record. Every key is optional, and activity is used only
	 * to build a relative thumbnail URL. Fields whose keys are absent either get a default or keep
	 * their current value, as noted below.
	 */
	public void loadRestaurantListDetails(JSONObject jObject, Activity activity)
	{
		try
		{
			// A missing Id keeps the current RestaurantId; it is 0 on a new object.
			if(jObject.has("Id"))
			{
				this.RestaurantId = jObject.getInt("Id");
			}

			// Reset first, so a missing key gives 0 rather than a value from an earlier load.
			this.SearchScore = 0;
			if(jObject.has("SearchScore"))
			{
				this.SearchScore = jObject.getDouble("SearchScore");
			}
			// Distance is never read from JSON, so every loaded restaurant compares equal until
			// another step sets it.
			this.Distance = 0;
			this.LocationId = 0;
			if(jObject.has("Location"))
			{
				// For "x/42/y" the split gives ["x","42","y"] and LocationId becomes 42. A value
				// with no second segment, or a non-numeric one, throws an unchecked exception that
				// the JSONException handler does not catch.
				this.Location = jObject.getString("Location");
				// the location id is the second "/"-separated segment
				this.LocationId = Integer.parseInt(TextUtils.split(this.Location, "\\/")[1]);
			}
			if(jObject.has("Latitude"))
			{
				this.Latitude = jObject.getDouble("Latitude");
			}
			if(jObject.has("Longitude"))
			{
				this.Longitude = jObject.getDouble("Longitude");
			}
			// Text fields fall back to "" here, so they are never null after this loader runs past
			// them.
			this.Name = jObject.has("Name") ? jObject.getString("Name") : "";
			this.Uri = jObject.has("Uri") ? jObject.getString("Uri") : "";
			this.ViewUrl = jObject.has("ViewUrl") ? jObject.getString("ViewUrl") : "";
			this.Street = jObject.has("Street") ? jObject.getString("Street") : "";
			this.ZIP = jObject.has("ZIP") ? jObject.getString("ZIP") : "";
			this.City = jObject.has("City") ? jObject.getString("City") : "";
			// An array is replaced only when its key is present; otherwise the earlier array and
			// its joined string stay as they were.
			if(jObject.has("Cuisines"))
			{
				JSONArray jArray = jObject.getJSONArray("Cuisines");
				this.Cuisines = new String[jArray.length()];
				for(int i=0; i < jArray.length(); i++)
				{
					this.Cuisines[i] = jArray.getString(i);
				}
			}
			if(jObject.has("CuisinesRegion"))
			{
				JSONArray jArray = jObject.getJSONArray("CuisinesRegion");
				this.CuisinesRegion = new String[jArray.length()];
				for(int i=0; i < jArray.length(); i++)
				{
					this.CuisinesRegion[i] = jArray.getString(i);
				}
			}
			if(jObject.has("CuisinesStyle"))
			{
				JSONArray jArray = jObject.getJSONArray("CuisinesStyle");
				this.CuisinesStyle = new String[jArray.length()];
				for(int i=0; i < jArray.length(); i++)
				{
					this.CuisinesStyle[i] = jArray.getString(i);
				}
			}
			if(jObject.has("CuisinesSpecial"))
			{
				JSONArray jArray = jObject.getJSONArray("CuisinesSpecial");
				this.CuisinesSpecial = new String[jArray.length()];
				for(int i=0; i < jArray.length(); i++)
				{
					this.CuisinesSpecial[i] = jArray.getString(i);
				}
			}			
			// A key that is present but holds no boolean makes getBoolean throw JSONException,
			// which ends the load here.
			this.IsBookable = jObject.has("IsBookable") ? jObject.getBoolean("IsBookable") : false;
			this.IsConcierge = jObject.has("IsConcierge") ? jObject.getBoolean("IsConcierge") : false;
			this.ConciergeRejected = jObject.has("ConciergeRejected") ? jObject.getBoolean("ConciergeRejected") : false;
			this.IsFeatured = jObject.has("IsFeatured") ? jObject.getBoolean("IsFeatured") : false;
			// The chained assignment gives both fields the same String.
			this.CostRange = this.CostRangeLoaded = jObject.has("CostRange") ? jObject.getString("CostRange") : "";

			// The join runs after all four arrays are read, so it also rejoins arrays left over
			// from an earlier load when their keys are absent now.
			if (this.Cuisines != null && this.Cuisines.length > 0)
			{
				this.Cuisine = this.Cuisines[0];
				for (int i = 1; i < this.Cuisines.length; i++)
				{
					this.Cuisine = this.Cuisine + " | " + this.Cuisines[i];
				}
			}
			if (this.CuisinesRegion != null && this.CuisinesRegion.length > 0)
			{
				this.CuisineRegion = this.CuisinesRegion[0];
				for (int i = 1; i < this.CuisinesRegion.length; i++)
				{
					this.CuisineRegion = this.CuisineRegion + " | " + this.CuisinesRegion[i];
				}
			}
			if (this.CuisinesStyle != null && this.CuisinesStyle.length > 0)
			{
				this.CuisineStyle = this.CuisinesStyle[0];
				for (int i = 1; i < this.CuisinesStyle.length; i++)
				{
					this.CuisineStyle = this.CuisineStyle + " | " + this.CuisinesStyle[i];
				}
			}
			if (this.CuisinesSpecial != null && this.CuisinesSpecial.length > 0)
			{
				this.CuisineSpecial = this.CuisinesSpecial[0];
				for (int i = 1; i < this.CuisinesSpecial.length; i++)
				{
					this.CuisineSpecial = this.CuisineSpecial + " | " + this.CuisinesSpecial[i];
				}
			}
		
			// "Thumbnail" is used as it is and takes precedence over "ThumbnailUrl"; with neither
			// key present, Thumbnail keeps its previous value.
			if(jObject.has("Thumbnail"))
			{
				this.Thumbnail = jObject.getString("Thumbnail");
			}
			else if (jObject.has("ThumbnailUrl")) 
			{
				// Values not starting with "http" in any case, including ones shorter than four
				// characters, are treated as relative and get the R.string.url prefix.
				if (jObject.getString("ThumbnailUrl").regionMatches(true, 0, "http", 0, 4))
				{
					this.Thumbnail = jObject.getString("ThumbnailUrl");
				}
				else
				{
					// Joins the resource string and the value directly, with no separator added.
					this.Thumbnail = activity.getString(R.string.url) + jObject.getString("ThumbnailUrl");
				}
			}
			// An absent key always yields -1, even when the object held an earlier ratio.
			if(jObject.has("AvailabilityRatio"))
			{
				this.AvailabilityRatio = jObject.getInt("AvailabilityRatio");
			}
			else
			{
				this.AvailabilityRatio = -1;
			}

			// Reset before the branches, so with no RatingInfo and no top-level "AverageRatingTA"
			// the result is 0.
			this.AverageRating_TA = 0;
			
			// Every getJSONObject("RatingInfo") call below reads the same nested object.
			if(jObject.has("RatingInfo"))
			{
				this.ReviewsCount = (jObject.getJSONObject("RatingInfo").has("ReviewsCount")) ?
						jObject.getJSONObject("RatingInfo").getInt("ReviewsCount") : 0;
				// Sub-ratings start at 0 and are overwritten only by keys that are present.
				this.AmbienceRating = 0.0d;
				this.FoodRating = 0.0d;
				this.ServiceRating = 0.0d;
				this.ToiletsRating = 0.0d;
				this.ValueRating = 0.0d;
				if (jObject.getJSONObject("RatingInfo").has("AmbienceRating"))
					this.AmbienceRating = jObject.getJSONObject("RatingInfo").getDouble("AmbienceRating");
				if (jObject.getJSONObject("RatingInfo").has("FoodRating"))
					this.FoodRating = jObject.getJSONObject("RatingInfo").getDouble("FoodRating");
				if (jObject.getJSONObject("RatingInfo").has("ServiceRating"))
					this.ServiceRating = jObject.getJSONObject("RatingInfo").getDouble("ServiceRating");
				if (jObject.getJSONObject("RatingInfo").has("ToiletsRating"))
					this.ToiletsRating = jObject.getJSONObject("RatingInfo").getDouble("ToiletsRating");
				if (jObject.getJSONObject("RatingInfo").has("ValueRating"))
					this.ValueRating = jObject.getJSONObject("RatingInfo").getDouble("ValueRating");
				// Missing sub-ratings count as 0 in the divide by five: Food 4 and Service 3 alone
				// give (0+4+3+0+0)/5 = 1.4.
				this.AverageRating = (this.AmbienceRating + this.FoodRating + this.ServiceRating + this.ToiletsRating + this.ValueRating) / 5;

				// The _TA group follows the same pattern with four sub-ratings and no toilets
				// entry.
				this.ReviewsCount_TA = (jObject.getJSONObject("RatingInfo").has("ReviewsCountTA")) ?
						jObject.getJSONObject("RatingInfo").getInt("ReviewsCountTA") : 0;
				this.AmbienceRating_TA = 0.0d;
				this.FoodRating_TA = 0.0d;
				this.ServiceRating_TA = 0.0d;
				this.ValueRating_TA = 0.0d;
				if (jObject.getJSONObject("RatingInfo").has("AmbienceRatingTA"))
					this.AmbienceRating_TA = jObject.getJSONObject("RatingInfo").getDouble("AmbienceRatingTA");
				if (jObject.getJSONObject("RatingInfo").has("FoodRatingTA"))
					this.FoodRating_TA = jObject.getJSONObject("RatingInfo").getDouble("FoodRatingTA");
				if (jObject.getJSONObject("RatingInfo").has("ServiceRatingTA"))
					this.ServiceRating_TA = jObject.getJSONObject("RatingInfo").getDouble("ServiceRatingTA");
				if (jObject.getJSONObject("RatingInfo").has("ValueRatingTA"))
					this.ValueRating_TA = jObject.getJSONObject("RatingInfo").getDouble("ValueRatingTA");
				// With Ambience 4 and Value 2 only, this gives (4+0+0+2)/4 = 1.5, unless a nested
				// "AverageRatingTA" replaces it on the next line.
				this.AverageRating_TA = (this.AmbienceRating_TA + this.FoodRating_TA + this.ServiceRating_TA + this.ValueRating_TA) / 4;
				if (jObject.getJSONObject("RatingInfo").has("AverageRatingTA"))
					this.AverageRating_TA = jObject.getJSONObject("RatingInfo").getDouble("AverageRatingTA");
			}
			else
			{
				// Without RatingInfo, all sub-ratings and review counts are cleared.
				this.ReviewsCount = 0;
				this.AmbienceRating = 0.0d;
				this.FoodRating = 0.0d;
				this.ServiceRating = 0.0d;
				this.ToiletsRating = 0.0d;
				this.ValueRating = 0.0d;
				
				this.ReviewsCount_TA = 0;
				this.AmbienceRating_TA = 0.0d;
				this.FoodRating_TA = 0.0d;
				this.ServiceRating_TA = 0.0d;
				this.ValueRating_TA = 0.0d;

				// AverageRating is not reset in this branch, so a missing top-level key keeps the
				// previous value.
				if (jObject.has("AverageRating"))
					this.AverageRating = jObject.getDouble("AverageRating");
			}
			
			// Checked last, so a top-level "AverageRatingTA" overrides both the computed mean and
			// the nested value.
			if (jObject.has("AverageRatingTA"))
				this.AverageRating_TA = jObject.getDouble("AverageRatingTA");
			
			// Without "VotingInfo", both vote counts keep their previous values.
			if(jObject.has("VotingInfo"))
			{				
				this.PositiveVotes = (jObject.getJSONObject("VotingInfo").has("PositiveVotes")) ?
						jObject.getJSONObject("VotingInfo").getInt("PositiveVotes") : 0;
				// TotalVotes has no default: if it is missing, the JSONException is caught with
				// PositiveVotes already updated.
				this.TotalVotes = jObject.getJSONObject("VotingInfo").getInt("TotalVotes");
			}
			
		}catch(JSONException e)
		{
			// Only the stack trace is printed; the caller gets no signal, and the object holds
			// whatever was set before the failing key.
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills this object from a full JSON record. Id, Latitude and Longitude are required, and a
	 * missing one ends the load at that point. It shares its cuisine, thumbnail, availability,
	 * rating and voting rules with the list loader.
	 */
	public void loadRestaurantDetails(JSONObject jObject, Activity activity)
	{
		try
		{
			// Unlike the list loader, a missing "Id" throws here and nothing else is read.
			this.RestaurantId = jObject.getInt("Id");
			this.SearchScore = 0;
			if(jObject.has("SearchScore"))
			{
				this.SearchScore = jObject.getDouble("SearchScore");
			}
			this.Distance = 0;
			this.LocationId = 0;
			if(jObject.has("Location"))
			{
				this.Location = jObject.getString("Location");
				this.LocationId = Integer.parseInt(TextUtils.split(this.Location, "\\/")[1]);
			}
			// The promotion list is replaced only when the key is present.
			if (jObject.has("PromoCodes"))
			{
				JSONArray jPromoArray = jObject.getJSONArray("PromoCodes");
				this.PromoCodes = new ArrayList<Promotion>(jPromoArray.length());
				for (int i = 0; i < jPromoArray.length(); i++)
				{
					// Each promotion parses its own element, with the same activity passed
					// through.
					Promotion p = new Promotion();
					p.loadPromotionDetails(jPromoArray.getJSONObject(i), activity);	
					this.PromoCodes.add(p);
				}	
			}
			// Read after the promotions, so a missing coordinate keeps the new promotion list but
			// skips everything after this.
			this.Latitude = jObject.getDouble("Latitude");
			this.Longitude = jObject.getDouble("Longitude");
			this.Name = jObject.has("Name") ? jObject.getString("Name") : "";
			this.Street = jObject.has("Street") ? jObject.getString("Street") : "";
			this.ZIP = jObject.has("ZIP") ? jObject.getString("ZIP") : "";
			this.City = jObject.has("City") ? jObject.getString("City") : "";
			// The JSON "Country" value goes into CountryCode, not Country.
			if (jObject.has("Country"))
				this.CountryCode = jObject.getString("Country");
			// Unlike the list loader, Uri and ViewUrl keep their previous value when absent
			// instead of becoming "".
			if (jObject.has("Uri"))
				this.Uri = jObject.getString("Uri");
			if (jObject.has("ViewUrl"))
				this.ViewUrl = jObject.getString("ViewUrl");
			
			// The contact arrays are built the same way: a new array sized to the JSON array, one
			// string per element, untouched when the key is absent.
			if (jObject.has("PhoneNumbers"))
			{
				JSONArray jNumberArray = jObject.getJSONArray("PhoneNumbers");
				this.PhoneNumbers = new String[jNumberArray.length()];
				for(int i=0; i < jNumberArray.length(); i++)
				{
					this.PhoneNumbers[i] = jNumberArray.getString(i);
				}
			}
			
			// PayPhoneNumber is a single string, not an array like PhoneNumbers.
			if (jObject.has("PayPhoneNumber"))
			{
				this.PayPhoneNumber = jObject.getString("PayPhoneNumber");
			}
			
			if (jObject.has("Emails"))
			{
				JSONArray jEmailsArray = jObject.getJSONArray("Emails");
				this.Emails = new String[jEmailsArray.length()];
				for(int i=0; i < jEmailsArray.length(); i++)
				{
					this.Emails[i] = jEmailsArray.getString(i);
				}
			}
			
			if (jObject.has("WebsiteURLs"))
			{
				JSONArray jWebsiteArray = jObject.getJSONArray("WebsiteURLs");
				this.WebsiteURLs = new String[jWebsiteArray.length()];
				for(int i=0; i < jWebsiteArray.length(); i++)
				{
					this.WebsiteURLs[i] = jWebsiteArray.getString(i);
				}
			}

			if (jObject.has("Cuisines"))
			{
				JSONArray jCuisinesArray = jObject.getJSONArray("Cuisines");
				this.Cuisines = new String[jCuisinesArray.length()];
				for(int i=0; i< jCuisinesArray.length(); i++)
				{
					this.Cuisines[i] = jCuisinesArray.getString(i);
				}
			}
			
			if (jObject.has("CuisinesRegion"))
			{
				JSONArray jCuisinesRegionArray = jObject.getJSONArray("CuisinesRegion");
				this.CuisinesRegion = new String[jCuisinesRegionArray.length()];
				for(int i=0; i< jCuisinesRegionArray.length(); i++)
				{
					this.CuisinesRegion[i] = jCuisinesRegionArray.getString(i);
				}
			}
			
			if (jObject.has("CuisinesStyle"))
			{
				JSONArray jCuisinesStyleArray = jObject.getJSONArray("CuisinesStyle");
				this.CuisinesStyle = new String[jCuisinesStyleArray.length()];
				for(int i=0; i< jCuisinesStyleArray.length(); i++)
				{
					this.CuisinesStyle[i] = jCuisinesStyleArray.getString(i);
				}
			}
			
			if (jObject.has("CuisinesSpecial"))
			{
				JSONArray jCuisinesSpecialArray = jObject.getJSONArray("CuisinesSpecial");
				this.CuisinesSpecial = new String[jCuisinesSpecialArray.length()];
				for(int i=0; i< jCuisinesSpecialArray.length(); i++)
				{
					this.CuisinesSpecial[i] = jCuisinesSpecialArray.getString(i);
				}
			}
			// Same " | " join as in the list loader, run after all four arrays are read.
			if (this.Cuisines != null && this.Cuisines.length > 0)
			{
				this.Cuisine = this.Cuisines[0];
				for (int i = 1; i < this.Cuisines.length; i++)
				{
					this.Cuisine = this.Cuisine + " | " + this.Cuisines[i];
				}
			}
			if (this.CuisinesRegion != null && this.CuisinesRegion.length > 0)
			{
				this.CuisineRegion = this.CuisinesRegion[0];
				for (int i = 1; i < this.CuisinesRegion.length; i++)
				{
					this.CuisineRegion = this.CuisineRegion + " | " + this.CuisinesRegion[i];
				}
			}
			if (this.CuisinesStyle != null && this.CuisinesStyle.length > 0)
			{
				this.CuisineStyle = this.CuisinesStyle[0];
				for (int i = 1; i < this.CuisinesStyle.length; i++)
				{
					this.CuisineStyle = this.CuisineStyle + " | " + this.CuisinesStyle[i];
				}
			}
			if (this.CuisinesSpecial != null && this.CuisinesSpecial.length > 0)
			{
				this.CuisineSpecial = this.CuisinesSpecial[0];
				for (int i = 1; i < this.CuisinesSpecial.length; i++)
				{
					this.CuisineSpecial = this.CuisineSpecial + " | " + this.CuisinesSpecial[i];
				}
			}
			
			this.CostRange = this.CostRangeLoaded = jObject.has("CostRange") ? jObject.getString("CostRange") : "";
			// Specialities and Description keep their previous values when absent.
			if (jObject.has("Specialities"))
				this.Specialities = jObject.getString("Specialities");
			if (jObject.has("Description"))
				this.Description = jObject.getString("Description");
			
			this.IsBookable = jObject.has("IsBookable") ? jObject.getBoolean("IsBookable") : false;
			this.IsConcierge = jObject.has("IsConcierge") ? jObject.getBoolean("IsConcierge") : false;
			this.ConciergeRejected = jObject.has("ConciergeRejected") ? jObject.getBoolean("ConciergeRejected") : false;
			this.IsFeatured = jObject.has("IsFeatured") ? jObject.getBoolean("IsFeatured") : false;
			// With no key the limit is 8; the list loader never touches this field.
			this.MaxReservationHeadCount = jObject.has("MaxReservationHeadCount") ? jObject.getInt("MaxReservationHeadCount") : 8;
			// Each photo element must be an object with a "Data" string; an element without one
			// throws and leaves later slots null.
			if (jObject.has("Photos"))
			{
				JSONArray jPhotosArray = jObject.getJSONArray("Photos");
				this.Photos = new String[jPhotosArray.length()];
				for(int i=0; i< jPhotosArray.length(); i++)
				{
					this.Photos[i] = jPhotosArray.getJSONObject(i).getString("Data");
				}
			}
			
			if (jObject.has("UserPhotos"))
			{
				JSONArray jUserPhotosArray = jObject.getJSONArray("UserPhotos");
				this.UserPhotos = new String[jUserPhotosArray.length()];
				// Both arrays get the same length, so UserPhotoTexts[i] always matches
				// UserPhotos[i].
				this.UserPhotoTexts = new String[jUserPhotosArray.length()];
				for(int i=0; i< jUserPhotosArray.length(); i++)
				{
					this.UserPhotos[i] = jUserPhotosArray.getJSONObject(i).getString("Data");
					// A missing "Text" becomes "", so a fully read array has no null texts.
					if (jUserPhotosArray.getJSONObject(i).has("Text"))
					{
						this.UserPhotoTexts[i] = jUserPhotosArray.getJSONObject(i).getString("Text");
					}
					else
					{
						this.UserPhotoTexts[i] = "";
					}
				}
			}
			// Same precedence as the list loader: "Thumbnail" first, then "ThumbnailUrl" with a
			// relative-path prefix.
			if(jObject.has("Thumbnail"))
			{
				this.Thumbnail = jObject.getString("Thumbnail");
			}
			else if (jObject.has("ThumbnailUrl"))
			{
				if (jObject.getString("ThumbnailUrl").regionMatches(true, 0, "http", 0, 4))
				{
					this.Thumbnail = jObject.getString("ThumbnailUrl");
				}
				else
				{
					this.Thumbnail = activity.getString(R.string.url) + jObject.getString("ThumbnailUrl");
				}				
			}
			// -1 again marks a missing availability ratio.
			if(jObject.has("AvailabilityRatio"))
			{
				this.AvailabilityRatio = jObject.getInt("AvailabilityRatio");
			}
			else
				this.AvailabilityRatio = -1;
			
			// From here to the end, the rating and voting rules match the list loader step for
			// step, including the reset, the divide by five and by four, and the top-level
			// overrides.
			this.AverageRating_TA = 0;
			
			if(jObject.has("RatingInfo"))
			{
				this.ReviewsCount = (jObject.getJSONObject("RatingInfo").has("ReviewsCount")) ?
						jObject.getJSONObject("RatingInfo").getInt("ReviewsCount") : 0;
				this.AmbienceRating = 0.0d;
				this.FoodRating = 0.0d;
				this.ServiceRating = 0.0d;
				this.ToiletsRating = 0.0d;
				this.ValueRating = 0.0d;
				if (jObject.getJSONObject("RatingInfo").has("AmbienceRating"))
					this.AmbienceRating = jObject.getJSONObject("RatingInfo").getDouble("AmbienceRating");
				if (jObject.getJSONObject("RatingInfo").has("FoodRating"))
					this.FoodRating = jObject.getJSONObject("RatingInfo").getDouble("FoodRating");
				if (jObject.getJSONObject("RatingInfo").has("ServiceRating"))
					this.ServiceRating = jObject.getJSONObject("RatingInfo").getDouble("ServiceRating");
				if (jObject.getJSONObject("RatingInfo").has("ToiletsRating"))
					this.ToiletsRating = jObject.getJSONObject("RatingInfo").getDouble("ToiletsRating");
				if (jObject.getJSONObject("RatingInfo").has("ValueRating"))
					this.ValueRating = jObject.getJSONObject("RatingInfo").getDouble("ValueRating");
				this.AverageRating = (this.AmbienceRating + this.FoodRating + this.ServiceRating + this.ToiletsRating + this.ValueRating) / 5;

				this.ReviewsCount_TA = (jObject.getJSONObject("RatingInfo").has("ReviewsCountTA")) ?
						jObject.getJSONObject("RatingInfo").getInt("ReviewsCountTA") : 0;
				this.AmbienceRating_TA = 0.0d;
				this.FoodRating_TA = 0.0d;
				this.ServiceRating_TA = 0.0d;
				this.ValueRating_TA = 0.0d;
				if (jObject.getJSONObject("RatingInfo").has("AmbienceRatingTA"))
					this.AmbienceRating_TA = jObject.getJSONObject("RatingInfo").getDouble("AmbienceRatingTA");
				if (jObject.getJSONObject("RatingInfo").has("FoodRatingTA"))
					this.FoodRating_TA = jObject.getJSONObject("RatingInfo").getDouble("FoodRatingTA");
				if (jObject.getJSONObject("RatingInfo").has("ServiceRatingTA"))
					this.ServiceRating_TA = jObject.getJSONObject("RatingInfo").getDouble("ServiceRatingTA");
				if (jObject.getJSONObject("RatingInfo").has("ValueRatingTA"))
					this.ValueRating_TA = jObject.getJSONObject("RatingInfo").getDouble("ValueRatingTA");
				this.AverageRating_TA = (this.AmbienceRating_TA + this.FoodRating_TA + this.ServiceRating_TA + this.ValueRating_TA) / 4;
				if (jObject.getJSONObject("RatingInfo").has("AverageRatingTA"))
					this.AverageRating_TA = jObject.getJSONObject("RatingInfo").getDouble("AverageRatingTA");
			}
			else
			{
				this.ReviewsCount = 0;
				this.AmbienceRating = 0.0d;
				this.FoodRating = 0.0d;
				this.ServiceRating = 0.0d;
				this.ToiletsRating = 0.0d;
				this.ValueRating = 0.0d;

				this.ReviewsCount_TA = 0;
				this.AmbienceRating_TA = 0.0d;
				this.FoodRating_TA = 0.0d;
				this.ServiceRating_TA = 0.0d;
				this.ValueRating_TA = 0.0d;

				if (jObject.has("AverageRating"))
					this.AverageRating = jObject.getDouble("AverageRating");
				
			}
			// The top-level value again overrides both the computed and the nested _TA average.
			if (jObject.has("AverageRatingTA"))
				this.AverageRating_TA = jObject.getDouble("AverageRatingTA");
			
			if(jObject.has("VotingInfo"))
			{				
				this.PositiveVotes = (jObject.getJSONObject("VotingInfo").has("PositiveVotes")) ?
						jObject.getJSONObject("VotingInfo").getInt("PositiveVotes") : 0;
				// A missing "TotalVotes" throws here; this is the last step, so only TotalVotes is
				// left unset.
				this.TotalVotes = jObject.getJSONObject("VotingInfo").getInt("TotalVotes");
			}
			
		}catch(JSONException e)
		{
			// Parsing stops silently at the first JSONException, with earlier fields already
			// written.
			e.printStackTrace();
		}
	}

	/**
	 * Orders by increasing Distance, so sorting a list puts the nearest restaurant first; a null
	 * argument throws NullPointerException.
	 */
	@Override
	public int compareTo(Restaurant another) {

		// Distances 1.2 and 3.5 return -1. Equal distances, or a NaN on either side, fail both
		// tests and return 0.
		if (this.Distance < another.Distance)
			return -1;
		else
		{
			if (this.Distance > another.Distance)
				return 1;
			else
				return 0;
		}
	}
}
