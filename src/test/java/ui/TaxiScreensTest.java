package ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ads3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class TaxiScreensTest {

    @Test
    public void bookingScreenClosesWhenItsCountdownRunsOut() {
        BookingConfirmActivity booking = Robolectric.buildActivity(BookingConfirmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        assertFalse(booking.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(booking.isFinishing());
    }

    @Test
    public void swipeOnTheTripScreenEndsTheJob() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("driver_in_job", true).commit();
        TripDetailsActivity trip = Robolectric.buildActivity(TripDetailsActivity.class).setup().get();
        View swipe = trip.findViewById(StringIds.swipeLayout);
        int[] at = new int[2];
        swipe.getLocationInWindow(at);
        float y = at[1] + swipe.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Through the window, as a finger would: the swipe layout must take the touch from its start.
        View window = trip.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + 150, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + 300, y, 0));
        assertFalse(prefs.getBoolean("driver_in_job", true));
        assertTrue(trip.isFinishing());
    }
}
