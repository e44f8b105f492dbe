/*
 * Holds one reservation read from service JSON, with its promo code details and the id and name of
 * its restaurant flattened into plain fields. loadReservationData fills an instance, the copy
 * constructor duplicates one, and the two formatting methods turn its times into locale-dependent
 * text. JSON and date errors are printed and swallowed, which can leave a partly filled object.
 */
package com.valvivia.restaurantguide.Logic;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Reservation implements Serializable {

    private static final long serialVersionUID = -7964733461134731857L;

    public String Id;
    public String Uri;
    public String Email;
    public String FirstName;
    public String LastName;
    public String Phone;
    public String PromoCode;
    public String PromoCodeTitle;
    public String PromoCodeDescription;
    public String Notes;
    public int PartyCount;
    public Date ReservationTime;
    public Date CancellationTime;
    public int RestaurantId;
    public String RestaurantName;



    public Reservation(){

    }

    /**
     * Copies every field; the Date objects are shared with the source, not duplicated. A null
     * source leaves all fields at their defaults.
     */
    public Reservation(Reservation r) {
        if(r != null) {

            this.Id = r.Id;
            this.Uri = r.Uri;
            this.Email = r.Email;
            this.FirstName = r.FirstName;
            this.LastName = r.LastName;
            this.Phone = r.Phone;
            this.PromoCode = r.PromoCode;
            this.PromoCodeTitle = r.PromoCodeTitle;
            this.PromoCodeDescription = r.PromoCodeDescription;
            this.Notes = r.Notes;
            this.PartyCount = r.PartyCount;
            this.ReservationTime = r.ReservationTime;
            this.CancellationTime = r.CancellationTime;
            this.RestaurantId = r.RestaurantId;
            this.RestaurantName = r.RestaurantName;



        }

    }


    /**
     * Id, Uri, Email, FirstName, LastName, PartyCount and ReservationTime are required. A missing
     * one throws JSONException, which skips every later step and keeps the fields set so far.
     */
    public void loadReservationData(JSONObject jObject) {

        try {

            this.Id = jObject.getString("Id");
            this.Uri = jObject.getString("Uri");
            this.Email = jObject.getString("Email");
            this.FirstName = jObject.getString("FirstName");
            this.LastName = jObject.getString("LastName");
            this.PartyCount = jObject.getInt("PartyCount");

            if(jObject.has("Phone"))
                this.Phone = jObject.getString("Phone");

            // When PromoCodeData is present, its Code, Title and Description must all be there, or
            // the rest of the load is skipped.
            if(jObject.has("PromoCodeData")){
                this.PromoCode = jObject.getJSONObject("PromoCodeData").getString("Code");
                this.PromoCodeTitle = jObject.getJSONObject("PromoCodeData").getString("Title");
                this.PromoCodeDescription = jObject.getJSONObject("PromoCodeData").getString("Description");
            }
            if(jObject.has("Notes"))
                this.Notes = jObject.getString("Notes");

            // parse dates
            try {
                // Times are read as local time in the default time zone, because the pattern
                // carries no zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // A ReservationTime that does not parse also skips CancellationTime, but the
                // restaurant fields are still read.
                this.ReservationTime = df.parse(jObject.getString("ReservationTime"));
                if(jObject.has("CancellationTime"))
                    this.CancellationTime = df.parse(jObject.getString("CancellationTime"));






            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Without a Restaurant object, RestaurantId stays 0 and RestaurantName stays null.
            if(jObject.has("Restaurant")) {
                this.RestaurantId = jObject.getJSONObject("Restaurant").getInt("Id");
                this.RestaurantName = jObject.getJSONObject("Restaurant").getString("Name");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Locale codes de, fr and it select German, French and Italian, and anything else selects US.
     * A null locale or an unset ReservationTime throws NullPointerException.
     */
    public String ReservationTimeFormatted(String dateFormat, String locale) {

        SimpleDateFormat df;

        if (locale.equals("de"))
            df = new SimpleDateFormat(dateFormat, Locale.GERMANY);
        else if (locale.equals("fr"))
            df = new SimpleDateFormat(dateFormat, Locale.FRANCE);
        else if (locale.equals("it"))
            df = new SimpleDateFormat(dateFormat, Locale.ITALY);
        else
            df = new SimpleDateFormat(dateFormat, Locale.US);


        return (df.format(this.ReservationTime));
    }

    /**
     * CancellationTime stays null unless the JSON carried it, and formatting a null date throws
     * NullPointerException.
     */
    public String CancellationTimeFormatted(String dateFormat, String locale) {

        SimpleDateFormat df;

        if (locale.equals("de"))
            df = new SimpleDateFormat(dateFormat, Locale.GERMANY);
        else if (locale.equals("fr"))
            df = new SimpleDateFormat(dateFormat, Locale.FRANCE);
        else if (locale.equals("it"))
            df = new SimpleDateFormat(dateFormat, Locale.ITALY);
        else
            df = new SimpleDateFormat(dateFormat, Locale.US);


        return (df.format(this.CancellationTime));
    }


}
