/*
 * Loads named groups of key-to-text pairs, keeps them in memory in Groups, and saves each raw JSON
 * response in SharedPreferences. loadCodeGroup sets type first, then either sends a stored
 * response straight to loadCodeGroupCompleted or asks DataServices for it. loadCodeGroupCompleted
 * parses the response, caches the group, stores it, and calls back the Activity that type selects.
 * loadCodeGroupData fills Groups from an already parsed array, with no callback or storage, and
 * the getters read Groups.
 */
package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.valvivia.restaurantguide.AdvancedSearchActivity;
import com.valvivia.restaurantguide.FilterActivity;
import com.valvivia.restaurantguide.HomeActivity;
import com.valvivia.restaurantguide.MainActivity;
import com.valvivia.restaurantguide.MyFavouritesActivity;
import com.valvivia.restaurantguide.PromotionLocationsActivity;
import com.valvivia.restaurantguide.PromotionsActivity;
import com.valvivia.restaurantguide.RestaurantDetailsActivity;
import com.valvivia.restaurantguide.RestaurantLocationsActivity;
import com.valvivia.restaurantguide.RestaurantsListActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance has one callback target, applicationContext plus type. The context must be the
 * Activity class that type names, because every callback casts it to that class.
 */
public class CodeGroup
{
	 /**
	  * Maps a group name to its Map of Key to Text. A CUISINE_REGION load also adds
	  * CUISINE_REGION_PARENT, which maps Key to Data, or to null when an entry has no Data.
	  */
	 Map<String, Object> Groups;
	 /**
	  * Set by loadCodeGroup, and picks which Activity class gets the completed or failed callback.
	  * A value that matches no branch means no callback is made.
	  */
	 private String type;
	 /**
	  * Name of the private preferences file that keeps each group's raw JSON response under the
	  * group name.
	  */
	 public static final String CODEGROUP_PREFS_NAME = "CodeGroupPrefs";
	 
	 /**
	  * Leaves Groups and applicationContext null, so the instance can only be used with
	  * loadCodeGroupData and the getters, as Country does.
	  */
	 public CodeGroup()
	 {
		
	 }
	 
	 public CodeGroup(Context _applicationContext)
	 {
		 applicationContext = _applicationContext;
		 Groups = new HashMap<String, Object>();
	 }
	 
	 /**
	  * Shares the context and callback type, but Groups stays null here.
	  */
	 public CodeGroup(CodeGroup c)
	 {
		 applicationContext = c.applicationContext; 
		 type = c.type;
	 }
	 
	 private Context applicationContext;
	 
	 //Serialize an object and save it as a String. 
	 public static String objectToString(Serializable object)
	 {
	      // Java-serializes the object and then Base64-encodes the bytes. Returns null if writing
	      // fails, for example when part of the object graph is not serializable.
	      ByteArrayOutputStream bo = new ByteArrayOutputStream();
	      String object2string;
	      try
	      {
	          ObjectOutputStream so = new ObjectOutputStream(bo);
	          so.writeObject(object);
	          byte[] bArray = bo.toByteArray();
	        
	          bo.close();

	          bo = new ByteArrayOutputStream();
	          
	          BufferedOutputStream bufferedOut = new BufferedOutputStream( bo ); 
	   
	          bufferedOut.write( bArray );
	          bufferedOut.close();
	          bo.close();
	          
	          object2string = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
	      } catch (IOException e) { e.printStackTrace(); object2string = null; }
	     
	      return object2string;
	 }

	 //Deserialize a String going back to an object. 
	 public static Object stringToObject(String encodedObject)
	 {
	     Object object = null;
	     try
	     {
	         // Reverses objectToString. Any failure, such as bad Base64, a corrupt stream or an
	         // unknown class, is printed and null is returned.
	         object = new ObjectInputStream(
	                       new BufferedInputStream(
	                       new ByteArrayInputStream(Base64.decode(encodedObject, Base64.DEFAULT)))).readObject();
	     } catch (Exception e) { e.printStackTrace(); }
	     return object;
	 }
	 
	 /**
	  * Returns false for a null response or malformed JSON, and true otherwise. The Activity
	  * chosen by type gets the matching call: loadCodeGroupCompleted(false), loadCodeGroupFailed()
	  * or loadCodeGroupCompleted(true).
	  */
	 public boolean loadCodeGroupCompleted(String responseString)
	 {
		 boolean result;
		 Log.i("loadCodeGroupCompleted", String.valueOf(responseString));
		 if(responseString == null)
		 {
			if(type == "Home") ((HomeActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "RestaurantDetails") ((RestaurantDetailsActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "MyFavourites") ((MyFavouritesActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "Filter") ((FilterActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "AdvancedSearch") ((AdvancedSearchActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "Main") ((MainActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "RestaurantsList") ((RestaurantsListActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "RestaurantLocations") ((RestaurantLocationsActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "PromotionLocations") ((PromotionLocationsActivity)applicationContext).loadCodeGroupCompleted(false);
			else if(type == "Promotions") ((PromotionsActivity)applicationContext).loadCodeGroupCompleted(false);
			
			result = false;
		 }
		 else
		 {
			JSONArray jArray;
			String codeGroupName;
			String[] groupPath = null;
			try 
			{
				// Expects an array of objects, each with Key, Text and Group. A missing field
				// throws JSONException, which ends the load before anything is cached.
				jArray = new JSONArray(responseString);
				Map<String, String> group = new HashMap<String, String>();
				Map<String, String> group_parent = new HashMap<String, String>();
				
				int i = 0;
				for(i = 0; i < jArray.length();i++)
				{
					JSONObject jObject = jArray.getJSONObject(i);

					group.put(jObject.getString("Key"),jObject.getString("Text"));
					
					// Each pass overwrites groupPath, so the group name comes only from the last
					// element.
					groupPath = jObject.getString("Group").split("\\/");					
				}
				
				// An empty array names no group, so nothing is cached or persisted for it.
				codeGroupName = groupPath == null ? "" : groupPath[groupPath.length - 1]; 
				
				// The name is the last path segment, so Group "Lookups/CUISINE_REGION" gives
				// CUISINE_REGION, compared without regard to case. Only that group also gets a
				// parent map.
				if(codeGroupName.equalsIgnoreCase("CUISINE_REGION"))
				{
					for(i = 0; i < jArray.length();i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						
						if(jObject.has("Data"))
						{
							group_parent.put(jObject.getString("Key"),jObject.getString("Data"));
						}
						else
						{
							// An entry without Data still gets a key, with null as its parent.
							group_parent.put(jObject.getString("Key"),null);
						}
					}
				}
				
				// After the loops, i equals the array length, so a group is stored only for a
				// non-empty response. Reloading a group replaces its earlier map.
				if(i > 0)
				{
					Groups.put(codeGroupName, group);
					
					if(codeGroupName.equalsIgnoreCase("CUISINE_REGION"))
					{
						Groups.put("CUISINE_REGION_PARENT", group_parent);
					}
				}
				
				// The raw response is persisted so that a later loadCodeGroup for this name is
				// served from preferences without going to DataServices.
				SharedPreferences preferences = this.applicationContext.getSharedPreferences(CODEGROUP_PREFS_NAME, Context.MODE_PRIVATE);
		    	SharedPreferences.Editor editor = preferences.edit();
		    	// The response is written even when it came from preferences, which rewrites the
		    	// same value. The key is the parsed name, so loadCodeGroup finds it only when the
		    	// requested name equals the last Group segment.
		    	if (groupPath != null) editor.putString(codeGroupName, responseString);
		    	editor.commit();
				
				result = true;
				
				// The callback runs after caching and storing, so the Activity can read the group
				// at once through getCodeGroup.
				if(type == "Home") ((HomeActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "RestaurantDetails") ((RestaurantDetailsActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "MyFavourites") ((MyFavouritesActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "Filter") ((FilterActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "AdvancedSearch") ((AdvancedSearchActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "Main") ((MainActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "RestaurantsList") ((RestaurantsListActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "RestaurantLocations") ((RestaurantLocationsActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "PromotionLocations") ((PromotionLocationsActivity)applicationContext).loadCodeGroupCompleted(true);
				else if(type == "Promotions") ((PromotionsActivity)applicationContext).loadCodeGroupCompleted(true);
			} 
			catch (JSONException e)
			{
				// Malformed JSON or a missing field ends up here. Groups and preferences are left
				// as they were, because both are written only after parsing succeeds.
				if(type == "Home") ((HomeActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "RestaurantDetails") ((RestaurantDetailsActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "MyFavourites") ((MyFavouritesActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "Filter") ((FilterActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "AdvancedSearch") ((AdvancedSearchActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "Main") ((MainActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "RestaurantsList") ((RestaurantsListActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "RestaurantLocations") ((RestaurantLocationsActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "PromotionLocations") ((PromotionLocationsActivity)applicationContext).loadCodeGroupFailed();
				else if(type == "Promotions") ((PromotionsActivity)applicationContext).loadCodeGroupFailed();
				
				e.printStackTrace();
				result = false;
			}		 
				
		 }
		 
		 return result;
	 }
	 
	 /**
	  * Passes a load failure on to the Activity chosen by the type that loadCodeGroup set.
	  */
	 public void loadCodeGroupFailed()
	 {
		if(type == "Home") ((HomeActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "RestaurantDetails") ((RestaurantDetailsActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "MyFavourites") ((MyFavouritesActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "Filter") ((FilterActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "AdvancedSearch") ((AdvancedSearchActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "Main") ((MainActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "RestaurantsList") ((RestaurantsListActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "RestaurantLocations") ((RestaurantLocationsActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "PromotionLocations") ((PromotionLocationsActivity)applicationContext).loadCodeGroupFailed();
		else if(type == "Promotions") ((PromotionsActivity)applicationContext).loadCodeGroupFailed();
	 }
	 
	 /**
	  * Removes only the stored response, so the next loadCodeGroup for this name goes to
	  * DataServices. The in-memory entry in Groups stays.
	  */
	 public void clearCodeGroup(String codeGroupName)
	 {
		SharedPreferences preferences = this.applicationContext.getSharedPreferences(CODEGROUP_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(codeGroupName);
		editor.commit(); 
	 }
	 
	 /**
	  * type selects which Activity receives the callbacks. It is set first because a cache hit
	  * reports back before this method returns.
	  */
	 public void loadCodeGroup(String codeGroupName, String type)
	 {
		 this.type = type;
		 		 
		 SharedPreferences preferences = this.applicationContext.getSharedPreferences(CODEGROUP_PREFS_NAME, Context.MODE_PRIVATE);
		 
		 if(preferences.getString(codeGroupName, null) != null)
		 {
			 loadCodeGroupCompleted(preferences.getString(codeGroupName, null));
		 }
		 else
		 {
			 // No stored response, so the name, the context and this instance go to DataServices.
			 DataServices dataService = new DataServices();
			 dataService.loadCodeGroup(codeGroupName, this.applicationContext, this);
		 }
	 }
	 
	 /**
	  * Builds the Key-to-Text map from an already parsed array and stores it under the name passed
	  * in, not the Group field. There is no storage and no callback. An empty array stores
	  * nothing, and a JSONException partway through drops the partial map.
	  */
	 public void loadCodeGroupData(String codeGroupName, JSONArray jArray)
	 {
		 if(this.Groups == null)
			 this.Groups = new HashMap<String, Object>();
		 
		try
		{
			Map<String, String> group = new HashMap<String, String>();
			
			int i = 0;
			for(i = 0; i < jArray.length();i++)
			{
				JSONObject jObject = jArray.getJSONObject(i);
				
				group.put(jObject.getString("Key"),jObject.getString("Text"));
			}
			if(i > 0)
				this.Groups.put(codeGroupName, group);
		}
		catch(JSONException e)
		{
			
		}
	 }
	 
	 /**
	  * Returns null when the group is not loaded or does not have the key. Groups must already
	  * exist, created by a context constructor or by loadCodeGroupData.
	  */
	 public String getValueForKey(String key, String codeGroup)
	 {
		 Map<String, String> group = (Map<String, String>)this.Groups.get(codeGroup);
		 
		 if(group == null)
			 return null;
		 else
			 return group.get(key);
	 }
	 
	 public Map<String, String> getCodeGroup(String codeGroup)
	 {
		// Returns the stored map itself, or null when the group is not loaded. The cast is
		// unchecked, so CUISINE_REGION_PARENT comes back typed as a map of Key to Data.
		return (Map<String, String>)this.Groups.get(codeGroup);
	 }
}
