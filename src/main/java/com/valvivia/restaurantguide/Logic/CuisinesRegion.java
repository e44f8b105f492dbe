/*
 * Holds one cuisine region with a parent link, depth and child ids. loadCuisinesRegionData fills
 * only Id and Name from JSON and leaves ParentId, depth and ChildrenIds untouched.
 */
package com.valvivia.restaurantguide.Logic;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CuisinesRegion
{
	public String Id;
	public String Name;
	public String ParentId;
	public int depth;
	public ArrayList<String> ChildrenIds;
	
	public CuisinesRegion()
	{
		this.depth = 0;
		this.ChildrenIds = new ArrayList<String>();
	}
	
	/**
	 * Copies the single-value fields but starts with an empty ChildrenIds. A null source leaves
	 * ChildrenIds null and depth 0.
	 */
	public CuisinesRegion(CuisinesRegion c)
	{
		 if(c != null)
		 {
			 this.Id = c.Id; 
			 this.Name = c.Name;
			 this.ParentId = c.ParentId;
			 this.depth = c.depth;
			 this.ChildrenIds = new ArrayList<String>();
		 }
	}
	
	public void loadCuisinesRegionData(JSONObject jObject)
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
