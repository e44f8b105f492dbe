/*
 * Holds one location, filled from a JSON object by loadLocationDetails or copied field by field
 * from another instance by the copy constructor.
 */
package com.valvivia.restaurantguide.Logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CLocation implements Serializable
{
	private static final long serialVersionUID = -7964744461134731857L;

	public int LocationId;
	public int RestaurantCount;
	public String Name;
	public String FullName;
	public int AreaDiameter;
	public int Radius;
	public boolean IsTerritory;
	public double Latitude;
	public double Longitude;
	public String ParentLocation;
	public String Thumbnail;
	public int Value;
	
	public CLocation()
	{
		super();
	}
	
	/**
	 * A null source leaves every field at its Java default (0, false or null).
	 */
	public CLocation(CLocation l)
	{
		super(); 
		if (l != null) {
			LocationId = l.LocationId; 
			RestaurantCount = l.RestaurantCount; 
			Name = l.Name;
			FullName = l.FullName;
			AreaDiameter = l.AreaDiameter;
			Radius = l.Radius;
			IsTerritory = l.IsTerritory;
			Latitude = l.Latitude;
			Longitude = l.Longitude;
			ParentLocation = l.ParentLocation;
			Thumbnail = l.Thumbnail;
			Value = l.Value;
		}
	}
	
	public void loadLocationDetails(JSONObject jObject)
	{
		try {	
			// Id, Name, Latitude and Longitude use get* and throw when missing; the catch then
			// keeps the fields set so far, leaves the rest unchanged and skips the reset of Value.
			LocationId = jObject.getInt("Id");
			
			// RestaurantCount falls back to 0, but the other optional fields keep their previous
			// values when their key is absent.
			RestaurantCount = 0;
			if (jObject.has("RestaurantCount"))
				RestaurantCount = jObject.getInt("RestaurantCount");
			
			Name = jObject.getString("Name");

			if (jObject.has("FullName"))
				FullName = jObject.getString("FullName");
			
			if (jObject.has("AreaDiameter"))
			AreaDiameter = jObject.getInt("AreaDiameter");
			
			if (jObject.has("Radius"))
				Radius = jObject.getInt("Radius");
			
			if (jObject.has("IsTerritory"))
				IsTerritory = jObject.getBoolean("IsTerritory");

			Latitude = jObject.getDouble("Latitude");
			Longitude = jObject.getDouble("Longitude");
			
			if (jObject.has("ParentLocation"))
				ParentLocation = jObject.getString("ParentLocation");
			
			if (jObject.has("Thumbnail"))
				Thumbnail = jObject.getString("Thumbnail");
			
			// Value is never read from the JSON; each load that finishes without an exception sets
			// it to 0.
			Value = 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}	 
	}

}
