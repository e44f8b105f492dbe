/*
 * Holds one country parsed from a JSON object: its name, code, cities, and a cost-range lookup
 * kept under COST_RANGES in a CodeGroup without a context, read through getCostRange.
 */
package com.valvivia.restaurantguide.Logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country
{
	public String Name;
	public String CountryCode;
	public CountryCity[] countryCityList;
	public CodeGroup CostRanges;
	
	public Country()
	{	
	}
	
	/**
	 * Copies the name and code and shares the same CostRanges instance. The city list is not
	 * copied and stays null.
	 */
	public Country(Country c)
	{
		 if(c != null)
		 {
			 this.Name = c.Name; 
			 this.CountryCode = c.CountryCode;
			 this.CostRanges = c.CostRanges; 
		 }
	}
	
	/**
	 * Sets each field only when its key is present. A JSONException keeps the fields already set
	 * before it.
	 */
	public void loadCountryData(JSONObject jObject)
	{		
		JSONArray jArray;
		
		try 
		{	
			if(jObject.has("Country"))
				this.Name = jObject.getString("Country");
			
			if(jObject.has("CountryCode"))
				this.CountryCode = jObject.getString("CountryCode");
			
			if(jObject.has("Cities"))
			{
				jArray = jObject.getJSONArray("Cities");
				this.countryCityList = new CountryCity[jArray.length()];
				   
				for(int i = 0; i < jArray.length();i++)
				{
					CountryCity countryCity = new CountryCity();
					countryCity.loadCountryCityData(jArray.getJSONObject(i));
					this.countryCityList[i] = countryCity;
				}
			}
			
			if(jObject.has("CostRanges"))
			{
				this.CostRanges = new CodeGroup();
				this.CostRanges.loadCodeGroupData("COST_RANGES", jObject.getJSONArray("CostRanges"));
			}
			
			 
		} 
		catch (JSONException e)
		{			
			e.printStackTrace();
		}		
	}
	
	public String getCostRange(String key)
	{
		if(this.CostRanges == null)
			return null;
		else
		{
			return this.CostRanges.getValueForKey(key, "COST_RANGES");
		}
	}
}
