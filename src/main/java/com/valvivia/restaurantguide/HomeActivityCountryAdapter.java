/*
 * Lists the activity's countries alphabetically by name, each with its flag, and highlights the
 * one whose array index equals appState.countryIndex. UpdateList builds a name-to-index map from
 * appState.countryList. getView and onItemClick both turn a list position back into the array
 * index through that map's sorted keys, so the map must be rebuilt whenever the country array
 * changes. The activity passed in must be a HomeActivity.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.ImageLoader;

import java.util.Set;
import java.util.TreeMap;

public class HomeActivityCountryAdapter extends BaseAdapter
{
	private static LayoutInflater inflater = null;
	private ImageLoader imageLoader;
	private Activity activity;
	/**
	 * Maps each country name to its index in countryList, held as a string. TreeMap ordering gives
	 * alphabetical rows, and countries that share a name collapse into one row.
	 */
	private TreeMap<String, String> sortedCountries;
	private Toast toast;
	
	public HomeActivityCountryAdapter(Activity a) 
	{
		activity = a;
		
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UpdateList();
	}
	
	public void UpdateList()
	{
		// Starts empty, so getCount returns 0 while countryList is null, and notifyDataSetChanged
		// is skipped in that case.
		sortedCountries = new TreeMap<String, String>();
		
		if(((HomeActivity)activity).appState.countryList != null)
		{
			TreeMap<String, String> tmpMap = new TreeMap<String, String>();
			for(int i=0;i<((HomeActivity)activity).appState.countryList.length;i++)
			{
				tmpMap.put(""+i, ((HomeActivity)activity).appState.countryList[i].Name);
			}
		
			sortedCountries = new TreeMap<String, String>();
			for (String key: tmpMap.keySet()) 
			{
				// Inverts index-to-name into name-to-index: Peru at 0 and Chile at 1 give
				// {Chile=1, Peru=0}.
				sortedCountries.put(tmpMap.get(key), key);
			}
			
			notifyDataSetChanged();
		}
	}
	
    public int getCount() 
    {
    	return sortedCountries.size();
    }

    public Object getItem(int position) 
    {
    	return position;
    }

    public long getItemId(int position) 
    {
    	return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View vi = inflater.inflate(R.layout.mainactivitycountryitem, null);
    	
    	ViewHolder holder= new ViewHolder();
		holder.text=(TextView)vi.findViewById(R.id.text);
		holder.flag=(ImageView)vi.findViewById(R.id.flag);
		    	
    	Set<String> keys = sortedCountries.keySet();
    	// Maps the row to the array index: with {Chile=1, Peru=0}, position 0 takes the key Chile
    	// and yields 1, so the rest of the method reads countryList[1].
    	position = Integer.parseInt(sortedCountries.get(keys.toArray()[position]));
    	
    	holder.text.setText(((HomeActivity)activity).appState.countryList[position].Name);
    	
    	// Looks up a drawable named flag_ plus the lowercased country code, e.g. flag_pe;
    	// getIdentifier returns 0 when no such drawable exists.
    	int resID = ((HomeActivity)activity).getDrawableResource(activity, "flag_"+((HomeActivity)activity).appState.countryList[position].CountryCode.toLowerCase());
    	holder.flag.setImageResource(resID); 
    	
    	// Bold black text marks the currently selected country.
    	if(((HomeActivity)activity).appState.countryIndex == position)
    	{
    		holder.text.setTypeface(null ,Typeface.BOLD);
    		holder.text.setTextColor(Color.BLACK);  
    	}
    	
    	return vi;
    }
    
    //TO GET A DRAWABLE BY NAME OF THE DRAWABLE RESOURCE
  	public int getDrawableResource(Context context, String drawableName)
  	{
  		return context.getResources().getIdentifier(drawableName, "drawable", "com.valvivia.restaurantguide");
  	}

    public void onItemClick(int position) 
    {
    	Set<String> keys = sortedCountries.keySet();
    	// Uses the same position-to-index translation as getView, so the tapped row selects the
    	// country it shows. The stored city id and name are then cleared, the picker is hidden and
    	// the filter bar is redrawn.
    	position = Integer.parseInt(sortedCountries.get(keys.toArray()[position]));
    	
        ((HomeActivity)activity).setCountry(position);
        
      	((HomeActivity)activity).appState.cityId = null;
      	((HomeActivity)activity).appState.cityName = null;
      	((HomeActivity)activity).countryPicker.setVisibility(View.INVISIBLE);
      	
      	((HomeActivity)activity).displayFilterBarStatus();
    }
    
    public static class ViewHolder
    {
    	public TextView text;
    	public ImageView flag; 
    }
}
