/*
 * Shows one stored photo full screen, with text overlays for latitude, longitude, elevation and
 * bearing and, when Play services are available, a map with a marker at the coordinates parsed
 * from the file name. onCreate loads the record named by the intent's file_id into fields through
 * reloadFromDb and loadCursor. The first window focus measures the screen, adjustSurface sizes the
 * photo container to the image's aspect ratio, and displayPhoto decodes, rotates and draws the
 * bitmap before filling the overlays, the map and an occasional ad. displayPhoto runs only once
 * both the map callback and the surface sizing have happened, whichever finishes last. Arrow
 * navigation and menu actions look up neighbouring records by timestamp and reload the same
 * fields, and a static handler delivers delayed messages that hide the toolbar and restore the
 * arrow images.
 */
package com.taldevio.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.taldevio.lib.DRApp;
import com.taldevio.media.ExifUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import app.ads3.AdViewFactory;
import app.R;

import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.GeoUtils;
import app.util.MediaFiles;
import app.util.StorageManager;
import app.util.UiHelper;
import app.util.UploadHelper;

import ui.CheckablePopup;
import ui.HoldToConfirmListener;
import ui.MediaIndexer;

/**
 * Activity that also receives the asynchronous GoogleMap through onMapReady; most per-photo state
 * lives in the fields below and is overwritten by loadCursor on each navigation.
 */
public class PhotoView extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Database id and capture time of the shown record; timestamp is the key used to find the
     * previous and next photos.
     */
    private Long fileId, timestamp;
    private String resolution, filePath, fileName, displayName, degreeSeq, elevSeq, mediaUri, title;
    /**
     * bookmark is 0 or 1 as stored in the files table; uploadCode picks the upload icon in
     * onPrepareOptionsMenu.
     */
    private int bookmark, uploadCode;

    private View portraitAlignView, landscapeAlignView;

    private LinearLayout container;

    private ImageView photoView;
    private BitmapFactory.Options decodeOptions;
    private Bitmap bitmap;

    private TextView nameView, bearingView, elevView, leftCoordView, rightCoordView;
    private ImageView leftArrow, rightArrow, leftSubArrow, rightSubArrow, whyAdsButton, reloadButton;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private Resources resources;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private RelativeLayout topLayout, bottomLayout;
    private CheckablePopup popupMenu;
    private Marker marker;

    /**
     * mapReady and surfaceAdjusted together decide when displayPhoto may first run; firstMapMove
     * makes only the first camera move zoom in.
     */
    private boolean menuOpen = false, popupShowing = false, firstMapMove = true, mapReady;
    private boolean wideImage;   // photo is taller than wide
    private boolean leftFirstShown = true, rightFirstShown = true, leftSubFirstShown = true, rightSubFirstShown = true;

    private Toast toast;

    /**
     * lastDirection starts as 4 (right) and is reused after a delete to move to a neighbour;
     * mapType holds a GoogleMap type constant, 1 being normal; screenWidth 0 means the window has
     * not yet been measured.
     */
    private int lastDirection = 4, backgroundColor, imageWidth, imageHeight, orientationSetting, mapType = 1, screenWidth = 0, screenHeight = 0;
    /**
     * Pixel size the container was given by adjustSurface, used as the target for the decode
     * sample size.
     */
    private int displayWidth, displayHeight;
    private String viewMode, bearingSetting, elevSetting, photoGpsMode, unit;
    private AdView adView;

    private DRApp app;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private LatLng position;

    /**
     * portrait follows the requested or current screen orientation and drives the layout choice in
     * adjustSurface, layoutMap and resetLayoutRules.
     */
    private boolean portrait = false, surfaceAdjusted = false;

    /**
     * Handler kept in a static field so delayed messages outlive a recreated activity; it holds
     * the activity only through a WeakReference, so a message arriving after the activity is
     * collected is passed to the base handler and otherwise ignored.
     */
    private static class PhotoHandler extends Handler {
        private WeakReference<PhotoView> activityRef;

        public PhotoHandler(PhotoView activityInstance) {
            activityRef = new WeakReference<PhotoView>(activityInstance);
        }

        /**
         * Rebinds the handler to the newest activity instance, so messages queued by an earlier
         * instance act on the current one.
         */
        public void setActivity(PhotoView activityInstance) {
            activityRef = new WeakReference<PhotoView>(activityInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoView activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }
            // Message 1 hides the toolbar unless the options menu is open; messages 2 to 5 are the
            // navigation directions sent by navigate and restore the normal arrow images through
            // updateArrows.
            switch (msg.what) {
                case 1:
                    if (!activity.menuOpen) {
                        activity.hideActionBar();
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    activity.updateArrows();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Shared by every instance of the activity; created once and then rebound in onCreate.
     */
    private static PhotoHandler handler;

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        // Any exception thrown while launching is caught and dropped, so a caller sees no error
        // and no result.
        try {
            super.startActivityForResult(i, requestCode);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.log("PhotoView onCreate");

        app = (DRApp) getApplication();
        // An appType of -1 ends the activity before any view is built.
        if (DRApp.appType == -1) {
            finish();
            return;
        }

        // A missing or zero file_id leaves nothing to show, so the activity closes at once.
        fileId = getIntent().getLongExtra("file_id", 0);
        if (fileId == 0) {
            finish();
            return;
        }

        // view_mode is the filter for the up and down sub-navigation; without it the activity
        // behaves as in the unfiltered mode "files_all".
        viewMode = getIntent().getStringExtra("view_mode");
        if (viewMode == null) {
            viewMode = "files_all";
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        resources = getResources();

        // Loads all photo fields for fileId; if the record is missing or the database is not
        // reachable, the activity closes.
        if (!reloadFromDb()) {
            finish();
            return;
        }

        if (handler == null) {
            handler = new PhotoHandler(this);
        } else {
            handler.setActivity(this);
        }

        // A result of 0 is ConnectionResult.SUCCESS; only then is the layout with the map fragment
        // used and the map requested.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            setContentView(R.layout.photo_view);
            initMap();
        } else {
            setContentView(R.layout.photo_view_nomap);
            // With no map to wait for, the map counts as ready, so the first focus change can call
            // displayPhoto directly.
            mapReady = true;
        }

        // Stored setting: 1 locks portrait, 2 locks landscape, and 0 follows the current
        // configuration.
        orientationSetting = prefs.getInt("orientation_photo", 0);
        switch (orientationSetting) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                portrait = true;
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                if (resources.getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    portrait = true;
                }
                break;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        showActionBar();

        // This starting sample size of 4 is replaced in displayPhoto by a value computed from the
        // image and container sizes.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 4;
        decodeOptions.inJustDecodeBounds = false;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenDensity = dm.densityDpi;
        // inScaled with the screen's densityDpi as target lets BitmapFactory scale the decoded
        // bitmap to the display density.
        decodeOptions.inScaled = true;
        decodeOptions.inTargetDensity = screenDensity;

        container = (LinearLayout) findViewById(R.id.photoContainer);
        photoView = (ImageView) findViewById(R.id.photoView);
        nameView = (TextView) findViewById(R.id.timestampView);
        bearingView = (TextView) findViewById(R.id.bearingView);
        elevView = (TextView) findViewById(R.id.elevView);
        leftCoordView = (TextView) findViewById(R.id.leftCoordView);
        rightCoordView = (TextView) findViewById(R.id.rightCoordView);

        // Display settings are read once here; a value of "no" for the bearing, elevation or GPS
        // setting suppresses that overlay text.
        unit = prefs.getString("unit", Voyager.DEFAULT_UNIT);

        bearingSetting = prefs.getString("photo_bearing",
                Voyager.DEFAULT_PHOTO_BEARING);
        elevSetting = prefs.getString("photo_elev",
                Voyager.DEFAULT_PHOTO_ELEV);
        photoGpsMode = prefs.getString("photo_gps",
                Voyager.DEFAULT_PHOTO_GPS);

        leftArrow = (ImageView) findViewById(R.id.leftArrow);
        rightArrow = (ImageView) findViewById(R.id.rightArrow);
        leftSubArrow = (ImageView) findViewById(R.id.leftSubArrow);
        rightSubArrow = (ImageView) findViewById(R.id.rightSubArrow);
        portraitAlignView = findViewById(R.id.portraitAlignView);
        landscapeAlignView = findViewById(R.id.landscapeAlignView);
        whyAdsButton = (ImageView) findViewById(R.id.whyAdsButton);
        reloadButton = (ImageView) findViewById(R.id.reloadButton);
        // The overlay colour is also passed to UiHelper.applyTextStyle as the background of every
        // text overlay.
        backgroundColor = ContextCompat.getColor(this, R.color.photo_overlay);
        leftSubArrow
                .setBackgroundColor(backgroundColor);
        rightSubArrow
                .setBackgroundColor(backgroundColor);

        // Shows or hides the arrows according to whether neighbouring photos exist for the record
        // just loaded.
        updateArrows();

        // The touch listener's next and previous callbacks move to the right and left neighbours
        // across all files, the same as the side arrow buttons.
        photoView.setOnTouchListener(new HoldToConfirmListener(this, false) {
            @Override
            public boolean onNext() {
                navigate(4, "files_all");
                return true;
            }

            @Override
            public boolean onPrevious() {
                navigate(2, "files_all");
                return true;
            }
        });
        // A tap toggles the toolbar; showing it also schedules its automatic hide.
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!toolbar.isShown()) {
                    showActionBar();
                } else {
                    hideActionBar();
                }
            }
        });
        findViewById(R.id.arrowRight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigate(4, "files_all");
            }
        });
        findViewById(R.id.arrowLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigate(2, "files_all");
            }
        });

        // Up and down are wired only for filtered view modes; in "files_all" and "files_photo" the
        // sub-arrows are given zero width by updateArrows.
        if (!viewMode.equals("files_all") && !viewMode.equals("files_photo")) {
            findViewById(R.id.arrowUp).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    navigate(3, viewMode);
                }
            });
            findViewById(R.id.arrowDown).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    navigate(5, viewMode);
                }
            });
        }
        whyAdsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PhotoView.this, 
                        DisplayMsgFullscreen.class);
                intent.putExtra("id", "why_ads");
                startActivity(intent);
            }
        });
        // Redraws the current photo, which also replaces an ad that has taken over the photo area.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayPhoto();
            }
        });

        topLayout = (RelativeLayout) findViewById(R.id.photoTopLayout);
        // Null-checked because the view may not exist in the inflated layout; the top bar opens
        // the map type popup and the bottom bar pans the map back to the marker.
        if (topLayout != null) {
            topLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPopup(v);
                }
            });
        }
        bottomLayout = (RelativeLayout) findViewById(R.id.photoBottomLayout);
        if (bottomLayout != null) {
            bottomLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveCamera(true);
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppUtils.log("PhotoView onMapReady");
        // Applies the chosen map type and turns on every gesture and control, keeping map null if
        // no map was delivered.
        if (googleMap != null) {
            map = googleMap;
            map.setMapType(mapType);

            UiSettings settings = map.getUiSettings();
            settings.setCompassEnabled(true);
            settings.setScrollGesturesEnabled(true);
            settings.setTiltGesturesEnabled(true);
            settings.setRotateGesturesEnabled(true);
            settings.setZoomControlsEnabled(true);
            settings.setZoomGesturesEnabled(true);
        }
        // If the first window focus has already sized the surface, its displayPhoto call was
        // skipped while the map was not ready, so the photo is drawn here instead.
        if (surfaceAdjusted) {
            displayPhoto();
        }
        mapReady = true;
    }

    /**
     * Requests the map only while none is held; it runs from onCreate and again from onResume, so
     * a map that never arrived is asked for again.
     */
    private void initMap() {
        if (map == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            if (mapFragment != null) {
                // The retained fragment keeps its map across configuration changes that do not
                // recreate it.
                mapFragment.setRetainInstance(true
                        );

                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Called only from the popup's items, so popupMenu already exists; the type is stored even
     * while map is null and applied when the map shows a location.
     */
    private void setMapType(int type) {
        mapType = type;
        if (map != null) {
            map.setMapType(mapType);
        }
        popupMenu.dismiss();
        popupShowing = false;
    }

    /**
     * Rearranges the photo container and the map for the current orientation; an addRule call with
     * 0 as its subject removes that rule.
     */
    private void layoutMap() {
        if (mapFragment == null) {
            return;
        }
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        View mapFragmentView = mapFragment.getView();
        if (mapFragmentView != null) {
            RelativeLayout.LayoutParams mapFragmentLayoutParams = (RelativeLayout.LayoutParams) mapFragmentView
                    .getLayoutParams();
            // Portrait puts the photo centred at the top and the map below the portrait spacer;
            // landscape puts the photo at the left and the map to the right of the landscape
            // spacer, below the content layout.
            if (portrait) {
                portraitAlignView.setVisibility(View.VISIBLE);
                landscapeAlignView.setVisibility(View.GONE);
                containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                mapFragmentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mapFragmentLayoutParams.addRule(RelativeLayout.BELOW,
                        R.id.portraitAlignView);
                mapFragmentLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

            } else {
                portraitAlignView.setVisibility(View.GONE);
                landscapeAlignView.setVisibility(View.VISIBLE);
                containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mapFragmentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                mapFragmentLayoutParams.addRule(RelativeLayout.BELOW,
                        R.id.contentLayout);
                mapFragmentLayoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.landscapeAlignView);
            }
            container.setLayoutParams(containerLayoutParams);
            mapFragmentView.setLayoutParams(mapFragmentLayoutParams);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppUtils.log("PhotoView onConfigurationChanged: " + configuration.orientation);
        // Recomputes portrait from the setting and the new orientation: a locked setting wins, and
        // setting 0 follows the configuration; an undefined orientation under setting 0 keeps the
        // old value.
        if ((orientationSetting == 2)
                || ((orientationSetting == 0)
                && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE))) {
            portrait = false;
        }
        if ((orientationSetting == 1)
                || ((orientationSetting == 0)
                && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT))) {
            portrait = true;
        }
        // Resizes the container with the screen size measured on the first focus, then redraws so
        // the decode size and map layout match.
        adjustSurface();

        displayPhoto();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open map type popup and only otherwise leaves the activity.
        if (popupShowing) {
            popupMenu.dismiss();
            popupShowing = false;
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.log("PhotoView onStart");
        // bckgrService may be absent, so it is checked before its buttons are hidden while this
        // screen is visible.
        if (app.bckgrService != null) {
            app.bckgrService.hideButtons();
        }
        // onPause clears paused again, so onStop shows the service buttons unless paused has been
        // set back to true between the two calls.
        app.paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.log("PhotoView onStop");
        if (!app.paused) {
            if (app.bckgrService != null) {
                app.bckgrService.showButtons();
            }
        }
        app.paused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppUtils.log("PhotoView onWindowFocusChanged: " + hasFocus);
        // Runs only on the first focus gain, as screenWidth stays non-zero afterwards;
        // measurements before the window has focus would not yet reflect the laid out root view.
        if (hasFocus && (screenWidth == 0)) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int totalWidth = dm.widthPixels;
            int totalHeight = dm.heightPixels;

            View v = findViewById(R.id.photoRootLayout);
            // In portrait the height is the root width less the decor height the root does not
            // cover; for a 1080 by 2340 display with a 1080 by 2200 root, screenWidth is 1080 and
            // screenHeight is 1080 - 140 = 940.
            if (portrait) {
                screenWidth = totalWidth;
                screenHeight = v.getWidth()
                        - (totalHeight - v.getHeight());
            } else {
                // In landscape the display height becomes screenWidth and the root view's height
                // is the usable height.
                screenWidth = totalHeight;
                screenHeight = v.getHeight();
            }
            AppUtils.log("PhotoView dimensions: " + totalWidth + "x"
                    + totalHeight + ", " + screenHeight + "x" + screenWidth);
            adjustSurface();

            // displayPhoto waits for the map; if it is not ready, onMapReady draws the photo
            // because surfaceAdjusted is now true.
            if (mapReady) {
                displayPhoto();
            }
        }
    }

    /**
     * Opens the map type popup at the tapped view's screen position, reusing one popup instance,
     * or closes it if it is already open.
     */
    private void showPopup(View v) {
        int[] coords = new int[2];
        v.getLocationOnScreen(coords);
        int x = coords[0];
        int y = coords[1];

        if (popupMenu == null) {
            popupMenu = new CheckablePopup(this,
                    x, y);
        } else {
            popupMenu.setPosition(x, y);
        }
        if (popupShowing) {
            popupMenu.dismiss();
            popupShowing = false;
        } else {

            boolean mapTypeNormal = false, mapTypeHybrid = false, mapTypeTerrain = false, mapTypeSatellite = false;
            // Exactly one item is checked: 2 satellite, 3 terrain, 4 hybrid, and any other value
            // counts as normal.
            switch (mapType) {
                case 2:
                    mapTypeSatellite = true;
                    break;
                case 3:
                    mapTypeTerrain = true;
                    break;
                case 4:
                    mapTypeHybrid = true;
                    break;
                default:
                    mapTypeNormal = true;
                    break;
            }

            CheckablePopup.Item[] name = new CheckablePopup.Item[]{
                    new CheckablePopup.Item(
                            getString(R.string.map_type_normal),
                            mapTypeNormal, new Runnable() {
                        public void run() {
                            setMapType(1);
                        }
                    }),
                    new CheckablePopup.Item(
                            getString(R.string.map_type_satellite),
                            mapTypeSatellite, new Runnable() {
                        public void run() {
                            setMapType(2);
                        }
                    }),
                    new CheckablePopup.Item(
                            getString(R.string.map_type_hybrid),
                            mapTypeHybrid, new Runnable() {
                        public void run() {
                            setMapType(4);
                        }
                    }),
                    new CheckablePopup.Item(
                            getString(R.string.map_type_terrain),
                            mapTypeTerrain, new Runnable() {
                        public void run() {
                            setMapType(3);
                        }
                    })};
            popupMenu.setItems(name);
            popupMenu.show();
            popupShowing = true;
        }
    }

    /**
     * Needs map and position to be set, which showMapLocation does before the bars that call this
     * become visible; jump pans at the current zoom, otherwise the camera also zooms to level 15.
     */
    private void moveCamera(boolean jump) {
        if (jump) {
            map.animateCamera(CameraUpdateFactory
                    .newLatLng(position));
        } else {
            CameraPosition cp = new CameraPosition.Builder()
                    .target(position).zoom(15.0f).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    /**
     * Direction codes are 2 left, 4 right, 3 left within the filter and 5 right within the filter;
     * any other code returns without doing anything.
     */
    private void navigate(int direction, String fileType) {
        String type = "left";
        int resId = 0, failResId = 0;
        boolean firstShown;
        switch (direction) {
            case 2:
                leftArrow.setImageResource(R.drawable.arrow_left_pressed);
                resId = R.string.nav_left_hint;
                failResId = R.string.nav_left_none;
                // Each direction's hint toast appears only on its first successful use in this
                // activity instance; the flag is cleared even if no neighbour is found.
                firstShown = leftFirstShown;
                leftFirstShown = false;
                break;
            case 4:
                rightArrow.setImageResource(R.drawable.arrow_right_pressed);
                resId = R.string.nav_right_hint;
                failResId = R.string.nav_right_none;
                firstShown = rightFirstShown;
                rightFirstShown = false;
                type = "right";
                break;
            case 3:
                leftSubArrow.setImageResource(R.drawable.arrow_left_pressed);
                resId = R.string.nav_left_sub_hint;
                failResId = R.string.nav_left_sub_none;
                firstShown = leftSubFirstShown;
                leftSubFirstShown = false;
                type = "left";
                break;
            case 5:
                rightSubArrow.setImageResource(R.drawable.arrow_right_pressed);
                resId = R.string.nav_right_sub_hint;
                failResId = R.string.nav_right_sub_none;
                firstShown = rightSubFirstShown;
                rightSubFirstShown = false;
                type = "right";
                break;
            default:
                return;
        }
        // The pressed arrow image stays for 500 ms until the handler's message runs updateArrows
        // and restores the normal image.
        handler.sendMessageDelayed(handler.obtainMessage(direction), 500);
        lastDirection = direction;

        // The neighbour is searched from the current timestamp, so after loadCursor the next call
        // continues from the new photo.
        Cursor cursor = app.database.findNeighbourFile("photo", type, fileType, timestamp);
        if (cursor == null || cursor.getCount() == 0) {
            showToast(failResId, Toast.LENGTH_SHORT);
        } else {
            loadCursor(cursor);
            if (bitmap != null) {
                // The drawable is cleared before the old bitmap is recycled, so the ImageView
                // never draws a recycled bitmap.
                photoView.setImageDrawable(null);
                bitmap.recycle();
                bitmap = null;
            }
            // The new image may have a different aspect ratio, so the container is resized before
            // decoding.
            adjustSurface();
            displayPhoto();

            if (firstShown) {
                showToast(resId, Toast.LENGTH_SHORT);
            }
        }
        // The cursor is closed whether or not a neighbour was found.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Keeps the last toast in a field and shows it near the top of the screen, 200 px below the
     * edge.
     */
    private void showToast(int stringId, int duration) {
        toast = Toast.makeText(this, stringId,
                duration);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }

    /**
     * Fits the container to the image's aspect ratio, fixing the width in portrait and the height
     * in landscape; imageWidth and imageHeight must be non-zero, as loadCursor sets them.
     */
    private void adjustSurface() {
        RelativeLayout.LayoutParams containerLayout = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        if (portrait) {
            containerLayout.width = screenWidth;
            // The product and quotient are integer arithmetic, so the fraction is dropped; a
            // 4000x3000 image at screenWidth 1080 gives a height of 1080 * 3000 / 4000 = 810.
            containerLayout.height = Math.round(
                    containerLayout.width * imageHeight / imageWidth);
        } else {
            containerLayout.height = screenHeight;
            containerLayout.width = Math.round(
                    containerLayout.height * imageWidth / imageHeight);
        }
        container.setLayoutParams(containerLayout);

        // These sizes become the decode target in displayPhoto; the ratio strings only feed the
        // log line.
        displayWidth = containerLayout.width;
        displayHeight = containerLayout.height;
        String origRatioText = " (" + (double) imageWidth / imageHeight + ")", ratioText = " (" + (double) displayWidth
                / displayHeight + ")";
        // Marks that the container has a size, which onMapReady checks before drawing.
        surfaceAdjusted = true;
        AppUtils.log("PhotoView adjustSurface: " + resolution + origRatioText + ", "
                + displayWidth + "x" + displayHeight + ratioText);
    }

    /**
     * The main arrows are hidden when there is no neighbour in any direction across all files; the
     * sub-arrows show an empty image instead when the filtered mode has no neighbour.
     */
    private void updateArrows() {
        Cursor cursor = app.database.findNeighbourFile("photo", "left", "files_all", timestamp);
        if (cursor == null || cursor.getCount() == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            leftArrow.setImageResource(R.drawable.arrow_left);
        }
        if (cursor != null) {
            cursor.close();
        }
        Cursor cursor2 = app.database.findNeighbourFile("photo", "right", "files_all", timestamp);
        if (cursor2 == null || cursor2.getCount() == 0) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
            rightArrow.setImageResource(R.drawable.arrow_right);
        }
        if (cursor2 != null) {
            cursor2.close();
        }

        // Filter-free modes have no sub-navigation, so the sub-arrows are collapsed to zero width
        // rather than hidden.
        if (viewMode.equals("files_all") || viewMode.equals("files_photo")) {
            RelativeLayout.LayoutParams leftLp = (RelativeLayout.LayoutParams) leftSubArrow
                    .getLayoutParams();
            RelativeLayout.LayoutParams rightLp = (RelativeLayout.LayoutParams) rightSubArrow
                    .getLayoutParams();
            leftLp.width = 0;
            rightLp.width = 0;
            leftSubArrow.setLayoutParams(leftLp);
            rightSubArrow.setLayoutParams(rightLp);
        } else {
            Cursor cursor3 = app.database.findNeighbourFile("photo", "left", viewMode, timestamp);
            if (cursor3 == null || cursor3.getCount() == 0) {
                leftSubArrow.setImageResource(R.drawable.arrow_empty);
            } else {
                leftSubArrow.setImageResource(R.drawable.arrow_left);
            }
            if (cursor3 != null) {
                cursor3.close();
            }
            Cursor cursor4 = app.database.findNeighbourFile("photo", "right", viewMode, timestamp);
            if (cursor4 == null || cursor4.getCount() == 0) {
                rightSubArrow.setImageResource(R.drawable.arrow_empty);
            } else {
                rightSubArrow.setImageResource(R.drawable.arrow_right);
            }
            if (cursor4 != null) {
                cursor4.close();
            }
        }
    }

    /**
     * Returns true only when a row was found and loaded; a NullPointerException during the query
     * is logged and treated as no row, and the cursor is closed on every path.
     */
    private boolean reloadFromDb() {
        Cursor cursor = null;

        try {
            cursor = app.database.getFileById(fileId);
        } catch (NullPointerException e) {
            AppUtils.log("PhotoView null pointer: " + e.getMessage());
        }
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                loadCursor(cursor);
                cursor.close();
                return true;
            }
        }
        AppUtils.log("PhotoView file not found: " + fileId);
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Copies one row into the fields; the cursor is expected to be positioned on that row by the
     * query that produced it.
     */
    private void loadCursor(Cursor cursor) {
        fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
        timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        resolution = cursor.getString(cursor.getColumnIndex("res"));
        filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        degreeSeq = cursor.getString(cursor.getColumnIndex("degreeSeq"));
        elevSeq = cursor.getString(cursor.getColumnIndex("elevSeq"));
        bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
        mediaUri = cursor.getString(cursor.getColumnIndex("mediaUri"));
        uploadCode = cursor.getInt(cursor.getColumnIndex("uploadCode"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        displayName = FormatUtils.formatDate(fileName, prefs);
        // res holds width and height as "WxH": "4000x3000" gives imageWidth 4000 and imageHeight
        // 3000; a value without 'x' makes substring throw.
        int xIndex = resolution.indexOf('x');
        imageWidth = Integer.parseInt(resolution.substring(0, xIndex));
        imageHeight = Integer.parseInt(resolution.substring(xIndex + 1));
        wideImage = (imageHeight > imageWidth);
    }

    /**
     * Decodes the current photo at a reduced size, rotates it by its EXIF orientation, and then
     * refreshes the overlays, map and ad; if no bitmap results, the map views are hidden and the
     * overlays are left unchanged.
     */
    private void displayPhoto() {
        AppUtils.log("PhotoView displayPhoto: " + fileName);

        nameView.setText(displayName);

        try {
            // The sample size is computed from the full image size and the container size, so
            // adjustSurface must have run for the current photo first.
            decodeOptions.inSampleSize = MediaIndexer.calculateSampleSize(imageWidth,
                    imageHeight, displayWidth, displayHeight);

            // Default storage decodes straight from the file path; custom storage reads through
            // the content resolver from mediaUri.
            if (!StorageManager.getInstance().isCustomStorage()) {
                bitmap = BitmapFactory.decodeFile(filePath + "/" + fileName,
                        decodeOptions);
                if (bitmap != null) {
                    bitmap = MediaIndexer.rotate(bitmap,
                            ExifUtils.getOrientation(filePath
                                    + "/" + fileName));
                }
            } else {
                InputStream mediaStream = null;
                try {
                    mediaStream = getContentResolver().openInputStream(
                            Uri.parse(mediaUri));
                    bitmap = BitmapFactory.decodeStream(mediaStream, null,
                            decodeOptions);
                } catch (Exception e) {
                    bitmap = null;
                    AppUtils.log("PhotoView decodeStream exception: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (mediaStream != null) {
                        try {
                            mediaStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // The decode stream is already closed, so the orientation is read from a newly
                // opened stream of the same content URI.
                if (bitmap != null) {
                    bitmap = MediaIndexer.rotate(bitmap,
                            getExifOrientation(Uri.parse(mediaUri)));
                }
            }
            if (bitmap == null) {
                AppUtils.log("PhotoView null bitmap");
                hideViews();
                return;
            }
            photoView.setVisibility(View.VISIBLE);

            BitmapDrawable image = new BitmapDrawable(bitmap);
            photoView.setImageDrawable(image);

            // Latitude and longitude come from the file name, not from the image data; they are
            // formatted with the default locale and at most five decimal places.
            String[] coords = GeoUtils.splitLatLon(fileName);
            NumberFormat nf = NumberFormat
                    .getNumberInstance(Locale.getDefault
                            ());
            nf.setMaximumFractionDigits(5);
            DecimalFormat df = (DecimalFormat) nf;
            String formattedLat = GeoUtils.formatValue(coords[0], df), formattedLng = GeoUtils
                    .formatValue(coords[1], df);

            showLatLng(formattedLat, formattedLng);
            showElevation();
            showBearing();

            // layoutMap runs only when the map is actually shown; the ad step runs after every
            // successful decode either way.
            if (showMapLocation(coords[0], coords[1])) {
                layoutMap();
            }
            showAd(coords[0], coords[1]);
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the rotation in degrees from ExifUtils.degrees, or 0 if the stream cannot be opened
     * or read.
     */
    private int getExifOrientation(Uri uri) {
        int orientation = 0;
        InputStream mediaStream = null;
        try {
            mediaStream = getContentResolver().openInputStream(
                    Uri.parse(mediaUri));
            orientation = ExifUtils.degrees(new ExifInterface(mediaStream));
        } catch (IOException e) {
            AppUtils.log("PhotoView getExifOrientation exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (mediaStream != null) {
                try {
                    mediaStream.close();
                } catch (IOException e) {
                }
            }
        }
        return orientation;
    }

    /**
     * Styles both coordinate views according to the GPS setting and fills their text only when
     * that setting is not "no".
     */
    private void showLatLng(String lat, String lng) {
        UiHelper.applyTextStyle(leftCoordView, photoGpsMode, "bl",
                backgroundColor);
        UiHelper.applyTextStyle(rightCoordView, photoGpsMode, "br",
                backgroundColor);

        if (!photoGpsMode.equals("no")) {
            leftCoordView.setText(getText(R.string.latitude) + ": " + lat);
            rightCoordView.setText(getText(R.string.longitude) + ": " + lng);
        }
    }

    private void showElevation() {
        UiHelper.applyTextStyle(elevView, elevSetting, "tr",
                backgroundColor);

        // Metres are shown as stored; a null, empty or "-" value, or one that is not an integer,
        // shows "---".
        String result = elevSeq;
        if (!elevSetting.equals("no")) {
            try {
                if (elevSeq == null || elevSeq.equals("") || elevSeq.equals("-")) {
                    result = "---";
                } else if (unit.equals("ft")) {
                    result = new StringBuilder().append(Math.round
                            (Integer.parseInt(elevSeq) * 3.28)).toString();
                } else if (unit.equals("yd")) {
                    result = new StringBuilder().append(Math
                            .round(Integer.parseInt(elevSeq)
                                    * 1.0936)).toString();
                }
            } catch (NumberFormatException e) {
                result = "---";
            }
            elevView.setText(result + " " + unit);
        }
    }

    private void showBearing() {
        UiHelper.applyTextStyle(bearingView, bearingSetting, "tl",
                backgroundColor);

        if (!bearingSetting.equals("no")) {
            String result = "";
            // A bearing that is missing or not a number parses to -1 and shows "---"; any other
            // value is turned into a compass direction by GeoUtils.windDirection.
            int degreeSeqInt = FormatUtils.parseIntOr(degreeSeq, -1);
            if (degreeSeqInt == -1) {
                result = "---";
            } else {
                result = GeoUtils.windDirection(degreeSeqInt);
            }
            bearingView.setText(result);
        }
    }

    /**
     * Returns true only when the map is shown with a marker; every false path hides the map views
     * and restores the centred photo layout.
     */
    private boolean showMapLocation(String lat, String lng) {
        if (map == null) {
            hideViews();
            return false;
        }
        // wideImage true with portrait, or false with landscape, means the photo and the screen
        // share an orientation and leave no room beside the photo.
        if ((portrait && wideImage) || (!portrait && !wideImage)) {
            hideViews();
            return false; // map is hidden when the photo's orientation
            // matches the screen's
        }
        // The check compares strings, so only a coordinate written exactly as "0" counts as
        // missing.
        if (lat.equals("0") || lng.equals("0")) {
            hideViews();
            return false; // photo has no gps data
        }
        showMapViews();

        try {
            position = new LatLng(Double
                    .parseDouble(lat), Double.parseDouble(lng));
            map.setMapType(mapType);
            // One marker is created and then moved for later photos, so the map never holds more
            // than this marker.
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .title(lat + ", " + lng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.map_marker))
                        .anchor(0.16f, 1.0f));
            } else {
                marker.setPosition(position);
            }
            // Only the first shown location zooms to level 15; later photos pan and keep whatever
            // zoom the user chose.
            if (firstMapMove) {
                moveCamera(false);
                firstMapMove = false;
            } else {
                moveCamera(true);
            }
            return true;
        } catch (NumberFormatException e) {
            hideViews();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hides the map, its bars and any open popup, then re-centres the photo container through
     * resetLayoutRules.
     */
    private void hideViews() {
        if (topLayout != null) {
            topLayout.setVisibility(View.GONE);
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.GONE);
        }
        if (popupShowing) {
            popupMenu.dismiss();
            popupShowing = false;
        }
        resetLayoutRules();
    }

    private void showMapViews() {
        if (topLayout != null) {
            topLayout.setVisibility(View.VISIBLE);
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes layoutMap's left alignment so the photo is centred horizontally, and in portrait also
     * vertically instead of at the top.
     */
    private void resetLayoutRules() {
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (portrait) {
            containerLayoutParams
                    .addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            containerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        container.setLayoutParams(containerLayoutParams);
    }

    /**
     * Does nothing when ads are turned off in the settings or when UploadHelper.isOnline reports
     * no connection.
     */
    private void showAd(String lat, String lng) {
        if (!prefs.getBoolean("show_ads", true)
                || !UploadHelper.isOnline(true)) {
            return;
        }
        MobileAds.initialize(this);
        try {
            // A previous ad view is removed before the counter decides whether a new one is added,
            // so the container holds at most one ad.
            if (adView != null) {
                container.removeView(adView);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        whyAdsButton.setVisibility(View.INVISIBLE);
        reloadButton.setVisibility(View.INVISIBLE);
        double latDouble = 0, lngDouble = 0;

        // an ad is shown on every 15th photo
        int showCount = prefs.getInt("adspace_photo_nr", 1);
        // The counter counts calls to displayPhoto, including redraws of the same photo: starting
        // at 1 it is stored as 2 up to 15 on the next fourteen calls, and the fifteenth call reads
        // 15, resets it to 1 and shows an ad.
        if (showCount < 15) {
            prefsEditor.putInt("adspace_photo_nr", showCount + 1).commit();
        } else {
            prefsEditor.putInt("adspace_photo_nr", 1).commit();

            try {
                // Unparseable coordinates stay 0, and a zero latitude or longitude makes the ad
                // request use the app's own location instead.
                latDouble = Double.parseDouble(lat);
                lngDouble = Double.parseDouble(lng);
            } catch (NumberFormatException e) {
            }
            adView = AdViewFactory
                    .createLargeBannerAd(this,
                            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            container.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            if (latDouble == 0 || lngDouble == 0) {
                adView.loadAd(AdViewFactory
                        .createAdRequest(app.latitude, app.longitude));
            } else {
                adView.loadAd(AdViewFactory
                        .createAdRequest(latDouble, lngDouble));
            }
            // The ad takes over the photo area only after it has loaded; until then the photo
            // stays visible.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    resetAdView();
                }
            });
        }
    }

    /**
     * Hides the photo, clears and makes transparent every overlay, hides the map and shows the
     * help and reload buttons beside the loaded ad.
     */
    private void resetAdView() {
        photoView.setVisibility(View.GONE);
        int color = ContextCompat.getColor(this, android.R.color.transparent);
        bearingView.setBackgroundColor(color);
        elevView.setBackgroundColor(color);
        leftCoordView.setBackgroundColor(color);
        rightCoordView.setBackgroundColor(color);
        bearingView.setText("");
        elevView.setText("");
        leftCoordView.setText("");
        rightCoordView.setText("");
        hideViews();
        whyAdsButton.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the record's title if it has one, otherwise the formatted date in landscape and no
     * title in portrait; the toolbar hides itself after 3 seconds through handler message 1.
     */
    private void showActionBar() {
        invalidateOptionsMenu();
        if (!title.trim().equals("")) {
            actionBar.setTitle(title);
        } else if (portrait) {
            actionBar.setTitle("");
        } else {
            actionBar.setTitle(displayName);
        }
        handler.sendMessageDelayed(handler.obtainMessage(1), 3000);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Removes any pending hide message so it cannot act after the toolbar has been hidden by hand.
     */
    private void hideActionBar() {
        handler.removeMessages(1);
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 108: support action bar feature
        if (featureId == 108) {
            // While the overflow menu is open, handler message 1 leaves the toolbar visible.
            menuOpen = true;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (featureId == 108) {
            menuOpen = false;
            // Closing the overflow menu hides the toolbar at once rather than waiting for the
            // timer.
            hideActionBar();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For these app types the upload item is removed; otherwise the record is reloaded so the
        // upload icon reflects the current uploadCode.
        if (DRApp.appType == 3
                || DRApp.appType == 5
                || DRApp.appType == 6
                || DRApp.appType == 7
                || DRApp.appType == 8) {
            menu.removeItem(R.id.uploadMenuItem);
        } else {
            reloadFromDb();
            int uploadIcon;
            // 0 shows no upload, -1 to -3 and 3 or 7 show an alert, 2 shows done, and any other
            // code shows the default icon.
            switch (uploadCode) {
                case 0:
                    uploadIcon = R.drawable.upload_state_none;
                    break;
                case -1:
                case -2:
                case -3:
                    uploadIcon = R.drawable.upload_state_alert;
                    break;
                case 2:
                    uploadIcon = R.drawable.upload_state_done;
                    break;
                case 3:
                case 7:
                    uploadIcon = R.drawable.upload_state_alert;
                    break;
                default:
                    uploadIcon = R.drawable.upload_state_default;
            }
            menu.findItem(R.id.uploadMenuItem).setIcon(uploadIcon);
        }

        MenuItem bookmarkItem = menu.findItem(R.id.bookmarkMenuItem);
        if (bookmark == 0) {
            bookmarkItem.setIcon(R.drawable.bookmark_off);
        } else {
            bookmarkItem.setIcon(R.drawable.bookmark_on);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggles the bookmark between 0 and 1 in memory and writes the new value to the files
        // table.
        if (id == R.id.bookmarkMenuItem) {
            if (bookmark == 0) {
                bookmark = 1;
                showToast(R.string.bookmark_added, Toast.LENGTH_SHORT);
            } else {
                bookmark = 0;
                showToast(R.string.bookmark_removed, Toast.LENGTH_SHORT);
            }
            app.database.updateLongColumn("files", "fileId", fileId, "bookmark",
                    bookmark);
            return true;
        } else if (id == R.id.uploadMenuItem) {
            Intent intent = new Intent(this, FileInfo.class);
            intent.putExtra("filename", fileName);
            intent.putExtra("upload", true);
            startActivity(intent);
            return true;
        } else if (id == R.id.shareMenuItem) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The stream extra comes from MediaFiles.shareLink using both the content URI and the
            // file path, and the type is always set to JPEG.
            intent.putExtra(Intent.EXTRA_STREAM, MediaFiles.shareLink(this, intent, mediaUri, filePath + "/" + fileName));
            intent.setType("image/jpeg");
            try {
                startActivity(Intent.createChooser(intent,
                        getText(R.string.share_via)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.share_unavailable,
                        Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.infoMenuItem) {
            Intent intent = new Intent(this, FileInfo.class);
            intent.putExtra("filename", fileName);
            startActivity(intent);
            return true;
        } else if (id == R.id.deleteMenuItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setMessage(MessageFormat.format(getString(
                    R.string.delete_confirm), displayName));
            builder.setCancelable(true);
            builder.setNegativeButton(
                    R.string.dialog_cancel, null
            );
            builder.setPositiveButton(R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After the record and files are removed, the screen moves on in the
                            // last direction used within the current view mode; if no neighbour
                            // exists, only a toast appears.
                            MediaFiles.deleteRecordAndFiles(fileId, PhotoView.this);
                            Toast.makeText(PhotoView.this,
                                    R.string.file_deleted, Toast.LENGTH_SHORT)
                                    .show();
                            navigate(lastDirection, viewMode);
                        }
                    });
            Dialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (id == R.id.landscapeMenuItem) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Each orientation choice is saved so the next launch uses it; the auto option leaves
            // portrait for onConfigurationChanged to set.
            orientationSetting = 2;
            prefsEditor
                    .putInt("orientation_photo",
                            2)
                    .commit();
            portrait = false;
            return true;
        } else if (id == R.id.portraitMenuItem) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationSetting = 1;
            prefsEditor.putInt("orientation_photo",
                    1).commit();
            portrait = true;
            return true;
        } else if (id == R.id.autoMenuItem) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            orientationSetting = 0;
            prefsEditor.putInt("orientation_photo",
                    0).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks again for the map if it has not arrived yet, then resumes the ad view if one
        // exists.
        initMap();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // Clearing paused here is what lets onStop show the background service buttons again.
        app.paused = false;
    }
}
