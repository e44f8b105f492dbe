/*
 * Runs a restaurant booking form: it loads reservable time slots for a chosen day, collects guest
 * details and party size, validates them, and submits the booking through DataServices.
 * DataServices answers through the ...Completed and ...Failed methods, which carry the flow on.
 * Each request assigns the shared progress dialog field and its callbacks cancel it. After a
 * booking succeeds, the user may be offered to save changed profile details, and then either a
 * confirmation screen opens or, for restaurants that are concierge-only (not bookable but
 * concierge), an in-page concierge panel appears. The concierge-only path checks and normalises
 * the phone number, fetches concierge availability before sending the booking, and hides the promo
 * code field.
 */
package com.valvivia.restaurantguide;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MathHelpers;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Promotion;
import com.valvivia.restaurantguide.Logic.Reservation;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on toast and addAppMenu inherited from MyActivity. The Restaurant passed in the intent
 * drives every branch between the bookable path and the concierge-only path.
 */
public class ReservationMakeActivity extends MyActivity {
	/**
	 * Request codes that onActivityResult uses to tell the photo flows apart. Any other code,
	 * including 0 from showConfirmation, falls through to its final branch.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int LIBRARY_IMAGE_PICK = 1338;
	private static final int ADD_PHOTO_REQUEST = 1339;
	
	private EditText editfirstname;
    private EditText editlastname;
    private EditText editemail;
    private EditText editphone;
    private EditText editnotes;
    private EditText editpromocode;
    private Spinner spinner;
    /**
     * True until the first slot response has been handled, so an empty result from the automatic
     * load in onCreate does not reopen the date picker.
     */
    private boolean firstReservableTimesRequest;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String notes;
    private String promoCode;
    private Restaurant restaurant;
    private int reservationPersons;
    /**
     * Set to the day of the first returned slot. The value computed in onCreate is replaced once
     * slots arrive.
     */
    private String reservationDate;
    private String reservationTime;
    /**
     * Raw server string of the selected slot in yyyy-MM-dd'T'HH:mm:ss form. It is posted as both
     * date and time and parsed again for promo checks and the local Reservation. It stays null
     * until a non-empty slot list arrives, which blocks Confirm.
     */
    private String reservationDateTime;
    /**
     * Parallel arrays indexed by spinner position: HH:mm labels for display and the matching raw
     * server strings.
     */
    private String[] reservableTimes;
    private String[] reservableDateTimes;
    /**
     * Rebuilt from scratch on every makeReservation call.
     */
    private HashMap<String, Object> postData;
	private Reservation newReservation;

	/**
	 * Profile values read from the "Preferences" store in onCreate. Missing keys give null
	 * (language gives 0). The booking only carries a User block when the user id, login email and
	 * password are all present.
	 */
	private String userId;
	private String loginEmail;
	private String loginPassword;
	private String userFirstName;
	private String userLastName;
	private String userPhone;
	private String userScreenName;
	private String userEmail;
	private int userUILanguage;

	/**
	 * Shared by every request. Each callback cancels whatever dialog was assigned last, so each
	 * request must assign it before calling DataServices.
	 */
	private ProgressDialog dialog;

	/**
	 * Toggled by the confirmation button and sent as SMSNotification only on the concierge-only
	 * path.
	 */
	private boolean smsConfirmation;
	
	private TextView conciergeLabel;
	private TextView conciergeLabel2;
	private LinearLayout conciergeView;
	private Button conciergeButton;
	/**
	 * Stays false until confirmConcierge. It switches makeReservation from the availability check
	 * to the real booking, and switches the concierge button from confirming to closing the
	 * screen.
	 */
	private boolean conciergeConfirmed;

	static final int DATE_DIALOG_ID = 0;
    /**
     * Seed values for the date picker. Month is zero-based as in Calendar.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    
    /**
     * Photo requests are handed to AddPhotoFunctions. The camera and library results are only
     * processed on RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == ADD_PHOTO_REQUEST){
        	// Runs whatever the result code, unlike the two branches below.
        	AddPhotoFunctions.AddPhotoRequest(this);
        } else if(requestCode == CAMERA_PIC_REQUEST){
                if(resultCode == RESULT_OK){
                   AddPhotoFunctions.CameraImageOK(data, this);
                }
        } else if(requestCode == LIBRARY_IMAGE_PICK){
            if(resultCode == RESULT_OK){
               AddPhotoFunctions.LibraryImageOK(data, this);
            }
        } else {
        	// This branch also receives request code 0 from showConfirmation. Any result code
        	// other than RESULT_CANCELED, including RESULT_OK, closes this form as well.
        	// RESULT_CANCELED leaves the form open.
        	if (resultCode != RESULT_CANCELED) finish();
        }
   }
	
    /**
     * Reads the stored profile and intent extras, fills the form, wires all listeners and starts
     * the first slot lookup. The "restaurant" extra must be present, because its fields are read
     * unconditionally below.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservationmakeactivity);
       
		addAppMenu();
		
		smsConfirmation = false;
		conciergeConfirmed = false;
        firstReservableTimesRequest = true;
        
		// Private preferences file shared with the profile save in saveProfileCompleted.
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		userId = settings.getString("userId", null);
		loginEmail = settings.getString("loginEmail", null);
		loginPassword = settings.getString("loginPassword", null);
		userFirstName = settings.getString("userFirstName", null);
		userLastName = settings.getString("userLastName", null);
		userPhone = settings.getString("userPhone", null);
		userScreenName = settings.getString("userScreenName", null);
		userEmail = settings.getString("userEmail", null);
		userUILanguage = settings.getInt("userUILanguage", 0);

		firstName = userFirstName;
		lastName = userLastName;
		email = userEmail;
		phone = userPhone;
		promoCode = "";
		String promoCodeValidFrom = null;
		
		Bundle extras = getIntent().getExtras();
		
		restaurant = null;
		if (extras != null) {
			restaurant = (Restaurant)extras.getSerializable("restaurant");
			// A PromoCode extra prefills the code and locks the field below. Its valid-from date
			// may move the first slot search later.
			if (extras.getString("PromoCode")!=null){
				promoCode = extras.getString("PromoCode");
				promoCodeValidFrom = extras.getString("PromoCodeValidFrom");
				extras.getString("PromoCodeValidTo");
			}
		}
		
        editfirstname  = (EditText)findViewById(R.id.editfirstname);
        editlastname  = (EditText)findViewById(R.id.editlastname);
        editemail  = (EditText)findViewById(R.id.editemail);
        editphone  = (EditText)findViewById(R.id.editphone);
        editnotes  = (EditText)findViewById(R.id.editnotes);
        editpromocode  = (EditText)findViewById(R.id.editpromocode);
        
        editpromocode.setText(promoCode);
        // Input type 0 together with non-focusable makes the field read-only. Grey text marks it
        // as fixed.
        if (!promoCode.equalsIgnoreCase("")){
        	editpromocode.setInputType(0);
        	editpromocode.setFocusable(false);
        	editpromocode.setFocusableInTouchMode(false);
        	editpromocode.setTextColor(Color.GRAY);
        }
        // Must run after editfirstname is assigned, since hideKeyboard takes its window token from
        // that view.
        hideKeyboard();

        if (firstName != null) editfirstname.setText(firstName);
        if (lastName != null) editlastname.setText(lastName);
        if (email != null) editemail.setText(email);
        if (firstName != null) editphone.setText(phone);
        
        TextView textrestaurantname = (TextView)findViewById(R.id.textrestaurantname);
        TextView textrestaurantaddress = (TextView)findViewById(R.id.textrestaurantaddress);
        
        textrestaurantname.setText(restaurant.Name.toUpperCase());
        textrestaurantaddress.setText(restaurant.Street+", "+restaurant.City);
        
        
        // Seeds the picker with today. It does not follow the first slot date chosen further down.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // Party size starts at 2 and is kept within 1 and the restaurant maximum by the plus and
        // minus buttons.
        reservationPersons = 2;
        TextView textpartycount = (TextView)findViewById(R.id.textpartycount);
        textpartycount.setText(reservationPersons+" "+getString(R.string.ReservationMake_Label_persons));

        TextView textdate = (TextView)findViewById(R.id.textdate);
        textdate.setOnClickListener( new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// The managed dialog is built by onCreateDialog on first show and reused after
    			// that.
    			showDialog(DATE_DIALOG_ID);
    		}
    	});
        TextView texttime = (TextView)findViewById(R.id.texttime);
        texttime.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// spinner stays null until a non-empty slot list has been loaded, so before that
    			// tapping the time asks for a date.
    			if (spinner != null) {
    				spinner.performClick();
    			} else {
    				toast.setText(getString(R.string.ReservationMake_Error_PleaseSelectDate));
    				toast.show();
    			}
    		}
    	});

        ImageView partycount_plus = (ImageView)findViewById(R.id.partycount_plus);
        partycount_plus.setOnClickListener( new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// A MaxReservationHeadCount of 0 means the restaurant has no stored limit, and 8
    			// is used. With 0, repeated taps raise the count from 2 up to 8 and then stop.
    			int max = restaurant.MaxReservationHeadCount == 0 ? 8 : restaurant.MaxReservationHeadCount;
    			if (reservationPersons < max) {
	        		reservationPersons++;
	        		TextView textpartycount = (TextView)findViewById(R.id.textpartycount);
	        		textpartycount.setText(reservationPersons+" "+getString(R.string.ReservationMake_Label_persons));
	        	}
    		}
    	});	      
        
        ImageView partycount_minus = (ImageView)findViewById(R.id.partycount_minus);
        partycount_minus.setOnClickListener( new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			if (reservationPersons > 1) {
	        		reservationPersons--;
	        		TextView textpartycount = (TextView)findViewById(R.id.textpartycount);
	        		textpartycount.setText(reservationPersons+" "+getString(R.string.ReservationMake_Label_persons));
	        	}
    		}
    	});	      

        Button confirmButton  = (Button)findViewById(R.id.buttonConfirm);
        confirmButton.setOnClickListener( new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			hideKeyboard();
    			// Form values are read only at confirm time, and makeReservation and the promo
    			// checks use these fields.
    			firstName  = editfirstname.getText().toString();
    			lastName  = editlastname.getText().toString();
    			email  = editemail.getText().toString();
    			phone  = editphone.getText().toString();
    			notes  = editnotes.getText().toString();
    			promoCode  = editpromocode.getText().toString();
    			// A missing slot counts as a missing required field.
    			if (reservationDateTime == null || 
    					firstName.length() == 0 || 
    					lastName.length() == 0 || 
    					email.length() == 0 || 
    					phone.length() == 0) {
    				toast.setText(getString(R.string.ReservationMake_Error_FillRequired));
    				toast.show();
    			} else if (!validateEmail(email)){
    				toast.setText(getString(R.string.ReservationMake_Error_Email_Invalid));
    				toast.show();
    			} else 	if (!restaurant.IsBookable && restaurant.IsConcierge) {
    				if (!validatePhone(phone)){
    					AlertDialog.Builder builder = new AlertDialog.Builder(ReservationMakeActivity.this);
    					builder.setTitle(null);
    					builder.setIcon(R.drawable.iconnew);
    					builder.setMessage(getString(R.string.ReservationMake_Error_Phone_Invalid));
    					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    						}
    					});
    					builder.show();
    				} else if (!phone.substring(0, 1).equalsIgnoreCase("+") && !phone.substring(0, 2).equalsIgnoreCase("00")) {
        				String changeNumberTo;
    					// A leading 0 is replaced: "0791234567" becomes "0041791234567". Without
    					// it the prefix is prepended: "791234567" also becomes "0041791234567".
    					if (phone.substring(0, 1).equalsIgnoreCase("0")) {
    						changeNumberTo = "0041" + phone.substring(1);
    					} else {
    						changeNumberTo = "0041" + phone;
    					}
    					AlertDialog.Builder builder = new AlertDialog.Builder(ReservationMakeActivity.this);
    					builder.setTitle(null);
    					builder.setIcon(R.drawable.iconnew);
    					builder.setMessage(getString(R.string.ReservationMake_Error_Phone_Invalid));
    					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    						}
    					});
    					
        				// Final copy so the anonymous click handler can capture the suggested
        				// number.
        				final String s;
        				s = changeNumberTo;
    					// Tapping the suggested number only rewrites the field and phone. The user
    					// must press Confirm again to submit.
    					builder.setPositiveButton(changeNumberTo, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    							editphone.setText(s);
    							phone = s;
    						}
    					});
    					builder.show();
        				
        			} else {
        				makeReservation();
        			}
    			} else if (promoCode.equalsIgnoreCase("")) {
    				makeReservation();
    			} else {
    				validatePromoCode();
    			}
    		}
    	});	      
        
        LinearLayout layoutPromoCode = (LinearLayout)findViewById(R.id.layoutPromoCode);
        LinearLayout layoutSMS = (LinearLayout)findViewById(R.id.layoutSMS);
        TextView labelphone = (TextView)findViewById(R.id.labelphone);
        // Bookable or non-concierge restaurants hide the SMS option. Concierge-only ones relabel
        // the phone as mobile and hide the promo code.
        if (restaurant.IsBookable || !restaurant.IsConcierge) { 
        	layoutSMS.setVisibility(View.GONE);
        } else {
        	labelphone.setText(getString(R.string.ReservationMake_Label_MobilePhone));
        	layoutPromoCode.setVisibility(View.GONE);
        }
        
        final ImageView confirmation_button = (ImageView)findViewById(R.id.confirmation_button);
		if (smsConfirmation) confirmation_button.setImageResource(R.drawable.on);
		confirmation_button.setOnClickListener( new OnClickListener(){
			@Override
    		public void onClick(View v) {
    			// The toggle swaps between the yes and no images on each tap.
    			smsConfirmation = !smsConfirmation;
    			if (smsConfirmation) {
    				confirmation_button.setImageResource(R.drawable.button_yes);
    			} else {
    				confirmation_button.setImageResource(R.drawable.button_no);
    			}
    		}
    	});

        conciergeLabel = (TextView)findViewById(R.id.conciergeLabel);
        conciergeLabel2 = (TextView)findViewById(R.id.conciergeLabel2);
        conciergeView = (LinearLayout)findViewById(R.id.conciergeView);
        conciergeButton = (Button)findViewById(R.id.conciergeButton);
        // One button with two roles: it confirms the concierge request first, then closes the
        // screen once the booking is done.
        conciergeButton.setOnClickListener( new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			if (!conciergeConfirmed) {
    				confirmConcierge();
    			} else {
    				conciergeOK();
    			}
    		}
    	});	      
        
        // INVISIBLE rather than GONE keeps the panel's space in the layout.
        conciergeView.setVisibility(View.INVISIBLE);
        
        //Reservation time
        
        Date firstSlotDate = new Date();
		// The first slot search starts two hours from now, passed through
		// MathHelpers.roundDateTimeValue.
		MathHelpers mh = new MathHelpers();
		firstSlotDate = mh.roundDateTimeValue(mh.addDateTimeMinutesInterval(firstSlotDate, 120));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		reservationDate = df.format(firstSlotDate);
		
		// If the promo code's valid-from date (parsed at midnight) is later, the search starts
		// there instead. A parse failure keeps the computed date.
		if (promoCodeValidFrom != null){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
			Date dateValidFrom = null;
			try {
				dateValidFrom = formatter.parse(promoCodeValidFrom);
				if (dateValidFrom.after(firstSlotDate)){
					firstSlotDate = dateValidFrom;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }

		
		firstReservableTimesRequest = true;
		
 		// Cancelled in getReservableTimesCompleted or getReservableTimesFailed.
 		dialog = ProgressDialog.show(	ReservationMakeActivity.this, 
 				getString(R.string.Loader_Loading), 
 				getString(R.string.Loader_PleaseWait), 
 				true);
 		DataServices dataService = new DataServices();
		dataService.getReservableTimes(restaurant.RestaurantId, firstSlotDate, this);
	}
	
    /**
     * Adds three entries with orders 0, 1 and 2. onContextItemSelected dispatches on that order,
     * not on the item id, because every item shares the view's id.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.Main_AddPicture_Title);
		menu.add(0, v.getId(), 0, getString(R.string.Main_AddPicture_TakePicture));
		menu.add(0, v.getId(), 1, getString(R.string.Main_AddPicture_UseLibraryPhoto));
		menu.add(0, v.getId(), 2, getString(R.string.Main_AddPicture_Cancel));
	}
	
	/**
	 * Order 0 starts the camera and order 1 the photo library. Cancel (order 2) returns false and
	 * does nothing.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getOrder()==0) {
			AddPhotoFunctions.CameraImageRequest(this);
			return true;
		} else if (item.getOrder()==1) {
			AddPhotoFunctions.LibraryImageRequest(this);
			return true;
		} 
		return false;
	}		
	
	/**
	 * The flag must be set before makeReservation so that call sends the booking instead of
	 * checking availability again.
	 */
	public void confirmConcierge(){
		conciergeConfirmed = true;
		conciergeView.setVisibility(View.INVISIBLE);
		conciergeLabel.setVisibility(View.INVISIBLE);
		
		makeReservation();
	}
	
	/**
	 * Reached from the concierge button once checkProfileChangedComplete has relabelled it after a
	 * concierge booking.
	 */
	public void conciergeOK(){
		finish();
	}
	
	/**
	 * Checks the entered code against the slot time. It uses the restaurant's own PromoCodes list
	 * when present, and otherwise asks the server, which answers in validatePromoCodeCompleted. If
	 * parsing fails, dateTime stays null.
	 */
	public void validatePromoCode(){
		Date dateTime = null;

		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateTime = df.parse(reservationDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (restaurant.PromoCodes != null) {
			for(int i = 0; i < restaurant.PromoCodes.size(); i++){
				Promotion p = restaurant.PromoCodes.get(i);
				// Codes match ignoring case, and the first match decides, whether or not it is in
				// date.
				if (p.Code.equalsIgnoreCase(promoCode)){
					// Both bounds are strict. A slot exactly at ValidFrom fails. Adding one day to
					// ValidTo lets any slot before the next day's matching time pass, so a ValidTo
					// at midnight covers its whole day.
					if (p.ValidFrom.compareTo(dateTime) < 0 && addDays(p.ValidTo, 1).compareTo(dateTime)>0){
						toast.show();
						makeReservation();
					} else {
						toast.show();
						showInvalidPromoCodeDate();
					} 
					return;
				}
			}
			// Reached only when no code in the list matched.
			showInvalidPromoCode();
		} else {
			dialog = ProgressDialog.show(	ReservationMakeActivity.this, 
	 				getString(R.string.Loader_Loading), 
	 				getString(R.string.Loader_PleaseWait), 
	 				true);
	 		DataServices dataService = new DataServices();
			dataService.validatePromoCode(restaurant.RestaurantId, promoCode, dateTime, this);
		}
	}

	/**
	 * Calendar handles month and year rollover: adding 1 to the 31st of a month gives the 1st of
	 * the next. A negative count subtracts days.
	 */
	public static Date addDays(Date date, int days) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, days);
	    return cal.getTime();
	}
	
	@SuppressWarnings("unchecked")
	public void makeReservation(){
    	postData = new HashMap<String, Object>();
    	postData.put("RestaurantId", ""+restaurant.RestaurantId);
        // Both keys carry the full date-time string of the selected slot.
        postData.put("ReservationDate", reservationDateTime);
        postData.put("ReservationTime", reservationDateTime);
        postData.put("PartyCount", ""+reservationPersons);
        postData.put("FirstName", firstName);
        postData.put("LastName", lastName);
        postData.put("Email", email);
        postData.put("Phone", phone);
        postData.put("Notes", (notes.length() == 0 ? "" : notes));
        postData.put("PromoCode", promoCode);
        // The stored profile, not the form values, is attached as the User block.
        if (loginEmail != null && loginPassword != null && userId != null){
        	HashMap<String, Object> userData = new HashMap<String, Object>();
        	userData.put("Id", userId);
        	userData.put("FirstName", userFirstName);
        	userData.put("LastName", userLastName);
        	userData.put("Phone", userPhone);
        	userData.put("ScreenName", userScreenName);
        	userData.put("Email", userEmail);
        	postData.put("User", userData);
        }
    	// Concierge-only bookings are tagged with a fixed source and carry the SMS choice as a
    	// Boolean. All other values are strings apart from the User map.
    	if (!restaurant.IsBookable && restaurant.IsConcierge) {
    		postData.put("Source", "CONCIERGE_APPS");
			postData.put("SMSNotification", smsConfirmation);
    	}
		
 		dialog = ProgressDialog.show(	ReservationMakeActivity.this, 
 				getString(R.string.Loader_Loading), 
 				getString(R.string.Loader_PleaseWait), 
 				true);
 		DataServices dataService = new DataServices();
    	if (!restaurant.IsBookable && restaurant.IsConcierge && !conciergeConfirmed) {
			dataService.getConciergeAvailabilityForRestaurant(restaurant.RestaurantId, this);
		} else {
	        dataService.makeReservation(restaurant.RestaurantId, postData, this);
		}
	}

	/**
	 * The first character must be +, (, ), | or a digit, followed by one or more of those or
	 * spaces, so at least two characters are needed. "+41 79" matches. "7" fails on length, and
	 * "079-123" fails on the dash.
	 */
	public boolean validatePhone(String str) {
	    Pattern pattern;  
	    Matcher matcher;
	    final String PHONE_PATTERN = "^[+|(|)|0-9][+|(|)|0-9| ]+$";
	    pattern = Pattern.compile(PHONE_PATTERN);
	    matcher = pattern.matcher(str);
	    return matcher.matches();    
	}
	
	public boolean validateEmail(String str) {
	    Pattern pattern;  
	    Matcher matcher;
	    final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
	    pattern = Pattern.compile(EMAIL_PATTERN);
	    matcher = pattern.matcher(str);
	    return matcher.matches();    
	}
   
	@Override
	protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case DATE_DIALOG_ID:
    		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
    	}
    	return null;
    }
   
    /**
     * Stores the picked day and requests the slots for it. The reply goes to
     * getReservableTimesCompleted as for the first load.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        
    	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    		
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;

    		dialog = ProgressDialog.show(	ReservationMakeActivity.this, 
    				getString(R.string.Loader_Loading), 
    				getString(R.string.Loader_PleaseWait), 
    				true);
    		DataServices dataService = new DataServices();
            Date d = new Date();
            // This starts from the current moment, so the time of day is kept. Date counts years
            // from 1900 and months from 0, which matches the picker's values. The day is set last,
            // from the 1st, so it cannot overflow into the next month of the current date.
            d.setDate(1);
            d.setMonth(mMonth);
            d.setYear(mYear-1900);
            d.setDate(mDay);
     		dataService.getReservableTimes(restaurant.RestaurantId, d, ReservationMakeActivity.this);
        }
    };

    
	/**
	 * A body whose first four characters are "true" (any case) means the concierge is on duty. The
	 * body must be at least four characters long. Either way the panel is shown with the
	 * restaurant name put in place of {0}. The button still confirms, because conciergeConfirmed
	 * is false.
	 */
	public void getConciergeAvailabilityForRestaurantCompleted(String responseString){
 		dialog.cancel();
		boolean conciergeOnDuty = responseString.substring(0, 4).equalsIgnoreCase("true");
		
    	if (conciergeOnDuty) {
    		conciergeLabel.setText(getString(R.string.ReservationMake_Label_ConciergeOnDuty));
    		String confirmationText = getString(R.string.ReservationMake_Label_ConfirmationInfoPendingActive);
    		conciergeLabel2.setText(confirmationText.replace("{0}", restaurant.Name));   		
    	} else {
   			conciergeLabel.setText(getString(R.string.ReservationMake_Label_ConciergeOutOfDuty));
    		String confirmationText = getString(R.string.ReservationMake_Label_ConfirmationInfoPendingPassive);
    		conciergeLabel2.setText(confirmationText.replace("{0}", restaurant.Name));   		
    	}
    	
		conciergeView.setVisibility(View.VISIBLE);
	}
	
	public void getConciergeAvailabilityForRestaurantFailed() {
 		dialog.cancel();
	}

	/**
	 * Expects a JSON array of yyyy-MM-dd'T'HH:mm:ss strings. An empty array after the first load
	 * reopens the picker with a "no free times" toast. A non-empty one replaces the slot state,
	 * preselects the first slot and rebuilds the spinner.
	 */
	public void getReservableTimesCompleted(String responseString) {
 		dialog.cancel();
		if (responseString != null) {
			JSONArray timesArray;
			try {
				timesArray = new JSONArray(responseString);
				reservableTimes = null;
				if (timesArray.length() == 0) {
					if (!firstReservableTimesRequest){
						showDialog(DATE_DIALOG_ID);
						toast.setText(getString(R.string.ReservationMake_Error_NoFree_Message));
						toast.show();
					}
				} else {
					try {
						// Cleared first so that the date comes from the first slot of this
						// response and not from an earlier day.
						reservationDate = null;
						reservationTime = null;
						reservationDateTime = null;
						String reservationDateString = null;
						reservableTimes = new String[timesArray.length()];
						reservableDateTimes = new String[timesArray.length()];
						for(int i = 0; i < timesArray.length(); i++){
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							Date date = df.parse(timesArray.getString(i));
							df = new SimpleDateFormat("HH:mm");
							reservableTimes[i] = df.format(date);
							reservableDateTimes[i] = timesArray.getString(i);
							// Only the first slot sets the date fields. The later slots are
							// assumed to share its day.
							if (reservationDate == null){
								df = new SimpleDateFormat("yyyy-MM-dd");
								reservationDate = df.format(date);
								df = new SimpleDateFormat("EE d MMM yyyy");
								reservationDateString = df.format(date);
							}
						}
						TextView textdate = (TextView)findViewById(R.id.textdate);
		        		textdate.setText(reservationDateString);

						reservationTime = reservableTimes[0].toString();
						reservationDateTime = reservableDateTimes[0];
						
						TextView texttime = (TextView)findViewById(R.id.texttime);
                		texttime.setText(reservationTime);
						
		        		spinner = (Spinner)findViewById(R.id.spinner);
		        		ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, reservableTimes);
		        		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        		spinner.setAdapter(adapter);
		        		// A new listener starts a fresh counter, so the spinner's initial
		        		// selection callback is skipped again.
		        		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());		        		
					
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	 		// Cleared after any non-null response, even one that failed to parse.
	 		firstReservableTimesRequest = false;
		}
    }
    
	public void getReservableTimesFailed() {
 		dialog.cancel();
	}

	/**
	 * Concierge-only bookings always build the Reservation locally from the form. Otherwise a body
	 * starting with a quote is treated as an error message, and anything else as success, with the
	 * reservation id taken from the Location header.
	 */
	public void makeReservationCompleted(String responseString, HashMap<String, String> responseHeader, int statusCode) {
	 	dialog.cancel();
		if (responseString != null) {
			if (!restaurant.IsBookable && restaurant.IsConcierge) {
				// The id is the Location header value from character 13 on. The header must be
				// present and long enough.
				String reservationId = responseHeader.get("Location").substring(13);
      	     	newReservation = new Reservation();
      	     	newReservation.Id = reservationId;
      	     	newReservation.Email = email;
      	     	newReservation.Phone = phone;
      	     	newReservation.Notes = notes;
      	     	newReservation.FirstName = firstName;
      	     	newReservation.LastName = lastName;
      	     	newReservation.PartyCount = reservationPersons;
      			try {
      				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      				newReservation.ReservationTime = df.parse(reservationDateTime);
      			} catch (ParseException e) {
      				e.printStackTrace();
      			}
      	     	newReservation.CancellationTime = null;
      	     	newReservation.RestaurantId = restaurant.RestaurantId;
      	     	newReservation.RestaurantName = restaurant.Name;
      			checkProfileChanged();
      		} else {
				
	     		// A body that starts with a quote is a server message rather than a booking. Only
	     		// the "not available" text (less RestClient's trailing "\n") and the substrings "not valid" and "not exist"
	     		// are recognised. Any other message shows nothing.
	     		if (responseString.length() > 0 && responseString.substring(0, 1).equalsIgnoreCase("\"")) {
					if (responseString.trim().equalsIgnoreCase("\"Reservation time is not available.\"")) {
						showReservationTimeNotAvailable();
					} else {
						if (responseString.indexOf("not valid")>=0) {
							showInvalidPromoCodeDate();
						} else if (responseString.indexOf("not exist")>=0) {
							showInvalidPromoCode();
						}
					}
				} else {
					String reservationId = responseHeader.get("Location").substring(13);
					
					// With a promo code, the stored reservation is fetched from the server instead
					// of built from the form, so the result reflects the server's record. The
					// reply goes to getReservationCompleted.
					if (promoCode != null && !promoCode.equalsIgnoreCase("")) {
			     		dialog = ProgressDialog.show(	ReservationMakeActivity.this, 
			     			getString(R.string.Loader_Loading), 
			     			getString(R.string.Loader_PleaseWait), 
			     			true);
			     		new DataServices().getReservation(reservationId, "ReservationMakeActivity", this);
					} else {
	         	     	// Same local build as the concierge branch above.
	         	     	newReservation = new Reservation();
	         	     	newReservation.Id = reservationId;
	         	     	newReservation.Email = email;
	         	     	newReservation.Phone = phone;
	         	     	newReservation.Notes = notes;
	         	     	newReservation.FirstName = firstName;
	         	     	newReservation.LastName = lastName;
	         	     	newReservation.PartyCount = reservationPersons;
	         			try {
	         				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	         				newReservation.ReservationTime = df.parse(reservationDateTime);
	         			} catch (ParseException e) {
	         				e.printStackTrace();
	         			}
	         	     	newReservation.CancellationTime = null;
	         	     	newReservation.RestaurantId = restaurant.RestaurantId;
	         	     	newReservation.RestaurantName = restaurant.Name;
	   					checkProfileChanged();
					}
				}
			}
		}
	}	
	
	public void makeReservationFailed() {
 		dialog.cancel();
	}

	/**
	 * Parses the fetched reservation and continues to the profile check. On bad JSON the flow
	 * stops, with the dialog already closed.
	 */
	public void getReservationCompleted(String responseString) {
 		dialog.cancel();
		JSONObject jObject;
		try {
			jObject = new JSONObject(responseString);
			newReservation = new Reservation();
			newReservation.loadReservationData(jObject);
			checkProfileChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getReservationFailed() {
 		dialog.cancel();
	}

	/**
	 * A null or empty body means the code was accepted, and the booking is sent. Otherwise only
	 * "not valid" and "not exist" are recognised, and any other text shows nothing.
	 */
	public void validatePromoCodeCompleted(String responseString, HashMap<String, String> responseHeader) {
 		dialog.cancel();
		if (responseString == null || responseString.equalsIgnoreCase("")) {
			makeReservation();
		} else {
			if (responseString.indexOf("not valid")>=0) {
				showInvalidPromoCodeDate();
			} else if (responseString.indexOf("not exist")>=0) {
				showInvalidPromoCode();
			}
		}
	}
	
	public void validatePromoCodeFailed() {
 		dialog.cancel();
	}

	/**
	 * All three alert helpers only inform. Their single button just dismisses.
	 */
	public void showInvalidPromoCode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ReservationMake_Error_InvalidPromoCode_Title));
		builder.setIcon(R.drawable.iconnew);
		builder.setMessage(getString(R.string.ReservationMake_Error_InvalidPromoCode_Message));
		builder.setNeutralButton(getString(R.string.ReservationMake_Error_InvalidPromoCode_Button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}

	public void showReservationTimeNotAvailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ReservationMake_Error_ReservationTimeNotAvailable_Title));
		builder.setIcon(R.drawable.iconnew);
		builder.setMessage(getString(R.string.ReservationMake_Error_ReservationTimeNotAvailable_Message));
		builder.setNeutralButton(getString(R.string.ReservationMake_Error_ReservationTimeNotAvailable_Button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}
	
	public void showInvalidPromoCodeDate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ReservationMake_Error_InvalidPromoCodeDate_Title));
		builder.setIcon(R.drawable.iconnew);
		builder.setMessage(getString(R.string.ReservationMake_Error_InvalidPromoCodeDate_Message));
		builder.setNeutralButton(getString(R.string.ReservationMake_Error_InvalidPromoCodeDate_Button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}
	
	/**
	 * The form values are compared, ignoring case, with the stored profile. The email is compared
	 * against the login email. When userId is set, a stored name, phone or login email that is
	 * missing counts as a difference.
	 */
	public void checkProfileChanged(){
		if (userId != null) {
			if (userFirstName != null && userFirstName.equalsIgnoreCase(newReservation.FirstName)
				&& userLastName != null && userLastName.equalsIgnoreCase(newReservation.LastName)
				&& loginEmail != null && loginEmail.equalsIgnoreCase(newReservation.Email)
				&& userPhone != null && userPhone.equalsIgnoreCase(newReservation.Phone)) {
				checkProfileChangedComplete();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.ReservationMake_Alert_SaveProfile_Title));
				builder.setIcon(R.drawable.iconnew);
				builder.setMessage(getString(R.string.ReservationMake_Alert_SaveProfile_Description));
				
				// "Yes" sends the reservation's name, email and phone as the new profile.
				// saveProfileCompleted then stores them locally and continues the flow.
				builder.setPositiveButton(getString(R.string.ReservationMake_Alert_SaveProfile_Button_Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						HashMap<String, Object> postData = new HashMap<String, Object>();
						postData.put("FirstName", newReservation.FirstName);
						postData.put("LastName", newReservation.LastName);
						postData.put("ScreenName", userScreenName);
						postData.put("Email", newReservation.Email);
						postData.put("Phone", newReservation.Phone);
						postData.put("UILanguage", userUILanguage);

						DataServices dataService = new DataServices();
						dataService.saveProfile(userId, postData, "ReservationMake", ReservationMakeActivity.this);
					}
				});
				// "No" continues without saving.
				builder.setNegativeButton(getString(R.string.ReservationMake_Alert_SaveProfile_Button_No), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkProfileChangedComplete();
					}
				});

				builder.show();
			} 
		} else {
			checkProfileChangedComplete();
		}
	}
	
	/**
	 * Concierge-only restaurants show the panel with an OK button. Because conciergeConfirmed is
	 * already true, a tap now calls conciergeOK. Other restaurants open the confirmation screen.
	 */
	public void checkProfileChangedComplete(){
		if (!restaurant.IsBookable && restaurant.IsConcierge) {
			conciergeView.setVisibility(View.VISIBLE);
			conciergeLabel2.setVisibility(View.VISIBLE);
			conciergeButton.setText("OK");
		} else {
			showConfirmation();
		}
	}
	
	/**
	 * Writes the new values to the preferences. The email goes under both userEmail and
	 * loginEmail. The fields loaded in onCreate keep their earlier values on this screen.
	 */
	public void saveProfileCompleted(String responseString) {
	 	dialog.cancel();
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userEmail", newReservation.Email);
		editor.putString("loginEmail", newReservation.Email);
		editor.putString("userFirstName", newReservation.FirstName);
		editor.putString("userLastName", newReservation.LastName);
		editor.putString("userScreenName", userScreenName);
		editor.putString("userPhone", newReservation.Phone);
		// commit writes synchronously before the flow moves on.
		editor.commit();
		checkProfileChangedComplete();
	}
	
	public void saveProfileFailed() {
 		dialog.cancel();
	}

	/**
	 * Request code 0 lands in the final branch of onActivityResult, which closes this form unless
	 * the result is RESULT_CANCELED.
	 */
	public void showConfirmation(){
		Intent intent = new Intent(ReservationMakeActivity.this, ReservationActivity.class);

		intent.putExtra("restaurant", restaurant);
		intent.putExtra("reservation", newReservation);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Uses the first-name field's window token, which hides the keyboard for the whole window
	 * whichever field has focus.
	 */
	public void hideKeyboard() {   
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editfirstname.getWindowToken(), 0);
	}	
    
    /**
     * Spinner reports its initial selection once when the adapter is set. The counter skips that
     * first call so the first slot chosen in getReservableTimesCompleted stays. Later picks copy
     * the label and the matching raw slot string by position.
     */
    public class MyOnItemSelectedListener implements OnItemSelectedListener {
    	int selectCounter = 0;
    	
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		
    		if (selectCounter > 0) {
	    		reservationTime = parent.getItemAtPosition(pos).toString();
	    		reservationDateTime = reservableDateTimes[pos];
	    		TextView texttime = (TextView)findViewById(R.id.texttime);
	    		texttime.setText(reservationTime);
    		}
    		selectCounter++;
    	}

    	public void onNothingSelected(AdapterView parent) {
    		// Do nothing.
    	}
    }    
}
