/*
 * Reports ad clicks through the ne0 listener when there is one, and otherwise fires each pixel URL
 * in the db0 fallback config. Reporting is on when either the listener's a().t flag or the
 * fallback's o flag is set. isReportable stays false while reporting is on, until markClicked has
 * run.
 */
package app.ads4;

import a5.w2_2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.internal.ads.db0;
import com.google.android.gms.internal.ads.ne0;

import java.util.Collections;
import java.util.List;

public final class AdClickHandler {
    private final Context context;
    private final ne0 listener;
    private final db0 fallbackConfig;
    private boolean clicked;

    public AdClickHandler(Context context, ne0 listener, db0 config) {
        this.context = context;
        this.listener = listener;
        // A null config becomes new db0(false, empty list), so later code reads fallbackConfig
        // without a null check.
        this.fallbackConfig = config != null ? config : new db0(false, Collections.emptyList());
    }

    private final boolean isEnabled() {
        ne0 listener = this.listener;
        return listener != null && listener.a().t || fallbackConfig.o;
    }

    public final void markClicked() {
        clicked = true;
    }

    public final void reportClick(String url) {
        if (isEnabled()) {
            if (url == null) {
                url = "";
            }

            ne0 listener = this.listener;
            if (listener != null) {
                listener.b(url, null, 3);
            } else {
                db0 fallbackConfig = this.fallbackConfig;
                if (fallbackConfig.o && fallbackConfig.p != null) {
                    for (String pixelUrl : (List<String>) fallbackConfig.p) {
                        if (!TextUtils.isEmpty(pixelUrl)) {
                            // The {NAVIGATION_URL} placeholder takes the URI-encoded click URL. A
                            // null url was already turned into an empty string, so encoding never
                            // sees null.
                            String renderedUrl = pixelUrl.replace("{NAVIGATION_URL}", Uri.encode(url));
                            Context context = this.context;

                            AdsManager.utilities();
                            w2_2.k(context, "", renderedUrl);
                        }
                    }
                }
            }
        }
    }

    public final boolean isReportable() {
        return !isEnabled() || this.clicked;
    }
}
