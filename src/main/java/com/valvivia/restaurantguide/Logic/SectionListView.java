package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// TEMPORARY compile-only placeholder, replaced by issue 4
public class SectionListView extends ListView {
	public SectionListView(Context context, AttributeSet attrs) { super(context, attrs); }
}
