package com.valvivia.restaurantguide.Logic;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class SectionListItem {
	public Object item;
	public String section;
	public SectionListItem(Object item, String section) { this.item = item; this.section = section; }
}
