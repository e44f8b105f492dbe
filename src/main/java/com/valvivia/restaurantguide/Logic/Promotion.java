/*
 * Holds one promotion read from service JSON, together with its optional restaurant and location.
 * It is filled either by loadPromotionDetails or by copying another instance, and then read
 * through the public fields or through ValidFrom and ValidTo formatted for a locale. Parse and
 * JSON errors are printed and swallowed, so a partly filled object can result.
 */
package com.valvivia.restaurantguide.Logic;

import android.app.Activity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements Serializable {

    /**
     * Fixed stream ID; changing it makes previously serialized promotions unreadable.
     */
    private static final long serialVersionUID = -7964746561134731857L;

    public String Code;
    public String Title;
    public String Description;

    public Date ValidFrom;
    public Date ValidTo;

    public Restaurant restaurant;

    public CLocation location;


    public Promotion(){

    }

    /**
     * Strings and Date references are shared with the source, while restaurant and location each
     * get a new object built from the source's. A null source leaves every field null.
     */
    public Promotion(Promotion p) {
        if(p != null) {

            this.Code = p.Code;
            this.Title = p.Title;
            this.Description = p.Description;

            this.ValidFrom = p.ValidFrom;
            this.ValidTo = p.ValidTo;

            if(p.restaurant != null)
                this.restaurant = new Restaurant(p.restaurant);

            if(p.location != null)
                this.location = new CLocation(p.location);


        }

    }


    /**
     * Accepts two JSON shapes: fields nested under a PromoCode object, each optional, or fields at
     * the top level, where Code, Description and Title are required. A missing required field
     * throws JSONException, which skips every later step, Restaurant and Location included, and
     * keeps what was already assigned.
     */
    public void loadPromotionDetails(JSONObject jObject, Activity activity)
    {


        try {


            if (jObject.has("PromoCode")) {


                if (jObject.getJSONObject("PromoCode").has("Code"))
                    this.Code = jObject.getJSONObject("PromoCode").getString("Code");
                if (jObject.getJSONObject("PromoCode").has("Description"))
                    this.Description = jObject.getJSONObject("PromoCode").getString("Description");
                if (jObject.getJSONObject("PromoCode").has("Title"))
                    this.Title = jObject.getJSONObject("PromoCode").getString("Title");




                // parse dates
                try {
                    // The pattern has no zone, so the text is read as local time in the default
                    // time zone; parse ignores any text after the seconds.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


                    if (jObject.getJSONObject("PromoCode").has("ValidFrom"))
                        this.ValidFrom = df.parse(jObject.getJSONObject("PromoCode").getString("ValidFrom"));
                    if (jObject.getJSONObject("PromoCode").has("ValidTo"))
                        this.ValidTo = df.parse(jObject.getJSONObject("PromoCode").getString("ValidTo"));


                } catch (ParseException e) {
                    // A bad ValidFrom skips ValidTo, but loading goes on with Restaurant and
                    // Location.
                    e.printStackTrace();
                }





            } else {


                // Unlike the nested shape, these getString calls throw when a key is absent.
                this.Code = jObject.getString("Code");
                this.Description = jObject.getString("Description");
                this.Title = jObject.getString("Title");


                // parse dates
                try {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


                    if (jObject.has("ValidFrom"))
                        this.ValidFrom = df.parse(jObject.getString("ValidFrom"));
                    if (jObject.has("ValidTo"))
                        this.ValidTo = df.parse(jObject.getString("ValidTo"));


                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }



            if (jObject.has("Restaurant")) {
                this.restaurant = new Restaurant();
                this.restaurant.loadRestaurantListDetails(jObject.getJSONObject("Restaurant"), activity);

            }

            if (jObject.has("Location")) {
                this.location = new CLocation();
                this.location.loadLocationDetails(jObject.getJSONObject("Location"));

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Locale codes de, fr and it pick German, French and Italian names, and any other code falls
     * back to US. A null locale or an unset ValidFrom throws NullPointerException.
     */
    public String ValidFromFormatted(String dateFormat, String locale) {

        SimpleDateFormat df;

        if(locale.equals("de"))
            df = new SimpleDateFormat(dateFormat, Locale.GERMANY);
        else if (locale.equals("fr"))
            df = new SimpleDateFormat(dateFormat, Locale.FRANCE);
        else if (locale.equals("it"))
            df = new SimpleDateFormat(dateFormat, Locale.ITALY);
        else
            df = new SimpleDateFormat(dateFormat, Locale.US);


        return (df.format(this.ValidFrom));
    }


    /**
     * Same locale choice as ValidFromFormatted, applied to ValidTo.
     */
    public String ValidToFormatted(String dateFormat, String locale) {

        SimpleDateFormat df;

        if(locale.equals("de"))
            df = new SimpleDateFormat(dateFormat, Locale.GERMANY);
        else if (locale.equals("fr"))
            df = new SimpleDateFormat(dateFormat, Locale.FRANCE);
        else if (locale.equals("it"))
            df = new SimpleDateFormat(dateFormat, Locale.ITALY);
        else
            df = new SimpleDateFormat(dateFormat, Locale.US);


        return (df.format(this.ValidTo));
    }

}
