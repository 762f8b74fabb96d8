/*
 * Relays a53 callbacks to the owner's reporter, passing the current time minus the given value.
 * For example, 10,000 ms now minus 250 reports 9,750.
 */
package app.ads4;

import com.google.android.gms.internal.ads.a53;

final class EventForwarder implements a53 {
    final AdEventLogger owner;

    EventForwarder(AdEventLogger owner) {
        this.owner = owner;
    }

    @Override
    public final void a(int i, long elapsedMs, String errorMessage) {
        AdEventLogger.reporter(this.owner).e(i, System.currentTimeMillis() - elapsedMs, errorMessage);
    }

    @Override
    public final void b(int i, long elapsedMs) {
        AdEventLogger.reporter(this.owner).d(i, System.currentTimeMillis() - elapsedMs);
    }
}
