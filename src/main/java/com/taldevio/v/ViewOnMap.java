/*
 * Shows a map centred on a location taken from the launching intent, draws a pin there, and lets
 * the user switch map layers from the options menu. onCreate turns the "fileName" extra into
 * latitude and longitude through Helper.getLatLon and stores the result as the GeoPoint field p.
 * The inner MapOverlay reads p on every redraw. onStart, onPause and onStop share the application
 * object's hideBckgrBtns flag and its overlay service to hide the floating buttons while the map
 * is visible and restore them afterwards, alongside the analytics session calls.
 */
package com.taldevio.v;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.nullwire.trace.ExceptionHandler;

import java.util.List;

public class ViewOnMap extends MapActivity {
	private static final int MENU_MAP = 1;
    private static final int MENU_SAT = 2;
    private static final int MENU_TRA = 3;
    private static final int MENU_STR = 4;
    DRApp app;
    /**
     * Location in integer microdegrees, set once in onCreate and read by MapOverlay.draw on every
     * repaint.
     */
    GeoPoint p;
    MapView mapView;
	MapController mc;
	
	Resources mResources;
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);
        
        app = (DRApp) this.getApplication();

        mResources = getResources();
        this.setTitle(mResources.getString(R.string.app_name) + ": " + mResources.getString(R.string.Map_view));
        // The intent extras must hold "fileName"; the first two entries of the returned array are
        // read as latitude and longitude.
        String[] loc = Helper.getLatLon(this.getIntent().getExtras().getString("fileName"));
        
        mapView = (MapView) findViewById(R.id.mapview);
        try {
        	mapView.setBuiltInZoomControls(true);
        }
        catch (Exception e) {
        	Helper.writeDebug("Map onCreate exception: " + e.getMessage(), null);
        	// If zoom controls cannot be enabled, onCreate ends here after logging, so the
        	// controller, the point and the overlay are never set up.
        	return;
        }
        
        mc = mapView.getController();
        double lat = 0.0, lon = 0.0;
        // Any parse failure, such as a null or short array or non-numeric text, falls back to 0,0.
        try {
        	lat = Double.parseDouble(loc[0]);
        	lon = Double.parseDouble(loc[1]);
        }
        catch (Exception e) {
        	lat = 0.0;
        	lon = 0.0;
        }
        
        // GeoPoint takes integer microdegrees, so 32.0853 becomes 32085300; the cast truncates
        // toward zero.
        p = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

        mc.animateTo(p);
        mc.setZoom(15);

        MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first leaves this pin overlay as the only one drawn.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);        

        mapView.invalidate();
        
        return;
	}

	@Override
	public void onStart() {
		super.onStart();
		Helper.writeDebug("ViewOnMap onStart", app);
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		ExceptionHandler.register(this, "http://crashreports.example/crashtrace.php");

		// The overlay service may be absent, so the buttons are hidden only when it exists.
		if (app.mOverlayService != null)
			app.mOverlayService.hideButtons();
		app.hideBckgrBtns = true;

		return;
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	app.hideBckgrBtns = false;
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    	Helper.writeDebug("ViewOnMap onStop", app);
    	
    	// hideBckgrBtns is set in onStart and cleared in onPause; the floating buttons are restored
    	// unless a screen of the app in front has set it again, and the flag is always reset afterwards.
    	if (!app.hideBckgrBtns) {
    		if (app.mOverlayService != null)
    			app.mOverlayService.showButtons();
    	}
    	app.hideBckgrBtns = false;
    }
    
	/**
	 * Required by MapActivity; no route is shown on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Paints the pin bitmap at p on top of the base map.
	 */
	class MapOverlay extends Overlay {
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			boolean res = false;
			try {
				// Errors from the base draw are logged and ignored so the pin is still painted.
				super.draw(canvas, mapView, shadow);
			}
			catch (Exception e) {
				Helper.writeDebug("Map draw exception issue: " + e.getMessage(), null);
			}
            Point screenPoint = new Point();
            // The projection maps p to screen pixels for the current pan and zoom, so the pin
            // follows the map.
            mapView.getProjection().toPixels(p, screenPoint);
            try {
                // The bitmap is decoded again on every draw call.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_location);            
                // The offsets place the bitmap's top-left corner 5 px left of and 30 px above the
                // point, e.g. a point at (200,300) draws the image at (195,270), so the pin's
                // lower part marks the location.
                canvas.drawBitmap(bmp, screenPoint.x - 5, screenPoint.y - 30, null);	
                res = true;
            }
            catch (Exception e) {
				Helper.writeDebug("Map draw exception: " + e.getMessage(), null);
            }

            // True only when the pin was drawn.
            return res;
		}
	} 
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids given here are the ones matched by the switch in onOptionsItemSelected.
        menu.add(0, MENU_MAP, 0, R.string.Map_view);
        menu.add(0, MENU_SAT, 0, R.string.Sat_view);
        menu.add(0, MENU_TRA, 0, R.string.Tra_view);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = false;
    	// The base result is discarded; this method returns true only for an id it handles.
    	super.onOptionsItemSelected(item);
        // Handle item selection
        switch (item.getItemId()) {
        case MENU_MAP:
        	// Each case sets all three layer flags, so only one mode is active, and updates the
        	// title to match.
        	mapView.setSatellite(false);
        	mapView.setTraffic(false);
        	mapView.setStreetView(false);
        	this.setTitle(mResources.getString(R.string.app_name) + ": " + mResources.getString(R.string.Map_view));
        	res = true;
            break;
        case MENU_SAT:
        	mapView.setSatellite(true);
        	mapView.setTraffic(false);
        	mapView.setStreetView(false);
        	this.setTitle(mResources.getString(R.string.app_name) + ": " + mResources.getString(R.string.Sat_view));
        	res = true;
            break;
        case MENU_TRA:
        	mapView.setSatellite(false);
        	mapView.setTraffic(true);
        	mapView.setStreetView(false);
        	this.setTitle(mResources.getString(R.string.app_name) + ": " + mResources.getString(R.string.Tra_view));
        	res = true;
            break;
        case MENU_STR:
        	mapView.setSatellite(false);
        	mapView.setTraffic(false);
        	mapView.setStreetView(true);
        	this.setTitle(mResources.getString(R.string.app_name) + ": " + mResources.getString(R.string.Str_view));
        	res = true;
            break;      
        }
		return res;
	}
}
