/*
 * Backs a checklist of cuisines for the advanced search screen, built from the code tables of a
 * CodeGroup. The constructor turns the chosen table into sortedCuisines, which maps a display or
 * sort string to an id in sorted order. getView, onItemClick and showTitle each find a row's id by
 * taking the key at that row's position. Ticks come from selectedCuisines, keyed by id, which
 * onItemClick, selectAll and selectNone edit and notifyDataSetChanged redraws. changesApply copies
 * the selection into selectedCuisinesTmp and changesCancel restores it from there, so edits can be
 * dropped.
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

/**
 * Adapter for one cuisine list chosen by type: 0 lists regions as an indented tree, 1 styles and 2
 * specials. Any other type lists nothing.
 */
public class AdvancedSearchCuisinesActivityAdapter extends BaseAdapter {
		 
	    private Activity activity;
	    /**
	     * Static, so every instance shares the inflater fetched by the most recent constructor.
	     */
	    private static LayoutInflater inflater=null;
	    private CodeGroup codeGroup;
	    /**
	     * Id to display string; an id counts as selected when it is present as a key, whatever its
	     * value.
	     */
	    public HashMap<String, String> selectedCuisines;
	    /**
	     * Snapshot of the selection, stored inverted by changesApply (display string to id);
	     * changesCancel inverts it back.
	     */
	    public HashMap<String, String> selectedCuisinesTmp;
	    /**
	     * Sort string to id, kept in string order; a row position indexes into its key set.
	     */
	    public TreeMap<String, String> sortedCuisines;
	    /**
	     * Region id to its tree node; only filled for type 0.
	     */
	    public TreeMap<String, CuisinesRegion> cuisinesRegions;
	    private int type;
	 
	    /**************** Creating the Adapter ****************/
	    public AdvancedSearchCuisinesActivityAdapter(Activity a, CodeGroup codeGroup, String[] selectedCuisineIds, int type) {
	    	this.activity = a;
	    	this.codeGroup = codeGroup;
	    	this.type = type;
	    	
	    	TreeMap<String, String> tmpMap = new TreeMap<String, String>();
	    	this.cuisinesRegions = new TreeMap<String, CuisinesRegion>();
	    	if (this.type == 0) {
	    		// The first pass makes one node per region with its parent id. Children and depth
	    		// need every node to exist, so they wait for the second pass.
	    		for (Object key : this.codeGroup.getCodeGroup("CUISINE_REGION").keySet()) {
	    			CuisinesRegion cr = new CuisinesRegion();
	    			cr.depth = 0;
	    			cr.Id = key.toString();
	    			cr.Name = this.codeGroup.getCodeGroup("CUISINE_REGION").get(key); 
	    			cr.ParentId = this.codeGroup.getCodeGroup("CUISINE_REGION_PARENT").get(key);
	    			this.cuisinesRegions.put(cr.Id, cr);
	    		}
	    		
	    		for (Object key : this.codeGroup.getCodeGroup("CUISINE_REGION").keySet()) {
	    			CuisinesRegion cr = this.cuisinesRegions.get(key.toString());
	    			if (cr.ParentId != null) {
	    				this.cuisinesRegions.get(cr.ParentId).ChildrenIds.add(cr.Id);
	    				CuisinesRegion crtemp = cr;
	    				// Depth counts ancestors by walking parent links, so a region whose parent
	    				// also has a parent gets depth 2.
	    				while (crtemp.ParentId != null) {
	    					cr.depth +=1;
	    					crtemp = this.cuisinesRegions.get(crtemp.ParentId);
	    				}
	    			}
	    		}
	    		
	    		// Sort keys encode the tree path: root index, child index, grandchild index
	    		int i = 0;
	    		for (Object key : this.codeGroup.getCodeGroup("CUISINE_REGION").keySet()) {
	    	    	CuisinesRegion cr = this.cuisinesRegions.get(key.toString());
	    	    	if (cr.ParentId == null) {
	    	    		// Root i gets the key "(i+10)*1000000 Name", e.g. "10000000 Name" for the
	    	    		// first root. Adding 10 keeps the number at eight digits for up to 90
	    	    		// roots, so string order matches numeric order.
	    	    		tmpMap.put(cr.Id, (i + 10) * 1000000 + " " + cr.Name);
	    	    		if (cr.ChildrenIds != null && cr.ChildrenIds.size() > 0) {
		    				for (int j = 0; j < cr.ChildrenIds.size(); j++) {
		    					CuisinesRegion cr2 = this.cuisinesRegions.get(cr.ChildrenIds.get(j));
		    					// The numbers add up before the space is appended, so the second
		    					// child of the first root gets "10002000 Name". It sorts after its
		    					// parent and before the next root. Up to 999 children fit in the
		    					// thousands slot.
		    					tmpMap.put(cr2.Id, (i + 10) * 1000000 + (j + 1) * 1000 + " " + cr2.Name);
		    					if (cr2.ChildrenIds != null && cr2.ChildrenIds.size() > 0) {
				    				for (int k = 0; k < cr2.ChildrenIds.size(); k++) {
				    					CuisinesRegion cr3 = this.cuisinesRegions.get(cr2.ChildrenIds.get(k));
				    					// The third grandchild under that child gets 10002003.
				    					// Regions deeper than this get no key and therefore no
				    					// row.
				    					tmpMap.put(cr3.Id, (i + 10) * 1000000 + (j + 1) * 1000 + (k + 1) + " " + cr3.Name);
			    					}
				    			}
			    			}
		    			}
		    			i++;
	    	    	}
	    		}
	    	}
	    	if (this.type == 1) {
	    		tmpMap.putAll(this.codeGroup.getCodeGroup("CUISINE_STYLE"));
	    	}
	    	if (this.type == 2) {
	    		tmpMap.putAll(this.codeGroup.getCodeGroup("CUISINE_SPECIAL"));
	    	}
	    	
	    	this.sortedCuisines = new TreeMap<String, String>();
	    	for(Object key : tmpMap.keySet()){
	    		// Inverting the map sorts rows by their string. Two entries with the same string
	    		// collapse into one, and the later id wins. For types 1 and 2 the string is the
	    		// table's value for the id.
	    		this.sortedCuisines.put(tmpMap.get(key), (String)key);
	    	}
	    	
	    	this.selectedCuisines = new HashMap<String, String>();
	    	this.selectedCuisinesTmp = new HashMap<String, String>();
	    	// The selection is keyed by id. A null array means every entry starts selected, and
	    	// the snapshot is then keyed by display string, as changesApply leaves it.
	    	if (selectedCuisineIds != null) {
	    		for (int i = 0; i < selectedCuisineIds.length; i++) {
	    			// Each given id maps to itself; an id need not match any listed row.
	    			this.selectedCuisines.put(selectedCuisineIds[i], selectedCuisineIds[i]);
	    			this.selectedCuisinesTmp.put(selectedCuisineIds[i], selectedCuisineIds[i]);
	    		}
	    	}
	    	else {
	    		this.selectedCuisines = new HashMap<String, String>();
	    		this.selectedCuisinesTmp = new HashMap<String, String>();
	    		for(Object key : this.sortedCuisines.keySet()){
	    			this.selectedCuisines.put(this.sortedCuisines.get(key), (String)key);
	    			this.selectedCuisinesTmp.put((String)key, this.sortedCuisines.get(key));
	    		}
	    	}
	    	inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	    	// One row per sortedCuisines entry, which getView indexes by position. Regions deeper
	    	// than two levels and repeated texts have none.
	    	return this.sortedCuisines.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        // Returns the position, not the entry; callers reach the entry through sortedCuisines.
	        return position;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    /******** Depends upon data size called for each row , Create each ListView row *******/
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	Set<String> keys = this.sortedCuisines.keySet();
	    	CuisinesRegion cr = null;
	    	if (this.type == 0) {
	    		// The row's id is the value under the key at this position; its node supplies the
	    		// depth and the plain name.
	    		cr = this.cuisinesRegions.get(this.sortedCuisines.get(keys.toArray()[position]));
	    	}
	    	
	        View view = null;
	 
	      	int layoutId=R.layout.filteractivityitem;
	    	
	      	// Depth picks the indented layout: depth 0 keeps the base item, and depths 1 and 2 use
	      	// the deeper ones.
	      	if (this.type == 0) {
		        if (cr.depth == 1) {
		        	layoutId=R.layout.filteractivityitem2;
		        }
		        else if (cr.depth == 2) {
		        	layoutId=R.layout.filteractivityitem3;
		        }
	      	}

        	// Each call inflates a new row, so the holder set as its tag is always new.
        	view = inflater.inflate(layoutId, null);
            ViewHolder holder=new ViewHolder();
            holder.tick = (ImageView) view.findViewById(R.id.tick);
            holder.text=(TextView)view.findViewById(R.id.text);           
            
            view.setTag(holder);
 
	       // Region rows show the plain name, because their sort key begins with the numeric path.
	       if (this.type == 0) holder.text.setText(cr.Name);
	       else holder.text.setText("" + keys.toArray()[position]);
	       // The tick shows when the row's id is a key of selectedCuisines.
	       if (this.selectedCuisines.get(this.sortedCuisines.get((String) keys.toArray()[position])) == null) holder.tick.setVisibility(View.INVISIBLE);
	       else holder.tick.setVisibility(View.VISIBLE);
	       
	       return view; 
	    }
	 
	    /********* Called when Item click in ListView ************/
	    public void onItemClick(final int position) {
	    	Set<String> keys = this.sortedCuisines.keySet();
	       	// Toggles the row's id, storing its display string when adding it.
	       	if (this.selectedCuisines.get(this.sortedCuisines.get(keys.toArray()[position])) == null) this.selectedCuisines.put(this.sortedCuisines.get(keys.toArray()[position]), (String) keys.toArray()[position]);
	       	else this.selectedCuisines.remove(this.sortedCuisines.get(keys.toArray()[position]));
	       	// The returned title is dropped here. The cast below requires the host activity to be
	       	// an AdvancedSearchActivity.
	       	showTitle();
	       	((AdvancedSearchActivity) activity).hideKeyboard();
	       	this.notifyDataSetChanged();
        }
	    
	    public void selectAll() {
	    	// Rebuilds the selection as id to display string for every listed row, the same shape
	    	// the null-array constructor path builds.
	    	this.selectedCuisines = new HashMap<String, String>();
    		for(Object key : this.sortedCuisines.keySet()){
    			this.selectedCuisines.put(this.sortedCuisines.get(key), (String)key);
    	    }
    		showTitle();
	       	this.notifyDataSetChanged();
    	}
	    
	    public void selectNone() {
	    	// An empty selection; showTitle gives it the same "all" label as a full one.
	    	this.selectedCuisines = new HashMap<String, String>();
    		showTitle();
	       	this.notifyDataSetChanged();
    	}
	    
	    public void changesApply() {
	    	// A null selection becomes a null snapshot, which changesCancel restores as null.
	    	if (this.selectedCuisines == null) {
	    		this.selectedCuisinesTmp = null;
	    	}
	    	else {
				this.selectedCuisinesTmp = new HashMap<String, String>();
	    		for(Object key : this.selectedCuisines.keySet()){
	    			// Stored inverted, display string to id. After the id-array start, both sides
	    			// are ids.
	    			this.selectedCuisinesTmp.put(this.selectedCuisines.get(key), (String) key);
	    		}
	    	}
    	}
	    
	    public void changesCancel() {
	    	if (this.selectedCuisinesTmp == null) {
	    		this.selectedCuisines = null;
	    	}
	    	else {
	    		this.selectedCuisines = new HashMap<String, String>();
	    		for(Object key : this.selectedCuisinesTmp.keySet()){
	    			// Inverting the snapshot back gives id keys again, which every lookup expects.
	    			this.selectedCuisines.put(this.selectedCuisinesTmp.get(key), (String) key);
	    		}
	    	}
	    	showTitle();
    		this.notifyDataSetChanged();
    	}
	    
	    /**
	     * Returns the title for the current selection: the "all" label, or the first selected
	     * entry, followed by ", ..." when more are selected.
	     */
	    public String showTitle() {
	    	Set<String> keys = this.sortedCuisines.keySet();
			String tmp = "";
			// No selection and a full selection both give the type's "all" label. A type other
			// than 0 to 2 returns the empty string.
			if (this.selectedCuisines.size() == 0 || this.selectedCuisines.size() == this.sortedCuisines.size()) {
				if (this.type == 0) tmp = activity.getString(R.string.AdvancedSearch_Label_CuisinesRegion_All);
				else if (this.type == 1) tmp = activity.getString(R.string.AdvancedSearch_Label_CuisinesStyle_All);
				else if (this.type == 2) tmp = activity.getString(R.string.AdvancedSearch_Label_CuisinesSpecial_All);
			}
			else {
				int pos = 0;
				// Scans rows in sorted order for the first one whose id is selected. If no
				// selected id matches a row, pos stays 0.
				for (int i = 0; i < keys.size(); i++) {
					if (this.selectedCuisines.get(this.sortedCuisines.get(keys.toArray()[i])) != null)	 {
						pos = i;
						break;
					}
				}
				tmp = (String) keys.toArray()[pos];
				
				if (this.type == 0) {
					CuisinesRegion cr = this.cuisinesRegions.get(this.sortedCuisines.get(keys.toArray()[pos]));
					// Region keys carry the numeric prefix, so the node's name is used instead.
					tmp = cr.Name;
				}
				
				// E.g. three selected ids, with "Name" as the first selected row, give "Name,
				// ...".
				if (this.selectedCuisines.size() != 1) {
					tmp = tmp + ", ...";
				}
			}
			return tmp;
	    }
	    
	    class imageViewClickListener implements View.OnClickListener {
	    	int position;
	        public imageViewClickListener(int pos) {
	            this.position = pos;
	        }
	 
	        @Override
	        public void onClick(View v) {
	        }
	    }    
	 
	 
	    /********* Create a holder Class to contain inflated xml file elements *********/
	    public static class ViewHolder{    
	    	/**
	    	 * Filled from the inflated row in getView and stored as the row's tag.
	    	 */
	    	public ImageView tick;       
	        public TextView text;
	    }
}
