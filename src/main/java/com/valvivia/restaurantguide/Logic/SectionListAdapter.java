package com.valvivia.restaurantguide.Logic;

import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.ArrayAdapter;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class SectionListAdapter extends ArrayAdapter<Object> {
	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter, int variant) { super(inflater.getContext(), 0); }
}
