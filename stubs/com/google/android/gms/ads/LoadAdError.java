// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served here): the
// answer every ad load gets from the stand-in, since it has no ad to give.
package com.google.android.gms.ads;

public class LoadAdError {
    /** The code of "no ad to show". */
    public static final int NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
