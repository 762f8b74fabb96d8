/*
 * Converts coordinates to and from the underscore-separated fields used in file names and checks
 * whether any stored coordinate is set. It also builds map positions from text and reads whether
 * GPS updates should be reported. A zero coordinate is written as "0" and shown as "-".
 */
package com.taldevio.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class GpsHelper {

	/**
	 * The US locale keeps '.' as the decimal separator, so the result fits file names that
	 * getLatLon reads back; at most five fraction digits are kept. Zero is set to "0" explicitly,
	 * which also covers -0.0, since -0.0 == 0 is true.
	 */
	public static String[] formatLatLon(double lat, double lon) {
		NumberFormat nf = 
				NumberFormat.getNumberInstance(Locale.US);
		nf.setMaximumFractionDigits(5);
		DecimalFormat df = (DecimalFormat) nf;
		String latStr=df.format(lat);
		if (lat==0)
			latStr="0";
		String lonStr=df.format(lon);
		if (lon==0)
			lonStr="0";
		return new String[] {latStr, lonStr};
	}

	/**
	 * Skips the first '_' field and returns the next two, with null for each one that is missing:
	 * "X_1.5_-2.25" gives {"1.5", "-2.25"}.
	 */
	public static String[] getLatLon(String strDRPlace) {
		TextUtils.SimpleStringSplitter fileNameSplitter=
				new TextUtils.SimpleStringSplitter('_');
		// 20121023234126_37.13457_-8.12345
		fileNameSplitter.setString(strDRPlace);
		fileNameSplitter.next();
		String strLatVal=fileNameSplitter.hasNext() ? fileNameSplitter.next() : null;
		String strLonVal=fileNameSplitter.hasNext() ? fileNameSplitter.next() : null;
		return new String[] {strLatVal, strLonVal};
	}

	/**
	 * Both "0", the marker formatLatLon writes for zero, and unparsable text are shown as "-".
	 */
	public static String getFormattedLatOrLon(String latOrLon,
			DecimalFormat df) {

		String returnVal;
		if (latOrLon.equals("0"))
			returnVal="-";
		else {
			try {
				returnVal=df.format(Double.parseDouble(latOrLon));
			} catch (NumberFormatException ex) {
				// just show dash, not critical
				returnVal="-";
				Helper.writeDebug(
						"can't parse "
								+latOrLon+" - exception: "
								+ex.getMessage());
			}
		}
		return returnVal;
	}

	/**
	 * Returns true as soon as any latitude, or failing that any longitude, is neither "0" nor
	 * empty. Returns false when either array is null or every entry is "0" or empty.
	 */
	public static boolean hasLatLon(String[] latFileSeq,String[] lonFileSeq) {
		if (latFileSeq==null || lonFileSeq ==null)
			return false;
		else {
			boolean hasCoordinates=true;
			for (int i=0; i<latFileSeq.length; i++) {
				if (latFileSeq[i].equals("0") ||
						latFileSeq[i].equals("")) {
					continue;
				} else return hasCoordinates;
			}
			for (int i=0; i<lonFileSeq.length; i++) {
				if (lonFileSeq[i].equals("0") ||
						lonFileSeq[i].equals("")) {
					continue;
				} else return hasCoordinates;
			}
			hasCoordinates=false;
			return hasCoordinates;
		}
	}
	public static LatLng getGeoCoord(String strLat, String strLon) 
			throws NumberFormatException {
		// Commas become dots so that decimals written with a comma separator still parse.
		double latVal=Double.parseDouble(strLat.replace(',', '.'));
		double lonVal=Double.parseDouble(strLon.replace(',', '.'));
		return new LatLng(latVal, lonVal);
	}

	/**
	 * True unless the "gps_method" preference is "off" or the app is in overheat GPS mode.
	 */
	public static boolean reportLocation(Activity a) {
		SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(a);
		DRApp app = (DRApp)a.getApplication();		
		boolean allUpdates="off".
				equals(settings.getString("gps_method",
						Voyager.gpsPrefDef)) ? false: true;
		if (allUpdates)
			allUpdates=!app.overheatGpsMode;
		return allUpdates;

	}


}
