package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView that shows a SectionListAdapter, declared in layouts as section_list_view.
 */
public class SectionListView extends ListView {

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
