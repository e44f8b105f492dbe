package com.valvivia.restaurantguide.Logic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valvivia.restaurantguide.R;

import java.util.ArrayList;

/**
 * Wraps an adapter of SectionListItems and puts a header row before each item whose section
 * differs from the previous item's. Item rows come from the wrapped adapter, which gets its own
 * positions, so with sections A, A, B the rows are: header A, item 0, item 1, header B, item 2.
 * Variant 0 draws the headers with section_view, any other with section_view2. Headers are not
 * clickable.
 */
public class SectionListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ListAdapter linkedAdapter;
	private int sectionLayout;
	// One entry per row: the section name (String) for a header, else the wrapped position (Integer).
	private ArrayList<Object> rows = new ArrayList<Object>();

	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter, int variant) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		this.sectionLayout = variant == 0 ? R.layout.section_view : R.layout.section_view2;

		String section = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			String itemSection = ((SectionListItem) linkedAdapter.getItem(i)).section;
			if (i == 0 || !itemSection.equals(section)) {
				rows.add(itemSection);
				section = itemSection;
			}
			rows.add(i);
		}
	}

	private boolean isSection(int position) {
		return rows.get(position) instanceof String;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return isSection(position) ? rows.get(position) : linkedAdapter.getItem((Integer) rows.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return linkedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? linkedAdapter.getViewTypeCount() : linkedAdapter.getItemViewType((Integer) rows.get(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position) && linkedAdapter.isEnabled((Integer) rows.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSection(position))
			return linkedAdapter.getView((Integer) rows.get(position), convertView, parent);

		View v = convertView;
		if (v == null)
			v = inflater.inflate(sectionLayout, parent, false);
		((TextView) v.findViewById(R.id.listTextView)).setText((String) rows.get(position));
		return v;
	}
}
