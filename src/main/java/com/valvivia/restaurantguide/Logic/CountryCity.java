/*
 * Holds a city's Id and Name, filled from JSON by loadCountryCityData. An absent key leaves its
 * field unchanged.
 */
package com.valvivia.restaurantguide.Logic;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryCity
{
	public String Id;
	public String Name;
	
	public CountryCity()
	{		
	}
	
	/**
	 * A null source leaves both fields null.
	 */
	public CountryCity(CountryCity c)
	{
		 if(c != null)
		 {
			 Id = c.Id; 
			 Name = c.Name;
		 }
	}
	
	public void loadCountryCityData(JSONObject jObject)
	{		
		try 
		{	
			if(jObject.has("Id"))
				this.Id = jObject.getString("Id");
			
			if(jObject.has("Name"))
				this.Name = jObject.getString("Name");
			
		} 
		catch (JSONException e)
		{			
			e.printStackTrace();
		}		
	}
	
}
