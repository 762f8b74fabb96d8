package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.ads3.ResourceIds;
import com.taldevio.media.GeoMath;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class GeoUtils {
    public static String[] formatLatLon(double latitude, double longitude) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMinimumFractionDigits(5);
        format.setMaximumFractionDigits(5);
        DecimalFormat df = (DecimalFormat) format;
        // Zero is printed as a bare "0" so that it matches the "0" sentinel used for missing
        // coordinates elsewhere in this class.
        String latString = latitude == 0 ? "0" : df.format(latitude);
        String lonString = longitude == 0 ? "0" : df.format(longitude);
        return new String[] {latString, lonString};
    }

    /**
     * Return average of the ";"-separated values, skipping empty, "-", "0"
     * and unparsable entries (e.g. 2; 0; -; 4 -> 3).
     */
    public static int averageNonZero(String valueString) {
        String[] values = valueString.split(";");
        int result = 0;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            int number = 0;
            if (value.equals("") || value.equals("-") || value.equals("0")) {
                continue;
            }
            try {
                number = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                continue;
            }
            result += number;
            count += 1;
        }
        if (count == 0) {
            return 0;
        }
        // Integer division truncates, e.g. 2 and 5 average to 3.
        return result / count;
    }

    /**
     * Return average of the ";"-separated values including zeros, skipping
     * empty, "-" and unparsable entries (e.g. 2; 0; -; 4 -> 2).
     */
    public static int averageWithZeros(String valueString) {
        String[] values = valueString.split(";");
        int result = 0;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            int number = 0;
            if (value.equals("") || value.equals("-")) {
                continue;
            }
            try {
                number = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                continue;
            }
            result += number;
            count += 1;
        }
        if (count == 0) {
            return 0;
        }
        return result / count;
    }

    /**
     * Return direction name for degrees.
     */
    public static String windDirection(int degrees) {
        String result;
        // Each name covers about 22.5 degrees centred on its bearing, and values of 349 or more
        // wrap back to "N". Negative input also falls into "N".
        if (degrees < 11) {
            result = "N";
        } else if (degrees < 34) {
            result = "NNE";
        } else if (degrees < 56) {
            result = "NE";
        } else if (degrees < 79) {
            result = "ENE";
        } else if (degrees < 101) {
            result = "E";
        } else if (degrees < 124) {
            result = "ESE";
        } else if (degrees < 146) {
            result = "SE";
        } else if (degrees < 169) {
            result = "SSE";
        } else if (degrees < 191) {
            result = "S";
        } else if (degrees < 214) {
            result = "SSW";
        } else if (degrees < 236) {
            result = "SW";
        } else if (degrees < 259) {
            result = "WSW";
        } else if (degrees < 281) {
            result = "W";
        } else if (degrees < 304) {
            result = "WNW";
        } else if (degrees < 326) {
            result = "NW";
        } else if (degrees < 349) {
            result = "NNW";
        } else {
            result = "N";
        }
        return result;
    }

    public static double computeDistance(String[] latitudes, String[] longitudes) {
        if (latitudes == null || longitudes == null) {
            return 0;
        }

        String lat1 = "0";
        for (int i = 0; i < latitudes.length; i++) {
            // Entries equal to "0" or "" mean no fix. The first and last real fixes are taken as
            // the end points, each searched independently per array.
            if (!latitudes[i].equals("0") && !latitudes[i].equals("")) {
                lat1 = latitudes[i];
                break;
            }
        }
        String lat2 = "0";
        for (int i = latitudes.length - 1; i >= 0; i--) {
            if (!latitudes[i].equals("0") && !latitudes[i].equals("")) {
                lat2 = latitudes[i];
                break;
            }
        }
        String lon1 = "0";
        for (int i = 0; i < longitudes.length; i++) {
            if (!longitudes[i].equals("0") && !longitudes[i].equals("")) {
                lon1 = longitudes[i];
                break;
            }
        }
        String lon2 = "0";
        for (int i = longitudes.length - 1; i >= 0; i--) {
            if (!longitudes[i].equals("0") && !longitudes[i].equals("")) {
                lon2 = longitudes[i];
                break;
            }
        }
        // If either array has no real fix the distance is 0. A genuine coordinate of exactly 0 is
        // treated as missing.
        if (lat1.equals("0") || lat2.equals("0") || lon1.equals("0")
                || lon2.equals("0")) {
            return 0;
        }
        double distance = 0;
        try {
            distance = GeoMath.distance(Double.parseDouble(lat1),
                    Double.parseDouble(lon1), Double.parseDouble(lat2),
                    Double.parseDouble(lon2));
        } catch (NumberFormatException e) {
            return 0;
        }
        // Assumes GeoMath.distance returns meters, and converts the result to kilometers.
        return distance / 1000;
    }

    /**
     * Return value formatted by given decimal format. Zero values are
     * represented by "-".
     */
    public static String formatValue(String value, DecimalFormat df) {
        String result = "-";
        if (!value.equals("0")) {
            try {
                result = df.format(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                AppUtils.log("can't parse " + value + " - exception: " + e.getMessage());
            }
        }
        return result;
    }

    public static LatLng parseLatLng(String latitude, String longitude) {
        // Commas become dots so that decimal-comma input parses. A malformed value still throws
        // NumberFormatException to the caller.
        double lat = Double.parseDouble(latitude.replace(',', '.'));
        double lon = Double.parseDouble(longitude.replace(',', '.'));
        return new LatLng(lat, lon);
    }

    public static float metersPerSecondToKnots(float mps) {
        // 1 m/s is about 1.944 knots.
        return mps * 1.944f;
    }

    public static String[] splitLatLon(String latlon) {
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
        try {
            splitter.setString(latlon);
            // The first field before '_' is skipped, so "x_45.1_7.2" gives {"45.1", "7.2"}. If
            // there are too few fields, the splitter throws and {"0","0"} is returned.
            splitter.next();
            String lat = splitter.next();
            String lon = splitter.next();
            return new String[] {lat, lon};
        }
        catch (Exception e) {
            AppUtils.log("getLatLon exception: " + e.getMessage());
        }
        return new String[] {"0", "0"};
    }

    public static boolean hasNonZeroValue(String[] lat, String[] lon) {
        if (lat == null || lon == null) {
            return false;
        }
        // True as soon as any one latitude or longitude entry is non-empty and non-zero. Both
        // arrays need not have one.
        for (int i = 0; i < lat.length; i++) {
            if (lat[i].equals("0") || lat[i].equals("")) {
                continue;
            }
            return true;
        }
        for (int i = 0; i < lon.length; i++) {
            if (lon[i].equals("0") || lon[i].equals("")) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static void openMap(Context context, double latitude, double longitude, String label) {
        String[] latLon = GeoUtils.formatLatLon(latitude, longitude);
        // The label is appended without URI encoding, so spaces or '&' in it reach Uri.parse as
        // written.
        Uri uri = Uri.parse("geo:" + latLon[0] + "," + latLon[1] + "?q=" + label);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, ResourceIds.NO_MAP_APP, Toast.LENGTH_LONG).show();
        }
    }
}
