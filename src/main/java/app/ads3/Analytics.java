/*
 * Builds Firebase Analytics events: each public log method packs its arguments into a fresh Bundle
 * under standard Firebase parameter keys or literal keys, then hands it to logEvent. logEvent is
 * the one point where events leave this class, and before sending it may add an "old_user" string
 * read from the default shared preferences. Several methods reuse standard keys for unrelated
 * values (crowd under NUMBER_OF_PASSENGERS, a g-force under SHIPPING), so key names in reports do
 * not describe the data. All methods are static and the class keeps no state.
 */
package app.ads3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.util.AppUtils;
import com.taldevio.lib.DRApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Firebase Analytics events.
 */
public class Analytics {
    /**
     * Sends the duration as a long under VALUE; no unit conversion happens here.
     */
    public static void logAppClose(long alertDurationSeconds) {
        Bundle params = new Bundle();

        params.putLong(FirebaseAnalytics.Param.VALUE, alertDurationSeconds);

        logEvent("app_close", params);
    }

    /**
     * Same VALUE key as logAppClose but stored as a double, so the two events carry different
     * types under one key.
     */
    public static void logAppGpsDistance(double distanceMeters) {
        Bundle params = new Bundle();

        params.putDouble(FirebaseAnalytics.Param.VALUE, distanceMeters);

        logEvent("app_gps_distance", params);
    }

    /**
     * @param method Name of login type
     */
    public static void logLogin(String method) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, method);

        logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }

    public static void logAppOpen(String method, boolean hasScore, boolean hasLevel) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, method);
        // Locale name rendered in English regardless of the device language, e.g. a French-France
        // default locale gives "French (France)".
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Locale.getDefault().getDisplayName(Locale.ENGLISH));
        // Booleans become numeric flags: hasScore true and hasLevel false give SCORE 1 and LEVEL
        // 0.
        params.putLong(FirebaseAnalytics.Param.SCORE, hasScore ? 1 : 0);
        params.putLong(FirebaseAnalytics.Param.LEVEL, hasLevel ? 1 : 0);

        logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
    }

    /**
     * Proxy to {@link FirebaseAnalytics}.
     * - Adds the "old_user" param if missing
     */
    public static void logEvent(String name, Bundle params) {
        // A caller-supplied "old_user" wins; the preference lookup only runs when the key is
        // absent, which is how logUserChange keeps its own value.
        if (!params.containsKey("old_user")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
            // An unset preference falls back to the empty default, which still goes through the
            // check below.
            String username = prefs.getString("taldevio_username", "");

            // The key is added only when AppUtils.isTempFileName accepts the stored name;
            // otherwise the event is sent without it.
            if (AppUtils.isTempFileName(username)) {
                params.putString("old_user", username);
            }
        }

        // getInstance returns the shared Firebase instance, so fetching it per event adds no state
        // to this class.
        FirebaseAnalytics.getInstance(DRApp.appContext()).logEvent(name, params);
    }

    /**
     * Param: "method" string
     */
    public static void logPhotoButtonClick(String label) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, label);

        logEvent("photo_btn_click", params);
    }

    /**
     * type is sent as SUCCESS and crowd as NUMBER_OF_PASSENGERS; the ints widen to long.
     */
    public static void logPhotoSave(String label, int type, long value, int crowd) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, label);
        params.putLong(FirebaseAnalytics.Param.SUCCESS, type);
        params.putLong(FirebaseAnalytics.Param.SCORE, value);
        params.putLong(FirebaseAnalytics.Param.NUMBER_OF_PASSENGERS, crowd);

        logEvent("photo_save", params);
    }

    /**
     * Log event with "content_type" set to locale name.
     * @param name event name
     */
    public static void logLocalizedContentEvent(String name) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Locale.getDefault().getDisplayName(Locale.ENGLISH));

        logEvent(name, params);
    }

    /**
     * title becomes the event name itself, so callers choose the event and these four values share
     * its parameters.
     */
    public static void logScoreEvent(String title, String searchTerm, long value, int crowd, int level) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, searchTerm);
        params.putLong(FirebaseAnalytics.Param.SCORE, value);
        params.putLong(FirebaseAnalytics.Param.NUMBER_OF_PASSENGERS, crowd);
        params.putLong(FirebaseAnalytics.Param.LEVEL, level);

        logEvent(title, params);
    }

    /**
     * Here crowd goes under ITEM_VARIANT, unlike the NUMBER_OF_PASSENGERS key used by
     * logScoreEvent and logPhotoSave.
     */
    public static void logItemEvent(String title, String label, String searchTerm, long value, int type, int crowd) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, label);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, searchTerm);
        params.putLong(FirebaseAnalytics.Param.SCORE, value);
        params.putLong(FirebaseAnalytics.Param.SUCCESS, type);
        params.putLong(FirebaseAnalytics.Param.ITEM_VARIANT, crowd);

        logEvent(title, params);
    }

    public static void logSuccessEvent(String title, String searchTerm, long value, int type) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, searchTerm);
        params.putLong(FirebaseAnalytics.Param.SCORE, value);
        params.putLong(FirebaseAnalytics.Param.SUCCESS, type);

        logEvent(title, params);
    }

    /**
     * old_user is set explicitly, so logEvent skips its preference lookup and reports the caller's
     * value instead.
     */
    public static void logUserChange(String oldUser, String name, boolean newTempUser) {
        Bundle params = new Bundle();

        params.putString("old_user", oldUser);
        params.putString("new_user", name);
        // String concatenation turns the flag into the text "true" or "false" rather than a
        // number.
        params.putString("is_temp_user", "" + newTempUser);

        logEvent("user_change", params);
    }

    /**
     * Param: "method" string
     */
    public static void logVideoButtonClick(String label) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, label);

        logEvent("video_btn_click", params);
    }

    public static void logVideoGpsDistance(double distanceMeters) {
        Bundle params = new Bundle();

        params.putDouble(FirebaseAnalytics.Param.VALUE, distanceMeters);

        logEvent("video_gps_distance", params);
    }

    public static void logVideoProtectClick(String label) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, label);

        logEvent("video_protect_click", params);
    }

    /**
     * The float widens to double for putDouble; SHIPPING is just the carrier key.
     */
    public static void logVideoProtectGforce(float value) {
        Bundle params = new Bundle();

        params.putDouble(FirebaseAnalytics.Param.SHIPPING, value);

        logEvent("video_protect_gforce", params);
    }

    /**
     * Thirteen values map one-to-one onto standard keys whose names do not match the argument
     * names; the key list below is the only record of which slot holds what.
     */
    public static void logVideoSave(String title, int type, long value, int crowd,
                                    int quantity, String name, int currency, int price, int entryid,
                                    int score, String level, int value3, int score2) {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.METHOD, title);
        params.putLong(FirebaseAnalytics.Param.SUCCESS, type);
        params.putLong(FirebaseAnalytics.Param.SCORE, value);
        params.putLong(FirebaseAnalytics.Param.NUMBER_OF_PASSENGERS, crowd);
        params.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        params.putLong(FirebaseAnalytics.Param.NUMBER_OF_ROOMS, currency);
        params.putLong(FirebaseAnalytics.Param.INDEX, price);
        params.putLong(FirebaseAnalytics.Param.ITEM_VARIANT, entryid);
        params.putLong(FirebaseAnalytics.Param.AFFILIATION, score);
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, level);
        params.putLong(FirebaseAnalytics.Param.NUMBER_OF_NIGHTS, value3);
        params.putLong(FirebaseAnalytics.Param.LEVEL, score2);
        // Derived VALUE multiplies quantity by value3 and divides by 3600.0, e.g. quantity 2 and
        // value3 1800 give 3600 / 3600.0 = 1.0; the product is computed in int before the double
        // division.
        params.putDouble(FirebaseAnalytics.Param.VALUE, quantity * value3 / 3600.0);

        logEvent("video_save", params);
    }
}
