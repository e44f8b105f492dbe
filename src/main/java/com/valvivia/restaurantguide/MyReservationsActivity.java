/*
 * Fetches the signed-in user's reservations through DataServices.getUserReservations, parses the
 * JSON array into Reservation objects and shows them in a sectioned list. Each reservation is
 * labelled future or past by comparing its time with now. completedCalls records whether the fetch
 * has finished. onRetainNonConfigurationInstance passes copies of the list across a configuration
 * change so onCreate can rebuild it without a new request. Tapping a row opens
 * ReservationActivity, and a RESULT_OK from it restarts this activity to reload the data.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Reservation;
import com.valvivia.restaurantguide.Logic.SectionListAdapter;
import com.valvivia.restaurantguide.Logic.SectionListItem;
import com.valvivia.restaurantguide.Logic.SectionListView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReservationsActivity extends MyActivity
{
	/**
	 * Request codes that onActivityResult compares against to tell which started activity has
	 * returned.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337; 
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	private ProgressDialog dialog;
	/**
	 * Parsed reservations. Row positions in the list index straight into this array.
	 */
	private Reservation[] reservationList;
	/**
	 * 0 while the fetch is pending, 1 once it has succeeded or the list was restored from a
	 * retained instance.
	 */
	private int completedCalls;
	private StandardArrayAdapter arrayAdapter;
	private SectionListView listView;
	private SectionListAdapter sectionAdapter;
	
	private Toast toast;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Photo results are handled as on other screens. The final branch catches request code 0
		// from ReservationActivity: on RESULT_OK it restarts this screen with its own intent and
		// finishes, which fetches the reservations again.
		if (requestCode == ADD_PHOTO_REQUEST) {
        	AddPhotoFunctions.AddPhotoRequest(this);
        }
        else {
        if (requestCode == CAMERA_PIC_REQUEST) {
        if (resultCode == RESULT_OK) {
        	AddPhotoFunctions.CameraImageOK(data, this);
        } 
        } else {
        if (requestCode == LIBRARY_IMAGE_PICK) {
        if (resultCode == RESULT_OK) {
    		AddPhotoFunctions.LibraryImageOK(data, this);
        } 
        } else {
        if (resultCode == RESULT_OK) {
        	this.startActivity(this.getIntent());
        	finish();
        }
    	}
        }
     }
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
		
		// Returning null makes the next instance fetch again. A list is only handed over when the
		// fetch has completed.
		Reservation[] rlist = null;

    	if (completedCalls != 1)
    	{
            // The fetch is still pending, so its progress dialog is cancelled and the result is
            // discarded.
            dialog.cancel();
    	}
    	else
    	{
    		rlist = new Reservation[reservationList.length];
    	    for (int i = 0; i < reservationList.length; i++)
    	    {
    		    // Each reservation is copied with the Reservation copy constructor before being
    		    // passed to the new instance.
    		    rlist[i] = new Reservation(reservationList[i]);
    	    }	
    	}
		
	   return rlist;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myreservationsactivity);
        toast = Toast.makeText(MyReservationsActivity.this, "", Toast.LENGTH_LONG);
        addAppMenu();

        // Non-null only when a previous instance handed over a completed list.
        Object data = getLastNonConfigurationInstance();
        
        if (data != null)
        {
        	// Marks the data as loaded, so another configuration change will hand it on again
        	// instead of cancelling a dialog.
        	completedCalls = 1;
        	Reservation[] rlist = (Reservation[])data;
        	this.reservationList = new Reservation[rlist.length];
    	    int i = 0;
    	    for (Reservation r : rlist)
    	    {
    		    this.reservationList[i] = new Reservation(r);
    		    i++;
    	    }	
    	    updateReservationList();
        }
        else
        {
        // The user id comes from preferences and is passed through even when none is stored.
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        String userId = settings.getString("userId", null);		   
        dialog = ProgressDialog.show(MyReservationsActivity.this, getString(R.string.Loader_Loading), 
        				getString(R.string.Loader_PleaseWait), true);
        DataServices dataService = new DataServices();
        dataService.getUserReservations(userId, this);
        completedCalls = 0;
        }
    }
	
	void updateReservationList()
	{
		
	  // A null or empty list shows only a toast and builds no list.
	  if (reservationList == null || reservationList.length == 0) {
			
		  toast.setText(getString(R.string.MyReservations_Error_NoReservations));
          toast.show();
		
	  } else {
	  
	   SectionListItem[] sectionListArray = new SectionListItem[reservationList.length];
	
	   Date now = new Date( );
	   
	   for (int i = 0; i < reservationList.length; i++)
	   {
		   String restaurantSection;
		   // Only a time strictly after now counts as future. For example, a reservation tomorrow
		   // goes under future reservations and one an hour ago under past.
		   if (reservationList[i].ReservationTime.compareTo(now) > 0) restaurantSection = getString(R.string.MyReservations_Label_FutureReservations);
		   else restaurantSection = getString(R.string.MyReservations_Label_PastReservations);
		   // The item's index i matches the reservationList index, keeping rows and reservations
		   // aligned.
		   sectionListArray[i]=new SectionListItem(i, restaurantSection);
	   }
	   
	   arrayAdapter = new StandardArrayAdapter(this, R.id.example_text_view, sectionListArray);
	   sectionAdapter = new SectionListAdapter(getLayoutInflater(), arrayAdapter, 0);
	   // The list view is found by resource name at run time rather than through a generated id.
	   listView = (SectionListView)findViewById(getResources().getIdentifier("section_list_view", "id", getClass().getPackage().getName()));
	   listView.setAdapter(sectionAdapter);
	   
     }
	}
	
	/**
	 * Adapter that builds each reservation row. It reads row data from reservationList by
	 * position.
	 */
	private class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {
    	
	    private final SectionListItem[] items;   // items array
	    
	    public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
	    
        @Override
        //This method displays each row
        //position indicates the position of the list item in the entire array
        //convertView is a previous view that can be reused here

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when offered; the holder is rebuilt on every call and not
            // stored on the view.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.myreservationsactivityitem, null);
            }
            SectionListItem item = items[position];
            ViewHolder holder = new ViewHolder();
            
     		holder.text = (TextView) v.findViewById(R.id.text);
     		holder.address = (TextView) v.findViewById(R.id.address);
     		holder.persons = (TextView) v.findViewById(R.id.persons);
     		holder.weekday = (TextView) v.findViewById(R.id.weekday);
     		holder.mdate = (TextView) v.findViewById(R.id.mdate);
     		holder.month = (TextView) v.findViewById(R.id.month);
     		
     		// position indexes reservationList directly, which lines up because items were built
     		// in the same order.
     		holder.text.setText(reservationList[position].RestaurantName);         
     		holder.address.setText(reservationList[position].ReservationTimeFormatted("d MMMM yyyy, HH:mm", getString(R.string.locale)));
     		// For example, a party of 4 with a cancellation time gives "4", the persons label,
     		// then the cancelled label in brackets. With no cancellation time the bracketed part
     		// is omitted.
     		holder.persons.setText(""+reservationList[position].PartyCount+" "+getString(R.string.MyReservations_Label_Persons)+
     				(reservationList[position].CancellationTime != null ? " ("+getString(R.string.MyReservations_Label_Cancelled)+")" : ""));
     		holder.weekday.setText(reservationList[position].ReservationTimeFormatted("EEE", getString(R.string.locale)));
     		holder.mdate.setText(reservationList[position].ReservationTimeFormatted("d", getString(R.string.locale)));
     		holder.month.setText(reservationList[position].ReservationTimeFormatted("MMMM", getString(R.string.locale)));
            
     		final RelativeLayout mainLayout= (RelativeLayout)v.findViewById(R.id.mainLayout);
            if (null != mainLayout) {
            	mainLayout.setOnClickListener(new View.OnClickListener() {

              		@Override
                    public void onClick(final View v) {
                        	Intent intent = new Intent(MyReservationsActivity.this, ReservationActivity.class);  
                        	intent.putExtra("reservation", reservationList[position]);
                    	    // Request code 0 reaches the final branch of onActivityResult, which
                    	    // reloads the list on RESULT_OK.
                    	    startActivityForResult(intent,0); 	
                    }
                });
            }
     		
            return v;
            
        }

     }
	
	/**
	 * Holds the text views of one reservation row.
	 */
	static public class ViewHolder {
    	
     	public TextView text;
     	public TextView address;
     	public TextView persons;
     	public TextView weekday;
     	public TextView mdate;
     	public TextView month;
    
    }
		
    /**
     * Order values 0, 1 and 2 are what onContextItemSelected uses to tell the items apart.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		 
	  super.onCreateContextMenu(menu, v, menuInfo);
	  menu.setHeaderTitle(R.string.Main_AddPicture_Title);
	  menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
	  menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
      menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = true;
		
		if (item.getOrder() == 0) {
			AddPhotoFunctions.CameraImageRequest(this);
		} else if (item.getOrder() == 1) {
			AddPhotoFunctions.LibraryImageRequest(this);				
		} else {
			// The Cancel item (order 2) and anything else report the selection as not handled.
			result = false;
		}
		
		return result;
		
      }
	
    public void getUserReservationsCompleted(String responseString) {
    	// A null response cancels the dialog and closes the screen.
    	if (responseString == null) {
            dialog.cancel();
            finish();
    	} else {	
         dialog.cancel();
         try {
        	 JSONArray reservationsArray = new JSONArray (responseString);
        	 // The array is sized from the response before parsing. If a parse error stops the
        	 // loop, completedCalls stays 0 and no list is shown.
        	 reservationList=new Reservation[reservationsArray.length()];
        	 for (int i=0; i<reservationsArray.length();++i)
        	 {
        		 JSONObject jReservation = reservationsArray.getJSONObject(i);
       		     Reservation reservation = new Reservation();
       		     reservation.loadReservationData (jReservation);
       		     reservationList[i] = reservation;
        	 }
        	 // Moves from 0 to 1, the value onRetainNonConfigurationInstance checks before handing
        	 // the list on.
        	 completedCalls++;
        	 updateReservationList();
         } catch (JSONException e) 
         {
             e.printStackTrace();
         }
    	}
    }
    
    /**
     * Only the dialog is closed; the screen stays open with no list and completedCalls at 0.
     */
    public void getUserReservationsFailed() {
    	dialog.cancel();
    }
 
}
