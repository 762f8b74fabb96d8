/*
 * Reverse-geocodes one file's coordinates, which it reads from the file name, on a thread started
 * by the constructor. It saves the first matching address as comma-joined text in the file's
 * location column. It then broadcasts the folder and file name so listeners can refresh.
 */
package com.taldevio.threads;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.LocalBroadcastManager;

import com.taldevio.util.DbHelper;
import com.taldevio.util.FileHelper;
import com.taldevio.util.GpsHelper;
import com.taldevio.util.Helper;
import com.google.android.gms.maps.model.LatLng;
import com.nullwire.trace.ExceptionHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationThread extends Thread {
	private final Context mContext;
    private final long mDbId;
    private final String mFilePath;
    private final String mFileName;

    public LocationThread( Context context, long fileId, String filePath, String fileName )
    {
        mContext = context;
        mDbId = fileId;
        mFilePath = filePath;
        mFileName = fileName;
        
        // register this class for catching exceptions
        ExceptionHandler.register( mContext, "http://crashtrace.example/report.php" );
        start();
    }

	@Override
	public void run()
	{
        //thread to reverse geocode location data
        String[] latLon = GpsHelper.getLatLon( mFileName );
    	// A pair of "0" strings means there is no position, so the thread ends without any lookup.
    	if( latLon[0].equals( "0" ) && latLon[1].equals( "0" ) )
    		return;
    	
        List<Address> addresses = null;
        // Any of the caught exceptions leaves addresses null, so nothing is stored or broadcast.
        try{
            LatLng latLng = GpsHelper.getGeoCoord( latLon[0] , latLon[1] );
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        String location = "";
        if (addresses != null && addresses.size() > 0) {

            Address address = addresses.get(0);
            location += (address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) + ", " : "") ;
            location += (address.getSubLocality() != null ? address.getSubLocality() + ", " : "") ;
            location += (address.getLocality() != null ? address.getLocality()+ ", " : "") ;
            location += (address.getSubAdminArea() != null ? address.getSubAdminArea()+ ", " : "") ;
            location += (address.getAdminArea() != null ? address.getAdminArea()+ ", " : "") ;
            location += (address.getPostalCode() != null ? address.getPostalCode()+ ", " : "") ;
            // If the country code is null, the text ends with ", ".
            location += (address.getCountryCode() != null ? address.getCountryCode() : "") ;

            Helper.writeDebug( "extracted location: " + location );

            DbHelper dbHelper = DbHelper.getInstance( mContext );
            dbHelper.updateTextField( mDbId, "location", location );
            
            // notify Voyager that it has a location for the video
            Intent intent = new Intent("localbroadcast.loc_lookup");
            // The folder extra is derived from the file's path, and the file extra is the bare
            // name.
            intent.putExtra("folder", FileHelper.getFileOrFolderName( mFilePath )); 
            intent.putExtra("file", mFileName); 
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
	} // run()
}
