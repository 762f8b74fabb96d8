/*
 * Reverse-geocodes the latitude and longitude carried in a file name into a one-line place text,
 * stores it in the file's location column and broadcasts it. The constructor starts the thread
 * immediately. run splits and parses the coordinates and asks the platform Geocoder for one
 * address. It uses that address's first line, or else joins the individual address parts with
 * commas. It writes the result to the database only for a positive file id, then sends the
 * broadcast with the folder, file name and location.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.util.GeoUtils;
import app.util.MediaFiles;
import app.util.VoyagerDatabase;

public class LocationLookupThread extends Thread {
    private final Context context;
    private final long fileId;
    private final String filePath;
    private final String fileName;

    public LocationLookupThread(Context context, long fileId, String filePath, String fileName) {
        this.context = context;
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileName = fileName;

        start();
    }

    @Override
    public void run() {
        String[] latlon = GeoUtils.splitLatLon(fileName);
        // When both parts equal "0", the thread ends with no lookup, no database write and no
        // broadcast.
        if (latlon[0].equals("0") && latlon[1].equals("0")) {
            return;
        }

        List<Address> addresses = null;
        // Parse, argument and I/O failures are only printed. In those cases addresses stays null,
        // so nothing is written or broadcast.
        try {
            LatLng latLng = GeoUtils.parseLatLng(latlon[0], latlon[1]);

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            // if address, handle it
            Address address = addresses.get(0);
            String sLocation = "";
            if (address.getMaxAddressLineIndex() >= 0) {
                try { // address lines may be malformed
                    sLocation = address.getAddressLine(0);
                } catch (Exception e) {}
            }
            // An empty first line is rebuilt from the non-null parts in a fixed order. Every part
            // except the country code gets a trailing ", ". For example, only locality London and
            // country code GB gives "London, GB".
            if (sLocation.equals("")) {
                sLocation += (address.getSubLocality() != null ? address.getSubLocality() + ", " : "");
                sLocation += (address.getLocality() != null ? address.getLocality() + ", " : "");
                sLocation += (address.getSubAdminArea() != null ? address.getSubAdminArea() + ", " : "");
                sLocation += (address.getAdminArea() != null ? address.getAdminArea() + ", " : "");
                sLocation += (address.getPostalCode() != null ? address.getPostalCode() + ", " : "");
                sLocation += (address.getCountryCode() != null ? address.getCountryCode() : "");
            }

            if (fileId > 0) {
                VoyagerDatabase.getInstance(context).updateStringColumn("files",
                        "fileId", fileId, "location", sLocation);
            }
            Intent intent = new Intent("localbroadcast.loc_lookup");
            // An empty filePath leaves out the "folder" extra, but the file and location extras
            // are always added.
            if (!"".equals(filePath)) {
                intent.putExtra("folder", MediaFiles.baseName(filePath));
            }
            intent.putExtra("file", fileName);
            intent.putExtra("location", sLocation);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
