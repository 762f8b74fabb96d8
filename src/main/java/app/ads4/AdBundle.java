/*
 * Holds one al0 data source and one jj0 logger as public final fields; createDefault builds the
 * pair from a fresh al0 and a new uj0.
 */
package app.ads4;

import com.google.android.gms.internal.ads.al0;
import com.google.android.gms.internal.ads.jj0;
import com.google.android.gms.internal.ads.uj0;

public final class AdBundle {
    public final al0 dataSource;
    public final jj0 logger;

    public AdBundle(al0 dataSource, jj0 logger) {
        this.dataSource = dataSource;
        this.logger = logger;
    }

    public static AdBundle createDefault() {
        return new AdBundle(new al0(), new uj0());
    }
}
