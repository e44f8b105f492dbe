/*
 * Lets the user narrow a restaurant list by four price tiers and by cuisine region, style and
 * special, then opens RestaurantsListActivity with those choices and the search context it was
 * given. onCreate reads the incoming extras, starts three code group loads and wires the tab, tick
 * and button listeners. Each call to loadCodeGroupCompleted or loadCodeGroupFailed counts one
 * report, and the third one builds the three list adapters. Until then, the apply, all and none
 * buttons do nothing. Listeners share priceRange and cuisines_type, and a context menu hands photo
 * requests to AddPhotoFunctions, whose results come back through onActivityResult.
 */
package com.valvivia.restaurantguide;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.CLocation;
import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.MyActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * Holds the filter state between onCreate, the click listeners and the code group callbacks; it is
 * also the context that AddPhotoFunctions and the adapters receive.
 */
public class FilterActivity extends MyActivity {
	
	/**
	 * Request codes that onActivityResult matches to route each returning result to the right
	 * AddPhotoFunctions handler.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	/**
	 * Public so it can be handed to each FilterActivityAdapter, which reads all three loaded
	 * groups from this one object.
	 */
	public CodeGroup codeGroup;
	/**
	 * Counts load reports; the value 3 is the gate for building the adapters and for the all, none
	 * and apply buttons.
	 */
	private int codeGroupsLoaded;
	private FilterActivityAdapter adapterRegion;
	private FilterActivityAdapter adapterStyle;
	private FilterActivityAdapter adapterSpecial;
	/**
	 * 0 for region, 1 for style, 2 for special; it picks which adapter the all and none buttons
	 * act on and is set by the three cuisine tab listeners.
	 */
	private int cuisines_type;
	
	private float latitude;
	private float longitude;
	private int distance;
	private CLocation location;
	/**
	 * True when a numeric latitude extra was given; apply then forwards coordinates instead of a
	 * search text or location.
	 */
	private boolean nearby;
	private boolean mapOn;
	/**
	 * Indexes 1 to 4 are the tiers toggled by price1 to price4; index 0 is set true and never
	 * changed, but it is still sent with the array.
	 */
	private boolean[] priceRange;
	private String restaurantSearch;

	/**
	 * Incoming selections are passed to the adapter constructors, and apply overwrites these
	 * arrays with the current selections.
	 */
	private String[] filterCuisineRegion;
	private String[] filterCuisineStyle;
	private String[] filterCuisineSpecial;
	private boolean[] filterPrice;

	// Availability search parameters
	private int AS_numberOfPersons;
	/**
	 * The AS_ fields are read and forwarded only when numberOfPersons is above zero; the
	 * coordinates stay as the raw strings they arrived as.
	 */
	private String AS_restaurantName;
	private int AS_locationId;
	private String AS_longitude;
	private String AS_latitude;
	private String AS_distance;
	private Date AS_dateTime;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add-photo request is handled whatever the result code, while camera and library
		// results are handled only on RESULT_OK; other codes are ignored.
		if (requestCode == ADD_PHOTO_REQUEST) {
        	AddPhotoFunctions.AddPhotoRequest(this);
        }
		else if (requestCode == CAMERA_PIC_REQUEST) {
	        if (resultCode == RESULT_OK)  {
		        AddPhotoFunctions.CameraImageOK(data, this);
	        }
		}
		else if (requestCode == LIBRARY_IMAGE_PICK) {
			if (resultCode == RESULT_OK) {
	        	AddPhotoFunctions.LibraryImageOK(data, this);
	        }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filteractivity);
		
		addAppMenu();

		// Region is the cuisine tab that is assumed on entry.
		cuisines_type = 0;
		
		codeGroupsLoaded = 0;

	    Bundle extras = getIntent().getExtras();
	    
	    // Reset so that apply forwards a null location when no location extra was given.
	    location = null;
	    
		// Initialize variables
	    if(extras != null) {
	    	filterPrice = extras.getBooleanArray("filterPrice");
	    	filterCuisineRegion = extras.getStringArray("filterCuisineRegion");
	    	filterCuisineStyle = extras.getStringArray("filterCuisineStyle");
	    	filterCuisineSpecial = extras.getStringArray("filterCuisineSpecial");
	    	mapOn = extras.getBoolean("mapOn");
	    	restaurantSearch = extras.getString("restaurantSearch");
	    	// Location mode is set first, and the latitude check below runs afterwards, so if both
	    	// extras are present nearby ends up true.
	    	if (extras.get("location") != null) {
	    		nearby = false;
	    		location = (CLocation) extras.getSerializable("location");
	    	}
	    	// Skips an absent latitude and the literal text "null". Longitude and distance are
	    	// parsed unchecked, so a missing or non-numeric value throws here and ends onCreate.
	    	if ((extras.getString("latitude") != null) && (!(extras.getString("latitude").equalsIgnoreCase("null")))) {
	    		nearby = true;
	    		latitude = Float.parseFloat(extras.getString("latitude"));
	    		longitude = Float.parseFloat(extras.getString("longitude"));
	    		distance = Integer.parseInt(extras.getString("distance"));
	    	}
	    	// Defaults to 0 when absent, and 0 leaves availability mode off.
	    	AS_numberOfPersons = extras.getInt("numberOfPersons",0);
	    	if (AS_numberOfPersons > 0) {
	    		AS_restaurantName = extras.getString("restaurantName");
	    		AS_locationId = extras.getInt("locationId",0);
	    		AS_latitude = extras.getString("latitude");
	    		AS_longitude = extras.getString("longitude");
	    		AS_distance = extras.getString("distance");
	    		AS_dateTime = null;
				String dateTimeString = extras.getString("dateTime");
				// Expects a four-digit year, a literal T and 24-hour time with no zone. If the extra
				// is absent or parsing fails, AS_dateTime stays null and no dateTime is forwarded.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				try {
					if (dateTimeString != null) AS_dateTime = df.parse(dateTimeString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	    	}
	    }

		// Starts with every tier on, so with no incoming filter all ticks show.
		priceRange = new boolean[5];
		priceRange[0] = true;
		priceRange[1] = true;
		priceRange[2] = true;
		priceRange[3] = true;
		priceRange[4] = true;
		// Copies only indexes 1 to 4, so an incoming array needs at least five elements, and its
		// index 0 is ignored.
		if (filterPrice != null)
			for (int i=1; i<5; i++)
				priceRange[i] = filterPrice[i];

		// Three separate loads are started, and loadCodeGroupCompleted waits for three reports
		// before any list exists.
		codeGroup = new CodeGroup(this);
		codeGroup.loadCodeGroup("CUISINE_REGION","Filter");
		codeGroup.loadCodeGroup("CUISINE_STYLE","Filter");
		codeGroup.loadCodeGroup("CUISINE_SPECIAL","Filter");

		final ImageView priceimage = (ImageView) findViewById(R.id.priceimage);
		final ImageView cuisineimage = (ImageView) findViewById(R.id.cuisineimage);
		final TextView pricetext = (TextView) findViewById(R.id.pricetext);
		final TextView cuisinetext = (TextView) findViewById(R.id.cuisinetext);
		final ImageView pricecursor = (ImageView) findViewById(R.id.pricecursor);
		final ImageView cuisinecursor = (ImageView) findViewById(R.id.cuisinecursor);
		final LinearLayout pricefilter = (LinearLayout) findViewById(R.id.pricefilter);
		final LinearLayout cuisinefilter = (LinearLayout) findViewById(R.id.cuisinefilter);

		// Set up tab paragraph for price selection
		LinearLayout pricemenuitem = (LinearLayout) findViewById(R.id.pricemenuitem);
		// The price tab shows the price panel and its cursor, hides the cuisine ones, and turns
		// the price label white and the cuisine label grey. The cuisine tab below does the
		// reverse.
		pricemenuitem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pricefilter.setVisibility(View.VISIBLE);
				cuisinefilter.setVisibility(View.INVISIBLE);
		        pricecursor.setVisibility(View.VISIBLE);
		        cuisinecursor.setVisibility(View.INVISIBLE);
				pricetext.setTextColor(Color.rgb(255, 255, 255));
				cuisinetext.setTextColor(Color.rgb(0x88, 0x88, 0x88));
		        priceimage.setImageResource(R.drawable.filter_costrange_selected);
		        cuisineimage.setImageResource(R.drawable.filter_cuisine);
		        }
		});
		
		// Set up tab paragraph for cuisine selection
		LinearLayout cuisinemenuitem = (LinearLayout) findViewById(R.id.cuisinemenuitem);
		cuisinemenuitem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pricefilter.setVisibility(View.INVISIBLE);
				cuisinefilter.setVisibility(View.VISIBLE);
		        pricecursor.setVisibility(View.INVISIBLE);
		        cuisinecursor.setVisibility(View.VISIBLE);
				pricetext.setTextColor(Color.rgb(0x88, 0x88, 0x88));
				cuisinetext.setTextColor(Color.rgb(255, 255, 255));
		        priceimage.setImageResource(R.drawable.filter_costrange);
		        cuisineimage.setImageResource(R.drawable.filter_cuisine_selected);
		        }
		});
		
		LinearLayout price1 = (LinearLayout) findViewById(R.id.price1);
		LinearLayout price2 = (LinearLayout) findViewById(R.id.price2);
		LinearLayout price3 = (LinearLayout) findViewById(R.id.price3);
		LinearLayout price4 = (LinearLayout) findViewById(R.id.price4);
		final ImageView price1_tick = (ImageView) findViewById(R.id.price1_tick);
		final ImageView price2_tick = (ImageView) findViewById(R.id.price2_tick);
		final ImageView price3_tick = (ImageView) findViewById(R.id.price3_tick);
		final ImageView price4_tick = (ImageView) findViewById(R.id.price4_tick);
		// Ticks start visible in the layout; only tiers that are switched off are hidden, so the
		// screen matches priceRange.
		if (!priceRange[1]) price1_tick.setVisibility(View.INVISIBLE);
		if (!priceRange[2]) price2_tick.setVisibility(View.INVISIBLE);
		if (!priceRange[3]) price3_tick.setVisibility(View.INVISIBLE);
		if (!priceRange[4]) price4_tick.setVisibility(View.INVISIBLE);

		// Each tier listener flips one priceRange entry and shows or hides the matching tick, so
		// the two never drift apart.
		price1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				priceRange[1] = !priceRange[1];
				if (priceRange[1]) price1_tick.setVisibility(View.VISIBLE);
				else price1_tick.setVisibility(View.INVISIBLE);
			}
		});
		price2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				priceRange[2] = !priceRange[2];
				if (priceRange[2]) price2_tick.setVisibility(View.VISIBLE);
				else price2_tick.setVisibility(View.INVISIBLE);
			}
		});
		price3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				priceRange[3] = !priceRange[3];
				if (priceRange[3]) price3_tick.setVisibility(View.VISIBLE);
				else price3_tick.setVisibility(View.INVISIBLE);
			}
		});
		price4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				priceRange[4] = !priceRange[4];
				if (priceRange[4]) price4_tick.setVisibility(View.VISIBLE);
				else price4_tick.setVisibility(View.INVISIBLE);
			}
		});
		
		ImageView cuisines_region = (ImageView) findViewById(R.id.cuisines_region);
		// Sets cuisines_type to 0 so all and none act on the region adapter, shows only the region
		// list and cursor, and uses GONE for the others so they take no space. The views are
		// looked up on each click.
		cuisines_region.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListView cuisinesRegionListView = (ListView) findViewById(R.id.listRegion);
				ListView cuisinesStyleListView = (ListView) findViewById(R.id.listStyle);
				ListView cuisinesSpecialListView = (ListView) findViewById(R.id.listSpecial);
				ImageView cuisinesregioncursor = (ImageView) findViewById(R.id.cuisinesregioncursor);
				ImageView cuisinesstylecursor = (ImageView) findViewById(R.id.cuisinesstylecursor);
				ImageView cuisinesspecialcursor = (ImageView) findViewById(R.id.cuisinesspecialcursor);
				cuisines_type=0;
				cuisinesRegionListView.setVisibility(View.VISIBLE);
				cuisinesregioncursor.setVisibility(View.VISIBLE);
				cuisinesStyleListView.setVisibility(View.GONE);
				cuisinesstylecursor.setVisibility(View.GONE);
				cuisinesSpecialListView.setVisibility(View.GONE);
				cuisinesspecialcursor.setVisibility(View.GONE);
				}
		});
		
		ImageView cuisines_style = (ImageView) findViewById(R.id.cuisines_style);
		// Same as the region tab, with type 1 and only the style list shown.
		cuisines_style.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListView cuisinesRegionListView = (ListView) findViewById(R.id.listRegion);
				ListView cuisinesStyleListView = (ListView) findViewById(R.id.listStyle);
				ListView cuisinesSpecialListView = (ListView) findViewById(R.id.listSpecial);
				ImageView cuisinesregioncursor = (ImageView) findViewById(R.id.cuisinesregioncursor);
				ImageView cuisinesstylecursor = (ImageView) findViewById(R.id.cuisinesstylecursor);
				ImageView cuisinesspecialcursor = (ImageView) findViewById(R.id.cuisinesspecialcursor);
				cuisines_type = 1;
				cuisinesRegionListView.setVisibility(View.GONE);
				cuisinesregioncursor.setVisibility(View.GONE);
				cuisinesStyleListView.setVisibility(View.VISIBLE);
				cuisinesstylecursor.setVisibility(View.VISIBLE);
				cuisinesSpecialListView.setVisibility(View.GONE);
				cuisinesspecialcursor.setVisibility(View.GONE);
				}
		});

		ImageView cuisines_special = (ImageView) findViewById(R.id.cuisines_special);
		// Same pattern, with type 2 and only the special list shown.
		cuisines_special.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListView cuisinesRegionListView = (ListView) findViewById(R.id.listRegion);
				ListView cuisinesStyleListView = (ListView) findViewById(R.id.listStyle);
				ListView cuisinesSpecialListView = (ListView) findViewById(R.id.listSpecial);
				ImageView cuisinesregioncursor = (ImageView) findViewById(R.id.cuisinesregioncursor);
				ImageView cuisinesstylecursor = (ImageView) findViewById(R.id.cuisinesstylecursor);
				ImageView cuisinesspecialcursor = (ImageView) findViewById(R.id.cuisinesspecialcursor);
				cuisines_type = 2;
				cuisinesRegionListView.setVisibility(View.GONE);
				cuisinesregioncursor.setVisibility(View.GONE);
				cuisinesStyleListView.setVisibility(View.GONE);
				cuisinesstylecursor.setVisibility(View.GONE);
				cuisinesSpecialListView.setVisibility(View.VISIBLE);
				cuisinesspecialcursor.setVisibility(View.VISIBLE);
				}
		});

		RelativeLayout cuisines_all = (RelativeLayout)findViewById(R.id.cuisines_all);
		cuisines_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The adapters exist only once all three groups have reported.
				if (codeGroupsLoaded < 3) return;
				if (cuisines_type == 0) adapterRegion.selectAll();
				if (cuisines_type == 1) adapterStyle.selectAll();
				if (cuisines_type == 2) adapterSpecial.selectAll();
				}
		});

		RelativeLayout cuisines_none = (RelativeLayout)findViewById(R.id.cuisines_none);
		cuisines_none.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same gate as the all button, because the adapters are null before the third
				// report.
				if (codeGroupsLoaded < 3) return;
				if (cuisines_type == 0) adapterRegion.selectNone();
				if (cuisines_type == 1) adapterStyle.selectNone();
				if (cuisines_type == 2) adapterSpecial.selectNone();
				}
		});

		Button applyfilterbutton = (Button) findViewById(R.id.applyfilterbutton);
		applyfilterbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Also guards the adapter reads below, which would fail before the adapters are
				// built.
				if (codeGroupsLoaded < 3) return;
				Intent intent;
				intent = new Intent(FilterActivity.this, RestaurantsListActivity.class);
				// In nearby mode the numeric coordinates go out only outside availability mode,
				// because availability mode writes its own latitude, longitude and distance
				// strings below.
				if (nearby) {
					if (AS_numberOfPersons <= 0) {
						intent.putExtra("latitude", ""+latitude);
						intent.putExtra("longitude", ""+longitude);
						intent.putExtra("distance", ""+distance);
					}
				}
				else {
					// A search text wins over the location; if neither was given, the location
					// extra is sent as null.
					if (restaurantSearch != null) {
						intent.putExtra("restaurantSearch", restaurantSearch);
					}
					else{
						intent.putExtra("location", location);
					}
				}
				// The date is re-formatted with the same pattern used to parse it, so a value read
				// as 2024-05-01T19:30:00 goes out unchanged; a date that failed to parse is left
				// out.
				if (AS_numberOfPersons > 0) {
					intent.putExtra("numberOfPersons", AS_numberOfPersons);
					intent.putExtra("restaurantName", AS_restaurantName);
					intent.putExtra("locationId", AS_locationId);
					intent.putExtra("latitude", AS_latitude);
					intent.putExtra("longitude", AS_longitude);
					intent.putExtra("distance", AS_distance);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					if (AS_dateTime != null) intent.putExtra("dateTime", df.format(AS_dateTime));
				}
				// Counts the selected tiers. With none or all four selected no filterPrice is
				// sent, so both mean no price limit. With tiers 1 and 3 selected, sumprice is 2
				// and the whole five-element array, index 0 included, is sent.
				int sumprice = 0;
				for (int i=1; i<=4; i++) {
					if (priceRange[i]) {
						sumprice++;
					}
				}
				if (sumprice == 0) {}
				else {
					if (sumprice == 4) {}
					else {
						intent.putExtra("filterPrice", priceRange);
					}
				}
				// Copies the selected keys in keySet order, calling toArray again on each pass. If
				// 3 of 10 regions are selected, a 3-element array is sent; with 0 or all 10
				// selected the extra is left out, which means no region filter.
				Set<String> keysRegion = adapterRegion.selectedCuisines.keySet();
				filterCuisineRegion= new String[keysRegion.size()];
				for (int i=0; i<keysRegion.size(); i++)
					filterCuisineRegion[i] = (String) keysRegion.toArray()[i];
				if (keysRegion.size() == 0) {}
				else {
					if (keysRegion.size() == adapterRegion.sortedCuisines.size()) {}
					else {
						intent.putExtra("filterCuisineRegion", filterCuisineRegion);
					}
				}
				// Style follows the same rule as region: empty or full selection sends nothing,
				// anything in between sends the keys.
				Set<String> keysStyle = adapterStyle.selectedCuisines.keySet();
				filterCuisineStyle= new String[keysStyle.size()];
				for (int i=0; i<keysStyle.size(); i++)
					filterCuisineStyle[i] = (String) keysStyle.toArray()[i];
				if (keysStyle.size() == 0) {}
				else {
					if (keysStyle.size() == adapterStyle.sortedCuisines.size()) {}
					else {
						intent.putExtra("filterCuisineStyle", filterCuisineStyle);
					}
				}
				// Special follows the same rule, compared against the special adapter's own
				// sortedCuisines size.
				Set<String> keysSpecial = adapterSpecial.selectedCuisines.keySet();
				filterCuisineSpecial= new String[keysSpecial.size()];
				for (int i=0; i<keysSpecial.size(); i++)
					filterCuisineSpecial[i] = (String) keysSpecial.toArray()[i];
				if (keysSpecial.size() == 0) {}
				else {
					if (keysSpecial.size() == adapterSpecial.sortedCuisines.size()) {}
					else {
						intent.putExtra("filterCuisineSpecial", filterCuisineSpecial);
					}
				}
				// Opens the list screen on top of this one.
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // Builds the add-picture menu for the long-pressed view.
	    menu.setHeaderTitle(R.string.Main_AddPicture_Title);
	    
	    
	    // All three items share the view's id and differ only in their order value, Menu.NONE (0),
	    // Menu.FIRST (1) and Menu.FIRST + 1, which onContextItemSelected uses to tell them apart.
	    menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.Main_AddPicture_TakePicture));
	    menu.add(Menu.NONE, v.getId(), Menu.FIRST, getString(R.string.Main_AddPicture_UseLibraryPhoto));
	    menu.add(Menu.NONE, v.getId(), Menu.FIRST + 1, getString(R.string.Main_AddPicture_Cancel));
	}
	 
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Cancel, order FIRST + 1, matches no branch and returns false, so the menu just closes.
        boolean retValue = false;

        // Order 0 starts a camera capture, and order 1 starts a library pick; their results return
        // to onActivityResult.
        if (item.getOrder() == Menu.NONE)
        {
        	retValue = true;

        	AddPhotoFunctions.CameraImageRequest(this);
        }
        else if (item.getOrder() == Menu.FIRST)
        {
    		retValue = true;

         	AddPhotoFunctions.LibraryImageRequest(this);
         }
        
        return retValue;
    }

	/**
	 * A failed load counts like a completion, so the adapters are still built; its group then
	 * lists nothing.
	 */
	public void loadCodeGroupFailed() {
		loadCodeGroupCompleted(false);
	}

	/**
	 * The result flag is ignored, so success and failure advance the counter alike.
	 */
	public void loadCodeGroupCompleted(boolean result) {
    	codeGroupsLoaded++;
    	// Runs only when the third report arrives; any later report pushes the counter past 3 and
    	// builds nothing again.
    	if (codeGroupsLoaded==3) {
			ListView cuisinesRegionListView = (ListView) findViewById(R.id.listRegion);
			// The last argument tells the adapter which group it lists (0 region, 1 style, 2
			// special), matching the cuisines_type values. The incoming filter array sets its
			// starting selection.
			adapterRegion = new FilterActivityAdapter(FilterActivity.this, codeGroup, filterCuisineRegion, 0);
			cuisinesRegionListView.setAdapter(adapterRegion);
			// A row tap is passed to the adapter by position, and the adapter keeps the selection
			// that apply later reads from selectedCuisines.
			cuisinesRegionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapterRegion.onItemClick(position);
                  }
				});
			
			
    		
			ListView cuisinesStyleListView = (ListView) findViewById(R.id.listStyle);
			// The style adapter is built and wired the same way, with group 1 and the incoming
			// style filter.
			adapterStyle = new FilterActivityAdapter(FilterActivity.this, codeGroup, filterCuisineStyle, 1);
			cuisinesStyleListView.setAdapter(adapterStyle);
			cuisinesStyleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapterStyle.onItemClick(position);
                  }
				});

    		
			ListView cuisinesSpecialListView = (ListView) findViewById(R.id.listSpecial);
			// The special adapter comes last, with group 2; only after this are all three adapter
			// fields non-null.
			adapterSpecial = new FilterActivityAdapter(FilterActivity.this, codeGroup, filterCuisineSpecial, 2);
			cuisinesSpecialListView.setAdapter(adapterSpecial);
			cuisinesSpecialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapterSpecial.onItemClick(position);
                  }
				});
    		
    		
        }
	}
	
}
