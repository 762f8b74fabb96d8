/*
 * Handles a JSON settings response. When isSuccessful is true, it hands appSettingsJson to the
 * settings provider. It then records the flag on the session and passes session.l() to the
 * settings store.
 */
package app.ads4;

import com.google.android.gms.internal.ads.di3;
import com.google.android.gms.internal.ads.jh3;
import com.google.android.gms.internal.ads.k03;
import com.google.android.gms.internal.ads.vz2;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsResponseHandler implements jh3 {
    public final k03 settingsStore;
    public final vz2 session;

    public SettingsResponseHandler(k03 settingsStore, vz2 session) {
        this.settingsStore = settingsStore;
        this.session = session;
    }

    @Override
    public final com.google.common.util.concurrent.f_2 b(Object response) throws JSONException {
        JSONObject jsonResponse = (JSONObject) response;

        // A missing or non-boolean flag counts as false, so the settings are left as they were.
        boolean isSuccessful = jsonResponse.optBoolean("isSuccessful", false);
        if (isSuccessful) {
            // getString throws JSONException when this key is absent, which also skips the session
            // and store updates below.
            String settingsJson = jsonResponse.getString("appSettingsJson");
            AdsManager.settingsProvider().i().M0(settingsJson);
        }

        vz2 session = this.session;
        k03 settingsStore = this.settingsStore;
        session.K0(isSuccessful);
        settingsStore.b(session.l());
        return di3.h(null);
    }
}
