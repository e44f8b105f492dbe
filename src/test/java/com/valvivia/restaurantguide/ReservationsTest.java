/*
 * Tests table booking from end to end against TestBackend: the booking form, the screen for one
 * reservation, and the list of the user's reservations. form() builds ReservationMakeActivity with
 * the extras that the details and promotions screens pass. The click helpers settle after every
 * tap, so server answers, dialogs and toasts are in place before the assertions. booked() follows
 * the form to ReservationActivity and looks the new reservation up in the store by its id, so
 * tests check what the server kept. Store reservation counts show that a refused booking added
 * nothing.
 */
package com.valvivia.restaurantguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvivia.restaurantguide.Logic.Reservation;
import com.valvivia.restaurantguide.Logic.Restaurant;
import com.valvivia.restaurantguide.Logic.SectionListView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking a table, the reservation screen and the list of the user's reservations. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

	/**
	 * The application context, used for sign-in, preferences and resource strings.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The format the form shows its date in: weekday, day, short month and year. It is used both
	 * to parse the shown date and to format the expected one.
	 */
	private final SimpleDateFormat shownDate = new SimpleDateFormat("EE d MMM yyyy");

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	/**
	 * The store's seeded restaurant JSON for that id.
	 */
	private static JSONObject seeded(int id) {
		return TestBackend.store().restaurants.get(id);
	}

	/** The restaurant as RestaurantDetailsActivity passes it: restaurants/{id} through Restaurant.loadRestaurantDetails. */
	private static Restaurant details(int id) throws Exception {
		Restaurant r = new Restaurant();
		// The details JSON is serialised and parsed again, so the Restaurant is built from a copy
		// rather than from the store's own objects.
		r.loadRestaurantDetails(new JSONObject(TestBackend.store().details(seeded(id)).toString()), Robolectric.buildActivity(Activity.class).get());
		return r;
	}

	/** Opens the booking form with the callers' extras (restaurant, then PromoCode, ValidFrom, ValidTo) and lets the free times load. */
	private static ReservationMakeActivity form(Restaurant r, String... promo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationMakeActivity.class).putExtra("restaurant", r);
		// The promotion extras are added only when given, and then all three are needed: the code,
		// then from and to dates as yyyy-MM-dd.
		if (promo.length > 0) intent.putExtra("PromoCode", promo[0]).putExtra("PromoCodeValidFrom", promo[1]).putExtra("PromoCodeValidTo", promo[2]);
		return settled(Robolectric.buildActivity(ReservationMakeActivity.class, intent).setup().get());
	}

	/**
	 * Settles the backend and returns its argument, so a builder chain can be settled inline.
	 */
	private static <T> T settled(T t) {
		TestBackend.settle();
		return t;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each click is followed by a settle, so the next line can read toasts, dialogs, the store and
	 * started intents.
	 */
	private static void click(View v) {
		v.performClick();
		TestBackend.settle();
	}

	private static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	/**
	 * Sets the text directly, without focus or key events.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * The message of the latest alert dialog, for the errors and questions the form shows as a
	 * dialog rather than a toast.
	 */
	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Clicks a button of the latest alert dialog, chosen by its DialogInterface constant, and then
	 * settles.
	 */
	private static void press(int button) {
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
	}

	/** The reservation the form opened ReservationActivity with, as the server stored it. */
	private static JSONObject booked(Activity a) {
		// Asserts that the form moved on to ReservationActivity. It then takes the id from the
		// serialised reservation extra and returns the store's record, so fields the screen does
		// not show can be checked.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ReservationActivity.class.getName(), next.getComponent().getClassName());
		return TestBackend.store().reservations.get(((Reservation) next.getSerializableExtra("reservation")).Id);
	}

	/**
	 * Opens the picker through the date text and sets the day on it. Calendar.MONTH is zero-based,
	 * as updateDate expects, so it is passed unchanged. The test then confirms and settles so the
	 * new day's free times load.
	 */
	private void pickDate(Activity a, Calendar day) {
		click(a, R.id.textdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void formOpensWithTheProfileAndTheFreeTimesOfTheChosenDate() throws Exception {
		TestBackend.signIn(context);
		ReservationMakeActivity a = form(details(1));
		// Without any typing, the contact fields are filled from the signed-in user's stored
		// profile.
		assertEquals("Anna Muster anna@example.com +41 79 123 45 67", text(a, R.id.editfirstname) + " " + text(a, R.id.editlastname)
				+ " " + text(a, R.id.editemail) + " " + text(a, R.id.editphone));
		// The restaurant name is shown in upper case.
		assertEquals("RISTORANTE BELLA VISTA", text(a, R.id.textrestaurantname));
		// The shown date is parsed back into a LocalDate in the default zone; either today or
		// tomorrow is accepted.
		LocalDate shown = shownDate.parse(text(a, R.id.textdate)).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		assertTrue(shown.toString(), !shown.isBefore(LocalDate.now()) && !shown.isAfter(LocalDate.now().plusDays(1)));
		// The first time offered is the first free slot the store computes for that day. For a
		// value of the form yyyy-MM-ddTHH:mm:ss, characters 11 to 16 are the HH:mm part.
		assertEquals(TestBackend.store().freeTimes(seeded(1), shown).get(0).substring(11, 16), text(a, R.id.texttime));

		// The first day of next month, a day with no slot already past.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		next.set(Calendar.DAY_OF_MONTH, 1);
		pickDate(a, next);
		assertEquals(shownDate.format(next.getTime()), text(a, R.id.textdate));
		// On such a day the spinner offers 18 times, from 11:30 to 23:30.
		assertEquals("11:30", text(a, R.id.texttime));
		Spinner times = a.findViewById(R.id.spinner);
		assertEquals(18, times.getCount());
		assertEquals("23:30", times.getItemAtPosition(17));

		// Two months back from that day is a date in the past, which has no free time, so the
		// NoFree toast appears.
		next.add(Calendar.MONTH, -2);
		pickDate(a, next);
		assertEquals(context.getString(R.string.ReservationMake_Error_NoFree_Message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partySizeStaysBetweenOneAndTheRestaurantsMaximum() throws Exception {
		ReservationMakeActivity a = form(details(1));
		// The party starts at two. Six presses of plus stop at this restaurant's maximum of six,
		// and six presses of minus stop at one.
		assertEquals("2 persons", text(a, R.id.textpartycount));
		for (int i = 0; i < 6; i++) click(a, R.id.partycount_plus);
		assertEquals("6 persons", text(a, R.id.textpartycount));
		for (int i = 0; i < 6; i++) click(a, R.id.partycount_minus);
		assertEquals("1 persons", text(a, R.id.textpartycount));
	}

	@Test
	public void bookingIsStoredAndConfirmedForAGuestAndForTheSignedInUser() throws Exception {
		// Not signed in, so the booking is a guest booking with the typed contact details.
		ReservationMakeActivity a = form(details(1));
		type(a, R.id.editfirstname, "Ben");
		type(a, R.id.editlastname, "Gast");
		type(a, R.id.editemail, "ben@example.com");
		type(a, R.id.editphone, "044 123 45 67");
		type(a, R.id.editnotes, "Window table");
		// One press of plus takes the party from two to three, which is stored as PartyCount.
		click(a, R.id.partycount_plus);
		click(a, R.id.buttonConfirm);
		JSONObject guest = booked(a);
		assertEquals("1 Ben Gast 3 Window table", guest.get("RestaurantId") + " " + guest.get("FirstName") + " " + guest.get("LastName")
				+ " " + guest.get("PartyCount") + " " + guest.get("Notes"));
		// A guest reservation is stored without a UserId.
		assertFalse(guest.has("UserId"));

		// When signed in, the form is prefilled, so confirm alone books, and the stored time
		// matches the time shown.
		TestBackend.signIn(context);
		a = form(details(1));
		String time = text(a, R.id.texttime);
		click(a, R.id.buttonConfirm);
		JSONObject mine = booked(a);
		assertEquals("1 1 Anna " + time, mine.get("RestaurantId") + " " + mine.get("UserId") + " " + mine.get("FirstName") + " " + mine.getString("ReservationTime").substring(11, 16));
	}

	@Test
	public void formChecksItsFieldsAndReportsATakenTime() throws Exception {
		ReservationMakeActivity a = form(details(1));
		// Empty required fields show the FillRequired toast.
		click(a, R.id.buttonConfirm);
		assertEquals(context.getString(R.string.ReservationMake_Error_FillRequired), ShadowToast.getTextOfLatestToast());
		type(a, R.id.editfirstname, "Ben");
		type(a, R.id.editlastname, "Gast");
		// The address "ben@example" is refused as invalid, and the store still holds only its two
		// seeded reservations.
		type(a, R.id.editemail, "ben@example");
		type(a, R.id.editphone, "044 123 45 67");
		click(a, R.id.buttonConfirm);
		assertEquals(context.getString(R.string.ReservationMake_Error_Email_Invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(2, TestBackend.store().reservations.size());

		type(a, R.id.editemail, "ben@example.com");
		click(a, R.id.buttonConfirm);
		booked(a);
		// back from the confirmation, the same time again: the server's quoted message ends in "\n"
		click(a, R.id.buttonConfirm);
		// Booking the same slot again is refused with the not-available dialog. The count is
		// three: the two seeded reservations plus the first booking.
		assertEquals(context.getString(R.string.ReservationMake_Error_ReservationTimeNotAvailable_Message), latestMessage());
		assertEquals(3, TestBackend.store().reservations.size());
	}

	@Test
	public void promoCodeBooksWhenValidAndUnknownOrOutOfDateCodesAreRefused() throws Exception {
		TestBackend.signIn(context);
		// as the promotions screens pass it: the list restaurant, made bookable, with the code and its dates
		Restaurant listed = new Restaurant();
		// Built from the list item JSON rather than from the details, as the promotions screens
		// build it.
		listed.loadRestaurantListDetails(new JSONObject(TestBackend.store().listItem(seeded(1)).toString()), Robolectric.buildActivity(Activity.class).get());
		listed.IsBookable = true;
		JSONObject bella = seeded(1).getJSONArray("PromoCodes").getJSONObject(0);
		// The validity dates are cut to their first ten characters, yyyy-MM-dd, as the promotions
		// screens pass them.
		ReservationMakeActivity a = form(listed, "BELLA10", bella.getString("ValidFrom").substring(0, 10), bella.getString("ValidTo").substring(0, 10));
		click(a, R.id.buttonConfirm);
		// The stored reservation holds the code inside a PromoCodeData object.
		assertEquals("BELLA10", booked(a).getJSONObject("PromoCodeData").get("Code"));

		// typed into the form of a restaurant with its promotions loaded
		a = form(details(1));
		// An unknown code is refused with the invalid-code dialog.
		type(a, R.id.editpromocode, "NOPE");
		click(a, R.id.buttonConfirm);
		assertEquals(context.getString(R.string.ReservationMake_Error_InvalidPromoCode_Message), latestMessage());
		type(a, R.id.editpromocode, "SUMMER");
		click(a, R.id.buttonConfirm);
		// SUMMER starts thirty days ahead, after the form's date, so it is refused with the
		// invalid-date dialog.
		assertEquals(context.getString(R.string.ReservationMake_Error_InvalidPromoCodeDate_Message), latestMessage());
		// Only the BELLA10 booking was added to the two seeded reservations.
		assertEquals(3, TestBackend.store().reservations.size());
	}

	@Test
	public void conciergeRestaurantShowsItsAvailabilityAndBooksAfterConfirmation() throws Exception {
		TestBackend.signIn(context);
		ReservationMakeActivity a = form(details(2));
		// This restaurant's form has no promo code row, and the concierge panel is laid out but
		// hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layoutPromoCode).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.conciergeView).getVisibility());
		click(a, R.id.confirmation_button);
		click(a, R.id.buttonConfirm);
		// Confirm shows the concierge panel with the on-duty label instead of storing a booking,
		// so the count is still two.
		assertEquals(View.VISIBLE, a.findViewById(R.id.conciergeView).getVisibility());
		assertEquals(context.getString(R.string.ReservationMake_Label_ConciergeOnDuty), text(a, R.id.conciergeLabel));
		assertEquals(2, TestBackend.store().reservations.size());

		// The first concierge press stores the booking with Source CONCIERGE_APPS and
		// SMSNotification true; the second press finishes the form.
		click(a, R.id.conciergeButton);
		JSONObject stored = null;
		// Keeps the last reservation in the map's iteration order, taken as the one just added.
		for (JSONObject b : TestBackend.store().reservations.values()) stored = b;
		assertEquals("2 CONCIERGE_APPS true", stored.get("RestaurantId") + " " + stored.get("Source") + " " + stored.get("SMSNotification"));
		click(a, R.id.conciergeButton);
		assertTrue(a.isFinishing());
	}

	@Test
	public void changedDetailsAreSavedToTheProfileOnYes() throws Exception {
		// a newly registered user (RegisterActivity stores no userPhone) with the name unchanged and a new email
		TestBackend.signIn(context);
		// Removed so the stored profile has no phone, as after registration.
		context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().remove("userPhone").commit();
		ReservationMakeActivity a = form(details(1));
		type(a, R.id.editphone, "+41 44 111 22 33");
		type(a, R.id.editemail, "annina@example.com");
		// A changed phone and e-mail make the form ask, before booking, whether to save them to
		// the profile.
		click(a, R.id.buttonConfirm);
		assertEquals(context.getString(R.string.ReservationMake_Alert_SaveProfile_Description), latestMessage());
		// Yes updates the user record and the userPhone preference, keeps the last name, and the
		// booking still goes through.
		press(AlertDialog.BUTTON_POSITIVE);
		JSONObject user = TestBackend.store().user("1");
		assertEquals("+41 44 111 22 33 Muster annina@example.com", user.get("Phone") + " " + user.get("LastName") + " " + user.get("Email"));
		assertEquals("+41 44 111 22 33", context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("userPhone", null));
		booked(a);

		// the stored login follows the new email: the unchanged form books for the user without asking again
		a = form(details(1));
		// The unchanged fields now match the stored profile, so no question is asked and the
		// booking carries UserId 1. That works only if the stored login took the new e-mail.
		click(a, R.id.buttonConfirm);
		assertEquals("1", booked(a).get("UserId").toString());
	}

	/** The seeded reservation of the signed-in user at restaurant 7, five days ahead, as the list passes it. */
	private static Reservation seededFuture() throws Exception {
		// r is filled from a JSON round-trip copy of the stored reservation for restaurant 7, so
		// changes to r do not reach the store.
		Reservation r = new Reservation();
		for (JSONObject b : TestBackend.store().reservations.values())
			if (b.getInt("RestaurantId") == 7) r.loadReservationData(new JSONObject(b.toString()));
		return r;
	}

	@Test
	public void reservationScreenShowsOpensAndCancels() throws Exception {
		TestBackend.signIn(context);
		Reservation r = seededFuture();
		// settle lets the restaurant's details load before the screen is read.
		ReservationActivity a = settled(Robolectric.buildActivity(ReservationActivity.class,
				new Intent(context, ReservationActivity.class).putExtra("reservation", r)).setup().get());
		// The restaurant name is shown in upper case, and the reservation number shown is the
		// reservation's id.
		assertEquals("BERNER STUBE|Kramgasse 10, Bern|" + r.Id, text(a, R.id.restaurantname) + "|" + text(a, R.id.restaurantaddress) + "|" + text(a, R.id.reservationnumbertext));
		// Only the party part of the info line is compared, because the date and time before it
		// depend on today.
		assertTrue(text(a, R.id.reservationinfo).endsWith(" - 4 persons"));

		// restaurantprofile opens the details of restaurant "7". mapclick opens the map with the
		// restaurant's latitude as a string extra.
		click(a, R.id.restaurantprofile);
		assertEquals("7", shadowOf(a).getNextStartedActivity().getStringExtra("restaurantId"));
		click(a, R.id.mapclick);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(RestaurantMapActivity.class.getName() + " 46.948", map.getComponent().getClassName() + " " + map.getStringExtra("latitude"));

		// Cancel asks first. Yes adds a CancellationTime to the stored reservation, and the
		// neutral button of the next dialog closes the screen with RESULT_OK.
		click(a, R.id.cancelbutton);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(TestBackend.store().reservations.get(r.Id).has("CancellationTime"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void reservationScreenOpensTheProfileWhenItsRestaurantDoesNotLoad() throws Exception {
		Reservation r = seededFuture();
		r.RestaurantId = 99; // a restaurant the server does not know: its details do not load
		ReservationActivity a = settled(Robolectric.buildActivity(ReservationActivity.class,
				new Intent(context, ReservationActivity.class).putExtra("reservation", r)).setup().get());
		// The name still shows, taken from the reservation itself, but no address is checked.
		assertEquals("BERNER STUBE|" + r.Id, text(a, R.id.restaurantname) + "|" + text(a, R.id.reservationnumbertext));
		click(a, R.id.restaurantprofile);
		assertEquals("99", shadowOf(a).getNextStartedActivity().getStringExtra("restaurantId"));
		// With no details loaded the map has no position, so mapclick starts nothing.
		click(a, R.id.mapclick);
		assertNull(shadowOf(a).getNextStartedActivity());
		// no answer at all from the server
		a.loadRestaurantDetailsCompleted(null);
		// A null answer from the details load likewise leaves mapclick starting nothing.
		click(a, R.id.mapclick);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void myReservationsListsPastAndFutureUnderTheirHeadersAndOpensOne() throws Exception {
		TestBackend.signIn(context);
		Reservation future = seededFuture();
		// The future reservation is marked cancelled in the store before the list loads.
		TestBackend.store().reservations.get(future.Id).put("CancellationTime", "2020-01-01T10:00:00");
		MyReservationsActivity a = settled(Robolectric.buildActivity(MyReservationsActivity.class).setup().get());
		SectionListView list = a.findViewById(R.id.section_list_view);
		ListAdapter rows = list.getAdapter();
		// Adapter items 0 and 2 are the section headers, each followed by that section's single
		// reservation.
		assertEquals("Past reservations", rows.getItem(0));
		assertEquals("Future reservations", rows.getItem(2));
		// Rows are built straight from the adapter with no convertView, so no layout pass is
		// needed to read them.
		View past = rows.getView(1, null, list), next = rows.getView(3, null, list);
		assertEquals("Ristorante Bella Vista 2 persons", text(past, R.id.text) + " " + text(past, R.id.persons));
		// A cancelled reservation stays in the future section, with "(cancelled)" after its party
		// size.
		assertEquals("Berner Stube 4 persons (cancelled)", text(next, R.id.text) + " " + text(next, R.id.persons));

		// The row's mainLayout opens ReservationActivity for that reservation.
		click(next.findViewById(R.id.mainLayout));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ReservationActivity.class.getName() + " " + future.Id,
				open.getComponent().getClassName() + " " + ((Reservation) open.getSerializableExtra("reservation")).Id);
	}

	/**
	 * The overload for views such as adapter rows; the Activity overload searches the whole
	 * activity instead.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
