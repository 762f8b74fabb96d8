/*
 * Ad formats, each tagged with a fixed integer code from 0 to 6 in declaration order.
 */
package app.ads;

public enum AdFormat {
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2),
    REWARDED_INTERSTITIAL(3),
    NATIVE(4),
    @Deprecated
    UNKNOWN(5),
    APP_OPEN_AD(6);
    private final int value;

    private AdFormat(int value) {
        this.value = value;
    }
}
