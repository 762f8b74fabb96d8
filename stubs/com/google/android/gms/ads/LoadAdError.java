// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served here): the
// answer every ad load gets from the stand-in, since it has no ad to give.
package com.google.android.gms.ads;

public class LoadAdError {
}
