/*
 * Turns raw values into display strings: sizes, bitrates, durations, subtitle timestamps and
 * temperatures. It also reformats the 14-digit timestamps that start file and folder names using
 * the user's date preference. The two parsers return a caller-given default instead of throwing.
 */
package com.taldevio.util;

import android.content.SharedPreferences;

import com.taldevio.activities.Voyager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatHelper {

	public static String formatAccel(float accel) {
		DecimalFormat df4 = new DecimalFormat("##0.00");
		return df4.format(accel);
	}

	/**
	 * Divides by 1024 at each step but switches unit once the value reaches 1000. So 1,572,864
	 * bytes become 1536 KB and then "1.50 MB", while 1000 KB shows as "0.98 MB". KB values are
	 * shown without decimals.
	 */
	public static String getFormattedSize(long size) {
		double workSize = (double)size/1024;
		String workFormat="KB";
		DecimalFormat df = new DecimalFormat("#,##0");
		if (workSize>=1000) { // 1MB
			workSize=workSize/1024;
			workFormat="MB";
			df = new DecimalFormat("#,##0.00");
		}
		if (workSize>=1000) { // 1GB
			workSize=workSize/1024;
			workFormat="GB";
			df = new DecimalFormat("#,##0.00");
		}
		String formattedSize=df.format(workSize);
		return formattedSize + " " + workFormat;
	}

	/**
	 * Inputs below 1000 are raised to 1000, so the result is never under 1 Kbps. For example,
	 * 2,500,000 gives 2500 Kbps and then "2.5 Mbps".
	 */
	public static String getFormattedBps(int bps) {
		int bpsMin = 1000;
		if (bps < bpsMin) bps = bpsMin;
		double workSize = bps/1000;
		String workFormat="Kbps";
		if (workSize>=1000) { // 1Mbps
			workSize=workSize/1000;
			workFormat="Mbps";
		}
		if (workSize>=1000) { // 1Gbps
			workSize=workSize/1000;
			workFormat="Gbps";
		}
		DecimalFormat df = new DecimalFormat("#,###.##");
		String formattedSize=df.format(workSize);
		return formattedSize + " " + workFormat;
	}
	
	/**
	 * Only the first 14 characters are parsed; shorter strings and ones that fail to parse are
	 * returned unchanged. The result uses the "date_format" preference plus a 24-hour time in the
	 * default locale.
	 */
	public static String getFormattedTimestamp(String fileFolderName, SharedPreferences settings) {
		if (fileFolderName.length()>=14) {
			String dateTimePart=fileFolderName.substring(0, 14); // 20130407121212_...
			SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddkkmmss", 
					Locale.US);
			Date fileFolderDate;
			try {
				fileFolderDate = sdfName.parse(dateTimePart);
			} catch(ParseException ex) {
				return fileFolderName;
			}
			String formatPref =
					settings.getString("date_format", 
					Voyager.dateFormatPrefDef)
					+ " kk" + ":mm:ss"; // add time
			SimpleDateFormat sdfPref = 
					new SimpleDateFormat(formatPref,
							Locale.getDefault());
			fileFolderName = sdfPref.format(fileFolderDate);
		}
		return fileFolderName;
	}
	
	/**
	 * 320 seconds give "05:20". From one hour upward the hour is added without padding, so 3725
	 * gives "1:02:05".
	 */
	public static String getFormattedVideoLength(int lengthSec) {
		String retHour="";
		String retMin="";
		String retSec="";
		if (lengthSec<60) {
			retMin="00";
			retSec=""+lengthSec;
		} else if (lengthSec < 3600) {
			retMin=""+(lengthSec/60);
			retSec=""+(lengthSec%60);
		} else {
			retHour=""+(lengthSec/3600);
			int restS = lengthSec%3600;
			retMin=""+(restS/60);
			retSec=""+(restS%60);
		}

		if (retMin.length()==1)
			retMin="0"+retMin;
		if (retSec.length()==1)
			retSec="0"+retSec;

		String returnValue=(retHour.equals("")?"":retHour+":");
		returnValue =
				returnValue + retMin + ":" + retSec;
		return returnValue; // 05:20
	}

	/**
	 * Pads the duration to hh:mm:ss and appends zero milliseconds. For example, 65 gives "01:05"
	 * and then "00:01:05,000"; 3725 gives "1:02:05" and then "01:02:05,000".
	 */
	public static String getFormattedSrtTime(int lengthSec){
		// 00:00:05,000 --> 00:00:12,000
		String srtTime=getFormattedVideoLength(lengthSec);
		if (srtTime.length()==5) // 00:01 -> 00:00:01
			srtTime="00:"+srtTime;
		if (srtTime.length()==7) // 1:10:10 -> 01:10:10
			srtTime="0"+srtTime;
		srtTime=srtTime+",000";
		return srtTime;
	}

	public static String formatNumber(int number) {
		String formattedNumber;
		try {
			formattedNumber=NumberFormat.getInstance().format(number);
		} catch (IllegalArgumentException e) {
			Helper.writeDebug("can't format " + number);
			formattedNumber=number+"";
		}
		return formattedNumber;
	}

	/**
	 * 20 °C gives 68.0, formatted as "68.0".
	 */
	public static String getTempFfromC(int tempC) {
		double tempF = ((double)tempC*1.8)+32;
		DecimalFormat df4 = new DecimalFormat("##0.0");
		String s = df4.format(tempF);
		return s;
	}	

	/**
	 * Logs the text and returns the default when strValue is not a valid integer.
	 */
	public static int getIntValueOrDefault(String strValue, int defaultNumberValue) {
		int retVal=defaultNumberValue;
		try {
			retVal=Integer.parseInt(strValue);
		} catch (NumberFormatException ex) {
			Helper.writeDebug("can't parse as integer: " + strValue);
		}
		return retVal;
	}
	
	public static float getFloatValueOrDefault(String strValue, float defaultNumberValue) {
		float retVal=defaultNumberValue;
		try {
			retVal=Float.parseFloat(strValue);
		} catch (NumberFormatException ex) {
			Helper.writeDebug("can't parse as float: " + strValue);
		}
		return retVal;
	}
	
}
