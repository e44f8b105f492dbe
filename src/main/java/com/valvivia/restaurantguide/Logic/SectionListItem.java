package com.valvivia.restaurantguide.Logic;

/**
 * One row of a SectionListAdapter: the wrapped adapter's item and the name of the section it
 * belongs to.
 */
public class SectionListItem {

	public Object item;
	public String section;

	public SectionListItem(Object item, String section) {
		this.item = item;
		this.section = section;
	}
}
