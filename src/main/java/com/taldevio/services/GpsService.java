package com.taldevio.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import app.util.AppUtils;
import app.util.GeoUtils;

/**
 * Location updates into DRApp's position fields (latitude, longitude, altitude in whole metres,
 * speed in whole km/h, bearing, provider, clock offset); the main screen binds it to show them.
 */
public class GpsService extends Service implements LocationListener {
    DRApp app;
    LocationManager locationManager;
    SharedPreferences settings;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (DRApp) getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            AppUtils.log("GPS: no location updates: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        app.latitude = location.getLatitude();
        app.longitude = location.getLongitude();
        app.altitude = location.hasAltitude() ? "" + Math.round(location.getAltitude()) : "-";
        app.speed = location.hasSpeed() ? "" + Math.round(location.getSpeed() * 3.6) : "-";
        if (location.hasBearing()) app.bearing = location.getBearing();
        app.status = location.getProvider();
        app.sampleCount = (int) ((location.getTime() - System.currentTimeMillis()) / 1000);
        showOverlaidInfo();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** Shows the last fix in the main screen's GPS panel, in the units of the "unit" setting. */
    public void showOverlaidInfo() {
        String unit = settings.getString("unit", Voyager.defaultUnit);
        if (Voyager.speedValue != null) {
            String speed = app.speed;
            if (!unit.equals("m") && !speed.equals("-"))
                speed = "" + Math.round(0.621371192 * Integer.parseInt(speed));
            Voyager.speedValue.setText(speed);
        }
        if (Voyager.speedUnit != null) Voyager.speedUnit.setText(unit.equals("m") ? "km/h" : "mph");
        if (Voyager.elevText != null) {
            String altitude = app.altitude;
            if (!altitude.equals("-")) {
                if (unit.equals("ft")) altitude = "" + Math.round(3.28 * Integer.parseInt(altitude));
                else if (unit.equals("yd")) altitude = "" + Math.round(1.0936 * Integer.parseInt(altitude));
            }
            Voyager.elevText.setText(altitude + " " + unit);
        }
        if (app.latitude != 0 || app.longitude != 0) {
            String[] latLon = GeoUtils.formatLatLon(app.latitude, app.longitude);
            if (Voyager.latText != null) Voyager.latText.setText(latLon[0]);
            if (Voyager.lonText != null) Voyager.lonText.setText(latLon[1]);
        }
    }
}
