/*
 * Shows a booking's passenger, pickup address and duration, opens the address in a map when its
 * card is tapped, and ends the job through a hold-to-confirm control on the swipe area. Confirming
 * stores driver_in_job as false in the default preferences, resets the swipe text, closes the
 * screen and plays the forward transition; going up closes it with the back transition. onStart,
 * onPause and onStop share the app-wide paused flag with the background service, keeping its
 * buttons hidden while this screen is in front.
 */
package ui;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.taldevio.lib.DRApp;
import com.taldevio.services.BckgrService;

import app.ads3.Animations;
import app.ads3.ButtonLayouts;
import app.ads3.ResourceIds;
import app.ads3.StringIds;

import app.util.GeoUtils;

import touch.DragHelper;

/**
 * Displays details about a booking
 */
public class TripDetailsActivity extends AppCompatActivity {
    //app-wide shared data
    private DRApp app;

    //preferences
    private SharedPreferences prefs;
    /**
     * Created once in onCreate and reused by the confirm handler.
     */
    private SharedPreferences.Editor prefsEditor;

    //pickup address shown and opened in maps
    private String pickupAddress = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize required components
        app = (DRApp) getApplication();

        //don't continue without a valid app type
        if(DRApp.appType == -1){
            // Returning right after finish skips the layout and the listeners below.
            finish();
            return;
        }

        setContentView(ButtonLayouts.tripDetailsLayout);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        //initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(StringIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the title and the up arrow are set only when a
        // bar exists.
        if(ab != null){
            ab.setTitle(ResourceIds.tripDetailsTitle);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        TextView nameTxt = (TextView) findViewById(StringIds.passengerName);
        CardView addressCardView = (CardView) findViewById(StringIds.addressCard);
        TextView pAddrTxt = (TextView) findViewById(StringIds.addressText);
        TextView durationTxt = (TextView) findViewById(StringIds.durationText);
        // Declared final so the confirm handler can reset it.
        final TextView swipeTxt = (TextView) findViewById(StringIds.swipeText);

        LinearLayout swipeView = (LinearLayout) findViewById(StringIds.swipeLayout);
        swipeView.setOnTouchListener(new HoldToConfirmListener(this, true) {
            @Override
            public boolean onConfirm() {
                // The swipe text is reset before the screen closes.
                DragHelper.resetDrag(TripDetailsActivity.this, swipeTxt, false);
                // commit writes synchronously, so the flag is stored before finish runs.
                prefsEditor.putBoolean("driver_in_job", false).commit();
                finish();
                // Called right after finish, so these animations replace the default closing
                // transition.
                overridePendingTransition(Animations.enterAnimation, Animations.exitAnimation);
                return true;
            }
        });

        //underline addresses
        pAddrTxt.setPaintFlags(pAddrTxt.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        //display sample booking data
        pickupAddress = "10 Sample Road, Springfield, AB1 2CD";
        nameTxt.setText("Passenger Name" + " (" +
                3 + ")");
        pAddrTxt.setText(pickupAddress);
        durationTxt.setText("01:30");

        addressCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates come from the app object and the pickup address is passed as the
                // map label.
                GeoUtils.openMap(TripDetailsActivity.this, app.latitude, app.longitude, pickupAddress);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            // Up uses the back animations, the reverse of the pair played on confirm.
            overridePendingTransition(Animations.backEnterAnimation, Animations.backExitAnimation);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        BckgrService bckgrService = app.bckgrService;
        if (bckgrService != null) {
            // The service's buttons stay hidden for as long as this screen is started.
            bckgrService.hideButtons();
        }
        app.paused = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The buttons come back only if the flag was cleared by the time this screen stops: onPause
        // clears it, and a screen of the app that comes in front sets it again.
        if(!app.paused){
            BckgrService bckgrService = app.bckgrService;
            if(bckgrService != null){
                bckgrService.showButtons();
            }
        }
        // Cleared again so the flag starts cleared until the next onStart sets it.
        app.paused = false;
    }
}
