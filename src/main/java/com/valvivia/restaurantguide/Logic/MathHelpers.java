/*
 * Helpers for date arithmetic, rounding, great-circle distance, string joining, MD5 hex digests
 * and folding accented letters to plain ASCII. No method keeps state between calls, so instances
 * can be created freely, as Expression does on each call.
 */
package com.valvivia.restaurantguide.Logic;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MathHelpers {

	/**
	 * Radius used by getFlatDistance; its unit sets the unit of the distance returned.
	 */
	public static final double EARTH_MEAN_RADIUS = 6367.5;

	/**
	 * A negative minutesInterval moves back; Calendar carries over hours and days, e.g. 23:50 plus
	 * 20 is 00:10 the next day.
	 */
	public Date addDateTimeMinutesInterval(Date dateOfday,int minutesInterval){

		Calendar datetime = Calendar.getInstance();
		datetime.setTime(dateOfday);
		datetime.add(Calendar.MINUTE, minutesInterval);

		return datetime.getTime();
	}
	
	/**
	 * Zeroes seconds and milliseconds, then moves forward to the next half hour: 10:17 gets 13
	 * minutes and becomes 10:30, while 10:30 gets 30 and becomes 11:00.
	 */
	public Date roundDateTimeValue(Date dateOfday){

		Calendar datetime = Calendar.getInstance();
		datetime.setTime(dateOfday);
		datetime.set(Calendar.SECOND, 0);
		datetime.set(Calendar.MILLISECOND, 0);
		int unroundedMinutes = datetime.get(Calendar.MINUTE);
		int mod = unroundedMinutes % 30;
		datetime.add(Calendar.MINUTE, 30-mod);
		return datetime.getTime();
	}
	
	/**
	 * Scales, rounds to a whole number, then scales back: 3.14159 with 2 gives 314.159, then 314,
	 * then 3.14; Math.round rounds halves up.
	 */
	public double roundDecimalNumber(double value, int decimalPlace){

		double power_of_ten = Math.pow(10.0, decimalPlace);

		return (Math.round(power_of_ten * value) / power_of_ten); 

	}

	/**
	 * Haversine great-circle distance between two points given in degrees; a is the squared
	 * half-chord, and c is the central angle in radians, multiplied by the radius.
	 */
	public double getFlatDistance(double lat1, double lon1, double lat2, double lon2) {

		double dLat = Math.toRadians(lat2 - lat1); 
		double dLon = Math.toRadians(lon2 - lon1); 
		double a = Math.pow(Math.sin(dLat / 2.0),2) 
		+ Math.pow(Math.sin(dLon / 2.0),2) 
		* Math.cos(Math.toRadians(lat1)) 
		* Math.cos(Math.toRadians(lat2)); 

		// atan2 of sqrt(a) and sqrt(1-a) gives the central angle and stays defined when a is 0 or
		// 1.
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0-a)); 
		return (EARTH_MEAN_RADIUS * c); 
		}
	
	/**
	 * A null or empty array gives an empty string; the separator goes only between elements, so
	 * {"a","b"} with ", " gives "a, b", and null elements appear as "null".
	 */
	public String joinArrayToString(String[] a,String fieldSeparator){
		String concatString="";
		if (a != null) {
			int ccs=0;
			for (int i=0; i<a.length;i++){
				ccs++;
				if (i>0) {
					concatString +=  fieldSeparator;
				} 
				concatString += a[i];
				}
		}
		return concatString;
	}
	
	/**
	 * Same joining rule as joinArrayToString, applied to a list.
	 */
	public String joinArrayListToString(ArrayList<String> a,String fieldSeparator){
		String concatString="";
		if (a != null) {
			int ccs=0;
			for (int i=0; i<a.size();i++){
				ccs++;
				if (i>0) {
					concatString +=  fieldSeparator;
				} 
				concatString += a.get(i);
				}
		}
		return concatString;
	}
	
	
	/**
	 * Hex MD5 of the string's bytes in the platform default charset; a missing MD5 algorithm
	 * becomes a RuntimeException.
	 */
	public static String md5(String s) {
		try {
		        // Create MD5 Hash
		        MessageDigest digest = MessageDigest.getInstance("MD5");
		        byte messageDigest[] = digest.digest(s.getBytes());
		 
		        // Create Hex String, left-padded to 32 characters
		        String hashtext = new BigInteger(1, messageDigest).toString(16);
		        while (hashtext.length() < 32)
		            hashtext = "0" + hashtext;
		        return hashtext;
		    } catch (NoSuchAlgorithmException e) {
		        throw new RuntimeException(e);
		    }

		}
	
	/**
	 * Replaces each listed accented letter by a literal match and always substitutes lowercase
	 * ASCII, so É becomes e while unaccented letters keep their case; ß and the ligatures expand
	 * to two letters. No pattern contains a regex metacharacter.
	 */
	public String trimUmlauts (String source) {
		
		return source.replaceAll("Á", "a").replaceAll("á", "a").replaceAll("Ä", "a").replaceAll("ä", "a").replaceAll("Č", "c").replaceAll("č", "c").replaceAll("Ď", "d")
		.replaceAll("ď", "d").replaceAll("É", "e").replaceAll("é", "e").replaceAll("Ě", "e").replaceAll("ě", "e").replaceAll("Í", "i").replaceAll("í", "i").replaceAll("Ľ", "l")
		.replaceAll("ľ", "l").replaceAll("Ĺ", "l").replaceAll("ĺ", "l").replaceAll("Ň", "n").replaceAll("ň", "n").replaceAll("Ô", "o").replaceAll("ô", "o").replaceAll("Ó", "o")
		.replaceAll("ó", "o").replaceAll("Ř", "r").replaceAll("ŕ", "r").replaceAll("Ŕ", "r").replaceAll("ř", "r").replaceAll("Š", "s").replaceAll("š", "s").replaceAll("Ť", "t")
		.replaceAll("ť", "t").replaceAll("Ú", "u").replaceAll("ú", "u").replaceAll("Ů", "u").replaceAll("ů", "u").replaceAll("Ý", "y").replaceAll("ý", "y").replaceAll("Ž", "z")
		.replaceAll("ž", "z").replaceAll("Ë", "e").replaceAll("ë", "e").replaceAll("Ö","o").replaceAll("ö", "o").replaceAll("Ü", "u").replaceAll("ü", "u").replaceAll("ß", "ss")

		.replaceAll("Ő", "o")
		.replaceAll("ő", "o")
		.replaceAll("Ű", "u") 
		.replaceAll("ű", "u")

		.replaceAll("Ą", "a")
		.replaceAll("ą", "a")
		.replaceAll("Ć", "c")
		.replaceAll("ć", "c")
		.replaceAll("Ę", "e")
		.replaceAll("ę", "e")
		.replaceAll("Ł", "l")
		.replaceAll("ł", "l")
		.replaceAll("Ń", "n")
		.replaceAll("ń", "n")
		.replaceAll("Ó", "o")
		.replaceAll("ó", "o")
		.replaceAll("Ś", "s")
		.replaceAll("ś", "s")
		.replaceAll("Ź", "z")
		.replaceAll("ź", "z")
		.replaceAll("Ż", "z")
		.replaceAll("ż", "z")

		.replaceAll("à", "a")
		.replaceAll("À", "a")
		.replaceAll("â", "a")
		.replaceAll("Â", "a")
		.replaceAll("ç", "c")
		.replaceAll("Ç", "c")
		.replaceAll("è", "e")
		.replaceAll("È", "e")
		.replaceAll("ê", "e")
		.replaceAll("Ê", "e")
		.replaceAll("ë", "e")
		.replaceAll("Ë", "e")
		.replaceAll("î", "i")
		.replaceAll("Î", "i")
		.replaceAll("ï", "i")
		.replaceAll("Ï", "i")
		.replaceAll("û", "u")
		.replaceAll("Û", "u")
		.replaceAll("ù", "u")
		.replaceAll("Ù", "u")
		.replaceAll("ÿ", "y")
		.replaceAll("Ÿ", "y")
		.replaceAll("œ", "oe")
		.replaceAll("Œ", "oe")
		.replaceAll("æ", "ae")
		.replaceAll("Æ", "ae")

		.replaceAll("ì", "i")
		.replaceAll("Ì", "i")
		.replaceAll("ò", "o")
		.replaceAll("Ò", "o")

		.replaceAll("ñ", "n")
		.replaceAll("Ñ", "n")
		.replaceAll("ã", "a")
		.replaceAll("Ã", "a")
		.replaceAll("õ", "o")
		.replaceAll("Õ", "o")
		.replaceAll("ø", "o")
		.replaceAll("Ø", "o")
		.replaceAll("å", "a")
		.replaceAll("Å", "a")
		.replaceAll("ð", "d")
		.replaceAll("Ð", "d")

		.replaceAll("þ", "d")
		.replaceAll("Þ", "d")

		.replaceAll("ă", "a")
		.replaceAll("Ă", "a")
		.replaceAll("ș", "s")
		.replaceAll("Ș", "s")
		.replaceAll("ş", "s")
		.replaceAll("Ş", "s")
		.replaceAll("ț", "t")
		.replaceAll("Ț", "t")
		.replaceAll("ţ", "t")
		.replaceAll("Ţ", "t")
		.replaceAll("đ", "d")
		.replaceAll("Đ", "d");
	
	}
	
	

}
