/*
 * Gets a latitude and longitude for one file through Helper.getLatLon and, unless both are "0",
 * fetches a place description through RemoteConnection and stores it in that row's location field.
 */
package com.taldevio.lib.Location;

import android.content.Context;

import com.taldevio.v.Helper;
import com.taldevio.v.Voyager;
import com.nullwire.trace.ExceptionHandler;

public class LocationThread extends Thread
{
	Context mContext;
	long dbId;
	String locFileName;

	public LocationThread(Context context, long id, String fileName) {
		mContext = context;
		dbId = id;
		locFileName = fileName;
		ExceptionHandler.register(mContext, "http://crashreports.example/crashtrace.php");
		start();
	}

	@Override
	public void run() {
		String[] latLon = Helper.getLatLon(locFileName);
		// A pair of "0" strings means there is no position, so no lookup or update happens.
		if (!(latLon[0].equals("0") && latLon[1].equals("0"))) {
			RemoteConnection rc = new RemoteConnection();
			String location = rc.getLocation(latLon[0], latLon[1]);
			// update db
			Voyager.mDbAdapter.updateTextField(dbId, "location", location);
		}
	}
}
