/*
 * Builds the rows of a tickable filter list from one group of a CodeGroup, chosen by listType, and
 * keeps track of which ids are ticked. The constructor turns the group into sortedCuisines, a
 * TreeMap from a sort text to an id. getView and onItemClick find a row's id by taking the key at
 * that position in the map's order. Region lists also build a parent/child tree, so their rows
 * follow the tree and are indented by depth. selectedCuisines holds the ticked ids; onItemClick,
 * selectAll and selectNone change it and call notifyDataSetChanged so getView redraws the ticks.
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

import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.CuisinesRegion;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class FilterActivityAdapter extends BaseAdapter {

	private Activity activity;
	public HashMap<String, String> selectedCuisines;
	public TreeMap<String, String> sortedCuisines;
	private CodeGroup codeGroup;
	public TreeMap<String,CuisinesRegion> cuisinesRegions;
	
	private int type = 0; // can be 0: regions, 1: styles, 2: specials
	
    /**
     * Static, so every adapter shares one inflater. It is set only when a code group was given;
     * otherwise sortedCuisines stays null, getCount returns 0 and getView is never reached.
     */
    private static LayoutInflater inflater=null;
    
    public static class ViewHolder{
        public TextView text;
        public ImageView tick;
    }
    
    public FilterActivityAdapter(Activity a, CodeGroup cg, String[] scIds, int listType) { 

    	activity = a;
    	codeGroup = cg;
    	type = listType;

    	// fill list into treemap to sort alphabetically
        TreeMap<String,String> tmpCuisines = new TreeMap<String,String>();

        // Keyed by region id. getView reads depth and Name from here for region rows, so it is
        // filled only for listType 0.
        cuisinesRegions = new TreeMap<String,CuisinesRegion>();

    	if (codeGroup != null)
    	{
    		// A group whose load failed is missing from the code group and lists nothing.
    		if (listType == 0 && codeGroup.getCodeGroup("CUISINE_REGION") != null)
    		{
    	    	// load into CuisineRegion objects
            	for (Object sKey: codeGroup.getCodeGroup("CUISINE_REGION").keySet())
            	{
            		CuisinesRegion cr = new CuisinesRegion();
            		cr.depth = 0;
            		cr.Id = sKey.toString();
            		cr.Name = codeGroup.getCodeGroup("CUISINE_REGION").get(sKey);
            		// Ids with no entry in CUISINE_REGION_PARENT get a null ParentId and count as
            		// top-level regions.
            		cr.ParentId = codeGroup.getCodeGroup("CUISINE_REGION_PARENT").get(sKey);
            		cuisinesRegions.put(cr.Id, cr);
            	}
            	// compute depth and children ids
            	for (Object sKey: codeGroup.getCodeGroup("CUISINE_REGION").keySet())
            	{
            		CuisinesRegion cr = cuisinesRegions.get(sKey.toString());
                	if (cr.ParentId != null)
                	{   
                		// This runs only after the first loop has put every region into the map,
                		// so a parent that comes later in key order is already present.
                		cuisinesRegions.get(cr.ParentId).ChildrenIds.add(cr.Id);

                		// compute depth                		
                		CuisinesRegion crtemp = cr;
                		// depth ends as the number of ancestors: a region under a region under a
                		// root gets 2.
                		while (crtemp.ParentId != null)
                		{
                			cr.depth++;
                			crtemp = cuisinesRegions.get(crtemp.ParentId);
                		}
                	}
            	}
            	
            	// write list to tmpCuisines
            	int i = 0;
            	for (Object sKey: codeGroup.getCodeGroup("CUISINE_REGION").keySet())
            	{
            		CuisinesRegion cr = cuisinesRegions.get(sKey.toString());
            		if (cr.ParentId == null)
            		{
            			// Each root gets its own prefix, and children and grandchildren fill the
            			// lower digits: the second child of the first root is 10002000, and that
            			// child's first child is 10002001. Starting at 10 keeps prefixes at eight
            			// digits for i up to 89, so the string order of the keys matches the
            			// numeric order and each root is followed by its own subtree.
            			int pathindex = (10+i)*1000000;
            			tmpCuisines.put(cr.Id, pathindex + " " + cr.Name);

            			if (cr.ChildrenIds != null && cr.ChildrenIds.size() > 0)
            			{
            				for (int j=0; j<cr.ChildrenIds.size(); j++)
            				{
            					CuisinesRegion cr2 = cuisinesRegions.get(cr.ChildrenIds.get(j));
                    			pathindex = (10+i)*1000000 + (j+1) * 1000;
                    			tmpCuisines.put(cr2.Id, pathindex + " " + cr2.Name);

                    			if (cr2.ChildrenIds != null && cr2.ChildrenIds.size() > 0)
                    			{
                    				for (int k=0; k<cr2.ChildrenIds.size(); k++)
                    				{
                    					CuisinesRegion cr3 = cuisinesRegions.get(cr2.ChildrenIds.get(k));
                            			pathindex = (10+i)*1000000 + (j+1)*1000 + (k+1);
                            			tmpCuisines.put(cr3.Id, pathindex + " " + cr3.Name);                    				
                    				}
                    			}
            				}
            			}
            			i+=1;
            		}
            	}
            	
    		}
    		// Style and special groups go in unchanged, as id to name.
    		if (listType == 1 && codeGroup.getCodeGroup("CUISINE_STYLE") != null) tmpCuisines.putAll(codeGroup.getCodeGroup("CUISINE_STYLE"));
    		if (listType == 2 && codeGroup.getCodeGroup("CUISINE_SPECIAL") != null) tmpCuisines.putAll(codeGroup.getCodeGroup("CUISINE_SPECIAL"));
    		
        	// reverse keys & values
    		sortedCuisines = new TreeMap<String,String>();
    		// After the swap the key is the sort text and the value is the id. For styles and
    		// specials this sorts rows by name, and when two ids share a text only the later one
    		// in id order is kept.
    		for (Object sKey: tmpCuisines.keySet())
    		{
    			sortedCuisines.put(tmpCuisines.get(sKey), (String)sKey);
    		}

    		selectedCuisines = new HashMap<String,String>();
    		
    		if (scIds != null)
    		{
	    		for (int i=0;i<scIds.length;i++)
	    		{
	    			// The tick only checks whether an id is a key, so the value here is just the
	    			// id itself.
	    			selectedCuisines.put(scIds[i], scIds[i]);
	    		}
    		}
    		else
    		{
    			// if no cuisineIds given, mark all items as selected
	    		selectedCuisines = new HashMap<String,String>();
	    		// Here the values are sort texts rather than ids; lookups go by key, so both forms
	    		// mark a row the same way.
	    		for (Object sKey: sortedCuisines.keySet())
	    		{
	    			selectedCuisines.put(sortedCuisines.get(sKey), (String) sKey);
	    		}    			
    		}
    		
        	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
   }

    /**
     * The count comes from sortedCuisines, which getView indexes by position. It can be smaller
     * than the code group: regions deeper than two levels and repeated texts get no row.
     */
    public int getCount() {
   		int result = 0;
   		
   		if (sortedCuisines != null) result = sortedCuisines.size();
   		
   		return result;
    }
    public Object getItem(int position) {
    	return position;
    }
    public long getItemId(int position) {
    	return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder;
    	
    	// A TreeMap key set iterates in sorted order, so indexing its array by position gives the
    	// same row that getCount counted and onItemClick toggles.
    	Set<String> keys = sortedCuisines.keySet();
    	
    	CuisinesRegion cr = null;
    	if (type == 0) cr = cuisinesRegions.get(sortedCuisines.get(keys.toArray()[position]));
    	
		// Region rows choose a layout by depth 1 or 2. Styles, specials and top-level regions use
		// the base layout.
		int layoutId = R.layout.filteractivityitem;
		if (type == 0)
		{
			if (cr.depth == 1) layoutId = R.layout.filteractivityitem2;
			else if (cr.depth == 2) layoutId = R.layout.filteractivityitem3;
		}
		// A new view is inflated on every call, so nothing from an earlier row carries over.
		View vi = inflater.inflate(layoutId, null);

    	// create new holder, assign view items
			holder = new ViewHolder();
			holder.tick = (ImageView)vi.findViewById(R.id.tick);
	        holder.text = (TextView)vi.findViewById(R.id.text);
	        // Region rows show only the Name, which hides the numeric sort prefix. The other lists
	        // show the key, which is already the name.
	        if (type == 0) holder.text.setText(cr.Name);
	        else holder.text.setText(keys.toArray()[position]+"");    	
	    	
        // show the tick only for selected items
        if (selectedCuisines.get(sortedCuisines.get(keys.toArray()[position])) == null)
        	holder.tick.setVisibility(View.INVISIBLE);
        else
        	holder.tick.setVisibility(View.VISIBLE);
        
        return vi;
    }
    
    class imageViewClickListener implements View.OnClickListener{           
        int position;
     
        public imageViewClickListener(int pos){
            position = pos;
        }
     
        public void onClick(View v) {
        	
        	
        }
    }
    
    
    /**
     * Toggles the clicked id. A HomeActivity is also told that the selection changed.
     */
    public void onItemClick(int position) 
    {
    	Set<String> keys = sortedCuisines.keySet();
    	
    	// The id at this position is looked up in selectedCuisines: if it is absent the row
    	// becomes ticked, otherwise it is unticked.
    	if (selectedCuisines.get(sortedCuisines.get(keys.toArray()[position])) == null)
    	{
    		// select  	
    		selectedCuisines.put(sortedCuisines.get(keys.toArray()[position]), (String) keys.toArray()[position]);
    	} else {
    		// deselect
    		selectedCuisines.remove(sortedCuisines.get(keys.toArray()[position]));
    	}
    	
    	// Redraws the rows so the tick matches the new selection before HomeActivity is told.
    	notifyDataSetChanged();
    	
    	if (activity instanceof HomeActivity) ((HomeActivity)activity).cuisinesChanged();
	} 
    
    public void selectAll()
    {
    	// mark all cuisineIds as selected
		selectedCuisines = new HashMap<String,String>();
		// Builds the same map shape as the constructor's select-all branch: each id maps to its
		// sort text.
		for (Object sKey: sortedCuisines.keySet())
		{
			selectedCuisines.put(sortedCuisines.get(sKey), (String) sKey);
		}
		notifyDataSetChanged();
    }
    public void selectNone()
    {
    	// clear the selection
		selectedCuisines = new HashMap<String,String>();
		// The map is replaced, not cleared, so any reference to the old public selectedCuisines
		// still holds the old ids.
		notifyDataSetChanged();
    }
	
}
