/*
 * Lists either the countries, alphabetically by name with a flag, or the cities of the currently
 * selected country, reading everything from the MainActivity's shared appState. UpdateList must
 * run first: it sets the mode string and builds the name-to-index map that getCount, getView and
 * onItemClick use to turn a row position back into an index in countryList. A click in country
 * mode selects the country and makes its first city the default; a click in city mode hands the
 * position to MainActivity.loadCity.
 */
package com.valvivia.restaurantguide;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.Country;

import java.util.Set;
import java.util.TreeMap;

public class MainActivityAdapter extends BaseAdapter 
{
	private Activity activity;
	private LayoutInflater inflater=null;

    /**
     * List mode, matched case-insensitively against "COUNTRY" and "COUNTRYCITY"; while it is null
     * the list has no rows.
     */
    private String type = null;
	
    /**
     * Country name mapped to its index in appState.countryList, kept as a decimal string; the
     * TreeMap's key order gives the alphabetical row order.
     */
    private TreeMap<String,String> sortedCountries;

    public MainActivityAdapter(Activity a) 
	{
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //Update the adapter's List
    public void UpdateList(String type)
    {
        this.type = type;
         
        //Map each country name to its index in the country list, sorted by name
        sortedCountries = new TreeMap<String, String>();
        // Keys here are indices written as strings, so they iterate in string order ("0", "1",
        // "10", "2"), not numeric order.
        TreeMap<String, String> tmpMap = new TreeMap<String, String>();
        
        for (int i=0; i<((MainActivity)activity).appState.countryList.length; i++)
        	tmpMap.put(""+i, ((MainActivity)activity).appState.countryList[i].Name);
        
        sortedCountries = new TreeMap<String, String>();
    	// Inverting the map collapses duplicate names, and the index whose string comes last wins:
    	// equal names at indices 1 and 10 keep "10", but at indices 2 and 10 they keep "2".
    	for (Object key : tmpMap.keySet()) 
    		sortedCountries.put(tmpMap.get(key), (String)key);

        notifyDataSetChanged();
    }

    public int getCount() 
    { 
    	if (type == null) return 0;

    	// One row per name: countries sharing a name make one entry of sortedCountries.
    	if (type.equalsIgnoreCase("COUNTRY"))
        	return sortedCountries.size();

    	if (type.equalsIgnoreCase("COUNTRYCITY")) 
    	{
        	// City rows come from the country at appState.countryIndex; a null city array counts
        	// as zero rows.
        	Country country = ((MainActivity)activity).appState.countryList[((MainActivity)activity).appState.countryIndex];
        	return (country.countryCityList == null ? 0 : country.countryCityList.length); 
    	}

    	return 0;
    }
    
    /**
     * Rows are identified only by position; onItemClick maps a position back to a country or city.
     */
    public Object getItem(int position) { return position; }
    public long getItemId(int position) { return position; }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = convertView;
        ViewHolder holder = null;
        
        if (type.equalsIgnoreCase("COUNTRY")) 
        {
        	// A fresh row is inflated on every call, so convertView's earlier content is never
        	// reused.
        	view = inflater.inflate(R.layout.mainactivitycountryitem, null);
        	holder = new ViewHolder(); 
        	holder.text = (TextView) view.findViewById(R.id.text);
        	holder.flag = (ImageView) view.findViewById(R.id.flag);
        }
        
        if (type.equalsIgnoreCase("COUNTRYCITY")) 
        {
        	view = inflater.inflate(R.layout.mainactivitycountrycityitem, null);
        	holder = new ViewHolder(); 
        	holder.text = (TextView) view.findViewById(R.id.text);
        }
        
        view.setTag(holder);

        if (type.equalsIgnoreCase("COUNTRY"))
        {
        	Set<String> keys = sortedCountries.keySet();
        	// The position-th name in the TreeMap's ascending, case-sensitive String order is this
        	// row; the string stored with it is parsed back to the countryList index.
        	int pIndex = Integer.parseInt(sortedCountries.get(keys.toArray()[position]));
            // Label and flag are looked up by resource names built from the country code, e.g.
            // code "ES" gives string "Main_Label_Country_ES" and drawable "flag_es".
            holder.text.setText(activity.getString(((MainActivity)activity).getStringResource(activity,"Main_Label_Country_" + ((MainActivity)activity).appState.countryList[pIndex].CountryCode)));
            int drawableId = ((MainActivity)activity).getDrawableResource(activity,"flag_" + ((MainActivity)activity).appState.countryList[pIndex].CountryCode.toLowerCase());
            holder.flag.setImageResource(drawableId);
        }
        
        if (type.equalsIgnoreCase("COUNTRYCITY"))
            holder.text.setText(((MainActivity)activity).appState.countryList[((MainActivity)activity).appState.countryIndex].countryCityList[position].Name);
        
        return view;
    }

    public static class ViewHolder 
    {
		public TextView text;
		public ImageView flag;
    }

    public void onItemClick(int position)
    {
    	if (type.equalsIgnoreCase("COUNTRY"))
    	{
    		Set<String> keys = sortedCountries.keySet();
        	int pIndex = Integer.parseInt(sortedCountries.get(keys.toArray()[position]));

        	((MainActivity)activity).setCountry(pIndex);
    
    		// Reads appState.countryIndex as setCountry leaves it. That country's first city
    		// becomes the current city, and both city fields are cleared when it has no cities.
    		if (((MainActivity)activity).appState.countryList[((MainActivity)activity).appState.countryIndex].countryCityList != null &&
    			((MainActivity)activity).appState.countryList[((MainActivity)activity).appState.countryIndex].countryCityList.length > 0)
    		{
    			((MainActivity)activity).appState.cityId = ((MainActivity)activity).appState.countryList[((MainActivity)activity).appState.countryIndex].countryCityList[0].Id;
    			((MainActivity)activity).appState.cityName = ((MainActivity)activity).appState.countryList[((MainActivity)activity).appState.countryIndex].countryCityList[0].Name;
    		}
    		else
    		{
    			((MainActivity)activity).appState.cityId = null;
    			((MainActivity)activity).appState.cityName = null;
    		}
    	}
    	else if (type.equalsIgnoreCase("COUNTRYCITY"))
    		((MainActivity)activity).loadCity(position);
    }

}
