/*
 * Shows one booking's passenger, airport and pickup details and lets the user open either place in
 * a map. The screen closes when the user accepts, rejects or goes up, or when a three-minute
 * countdown runs out. The countdown state is held in countdownTimer and countdownMillisLeft: each
 * tick stores the time left, onPause cancels the timer, and onResume starts a new timer from the
 * stored value. onStart and onStop share the app-wide paused flag with the background service, so
 * its buttons are hidden while this screen is visible and shown again when it stops, unless
 * something sets the flag again first.
 */
package ui;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.taldevio.lib.DRApp;
import com.taldevio.services.BckgrService;

import app.ads3.ButtonLayouts;
import app.ads3.ResourceIds;
import app.ads3.StringIds;

import app.util.FormatUtils;
import app.util.GeoUtils;

/**
 * Displays details about a booking and allows accepting or rejecting the booking.
 * A countdown closes the screen when it runs out.
 */
public class BookingConfirmActivity extends AppCompatActivity {
    //app-wide shared data
    private DRApp app;

    //preferences
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Null whenever no countdown is running; onResume checks this to decide whether to start a new
     * one.
     */
    private CountDownTimer countdownTimer;
    /**
     * Updated on every tick and kept across a pause, so the restarted countdown continues from the
     * time that was left instead of from three minutes.
     */
    private long countdownMillisLeft;
    private TextView countdownView;
    /**
     * Held in fields so the map click listeners read the text that is current when the card is
     * tapped.
     */
    private String airportName = "";
    private String pickupAddress = "";

    /**
     * Starts the countdown after which the screen closes
     */
    private void startCountdown(long millis) {
        // Cancelling first means only one timer exists, so two timers can never both update the
        // view and call finish.
        cancelCountdown();
        countdownMillisLeft = millis;
        // The interval is 1000 ms, so the remaining time on screen changes about once a second.
        countdownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownMillisLeft = millisUntilFinished;
                // Shown in whole seconds, truncated: 179,500 ms left gives 179 seconds.
                countdownView.setText(FormatUtils.formatDuration((int)(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Time ran out, so the screen closes without accept or reject being called.
                finish();
            }
        }.start();
    }

    /**
     * Cancels the countdown
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            // Dropping the reference tells onResume that a new countdown is needed.
            countdownTimer = null;
        }
    }

    /**
     * Closes the screen when the booking is accepted
     */
    public void onClickAccept(View view) {
        // Accept and reject currently behave the same way: each one only closes the screen.
        finish();
    }

    /**
     * Closes the screen when the booking is rejected
     */
    public void onClickReject(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize required components
        app = (DRApp) getApplication();

        //don't continue without a valid app type
        if(DRApp.appType == -1){
            // Returning right after finish skips the layout and the view lookups below.
            finish();
            return;
        }

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(ButtonLayouts.bookingConfirmLayout);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        //initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(StringIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the title and the up arrow are set only when a
        // bar exists.
        if(ab != null){
            ab.setTitle(ResourceIds.bookingConfirmTitle);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        TextView nameTxt = (TextView) findViewById(StringIds.passengerName);
        CardView airportCardView = (CardView) findViewById(StringIds.airportCard);
        TextView airportTxt = (TextView) findViewById(StringIds.airportText);
        TextView airportDateTxt = (TextView) findViewById(StringIds.airportDate);
        TextView airportTimeTxt = (TextView) findViewById(StringIds.airportTime);
        CardView addressCardView = (CardView) findViewById(StringIds.addressCard);
        TextView pAddrTxt = (TextView) findViewById(StringIds.addressText);
        TextView arrivalDateTxt = (TextView) findViewById(StringIds.arrivalDate);
        TextView arrivalTimeTxt = (TextView) findViewById(StringIds.arrivalTime);
        // Must be assigned before startCountdown below, because every tick writes to this view.
        countdownView = (TextView) findViewById(StringIds.countdownText);

        //underline addresses
        airportTxt.setPaintFlags(airportTxt.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        pAddrTxt.setPaintFlags(pAddrTxt.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        //display sample booking data
        airportName = "Stansted Airport";
        pickupAddress = "10 Sample Road, Springfield, AB1 2CD";
        nameTxt.setText("Passenger Name" + " (" +
                3 + ")");
        airportTxt.setText(airportName);
        airportDateTxt.setText("15 Sep 2017 (today)");
        airportTimeTxt.setText("23:30");
        pAddrTxt.setText(pickupAddress);
        arrivalDateTxt.setText("16 Sep 2017 (tomorrow)");
        arrivalTimeTxt.setText("01:30");

        airportCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates come from the app object and the airport name is passed as the
                // map label.
                GeoUtils.openMap(BookingConfirmActivity.this, app.latitude, app.longitude, airportName);
            }
        });
        addressCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the same app coordinates as the airport card; only the label differs.
                GeoUtils.openMap(BookingConfirmActivity.this, app.latitude, app.longitude, pickupAddress);
            }
        });
        // 3 × 60 × 1000 = 180,000 ms, which is three minutes.
        startCountdown(3*60*1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen, and the item is still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled on pause and restarted on resume with the time that was left.
        cancelCountdown();
        // Clearing the flag lets onStop show the background buttons again, unless an onStart sets
        // the flag before this screen stops.
        app.paused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only when no timer exists and time remains. On the first resume after onCreate
        // the timer is already running, so nothing is restarted.
        if (countdownTimer == null && countdownMillisLeft > 0) {
            startCountdown(countdownMillisLeft);
        }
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
    protected void onStop() {
        super.onStop();
        // The buttons come back only if the flag is still cleared at the moment this screen stops.
        if(!app.paused){
            BckgrService bckgrService = app.bckgrService;
            if(bckgrService != null){
                bckgrService.showButtons();
            }
        }
        // The flag is cleared again, so it starts cleared until the next onStart sets it.
        app.paused = false;
    }
}
