package app.util;

import android.content.SharedPreferences;

import com.taldevio.activities.Voyager;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    /**
     * Format float using 0.0 format.
     */
    public static String formatOneDecimal(float value) {
        DecimalFormat df = new DecimalFormat("##0.0");
        return df.format(value);
    }

    /**
     * Format float using 0.00 format.
     */
    public static String formatTwoDecimals(float value) {
        DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(value);
    }

    public static String formatPercent(int value) {
        // Scales hundredths to units, e.g. 1234 becomes "12.3".
        float fact = (float) value / 100;
        return formatOneDecimal(fact);
    }

    public static String firstLine(String text) {
        int n = text.indexOf("\n");
        int r = text.indexOf("\r");
        if (n == -1 && r == -1) {
            return text;
        }
        if (n == -1) {
            return text.substring(0, r);
        }
        if (r == -1) {
            return text.substring(0, n);
        }
        // Cuts at whichever line break comes first, so both "\r\n" and a lone "\n" or "\r" end the
        // line.
        return text.substring(0, Math.min(n, r));
    }

    public static float parseFloatOr(String value, float defaultValue) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            AppUtils.log("can't parse as float: " + value);
            return defaultValue;
        }
    }

    public static String formatBitrate(int bitrate) {
        if (bitrate < 1000) {
            bitrate = 1000;
        }
        String units = "Kbps";
        // Integer division drops the remainder before the value becomes a double, so 1500 bps
        // shows as "1 Kbps". Values below 1000 are raised to 1000 above, so "0 Kbps" never
        // appears.
        double rate = bitrate / 1000;
        if (rate >= 1000) {
            rate /= 1000;
            units = "Mbps";
        }
        if (rate >= 1000) {
            rate /= 1000;
            units = "Gbps";
        }
        DecimalFormat fmt = new DecimalFormat("#,###.##");
        return fmt.format(rate) + " " + units;
    }

    public static String formatBytes(long bytes) {
        // Divides by 1024 but switches units at 1000, so 1000 to 1023 KB shows as "0.98 MB" and
        // not as a four-digit KB value.
        double value = (double) bytes / 1024;
        String units = "KB";
        DecimalFormat fmt = new DecimalFormat("#,##0");
        if (value >= 1000) {
            value /= 1024;
            units = "MB";
            fmt = new DecimalFormat("#,##0.00");
        }
        if (value >= 1000) {
            value /= 1024;
            units = "GB";
            fmt = new DecimalFormat("#,##0.00");
        }
        return fmt.format(value) + " " + units;
    }

    /**
     * Return SRT timestamp from duration (seconds).
     */
    public static String formatSrtTimestamp(int duration) {
        String result = formatDuration(duration);
        // formatDuration gives "m:ss"-style "mm:ss" (5 chars) under an hour and "h:mm:ss" (7
        // chars) under ten hours; both are padded to "HH:MM:SS". 100 hours or more stay unpadded.
        if (result.length() == 5) {
            result = "00:" + result;
        }
        if (result.length() == 7) {
            result = "0" + result;
        }
        return result + ",000";
    }

    /**
     * Return duration formatted as h:mm:ss.
     */
    public static String formatDuration(int duration) {
        String hours = "";
        String minutes = "";
        String seconds = "";
        // Under a minute the minutes are forced to "00", so 5 gives "00:05", and under an hour no
        // hour field is shown, e.g. 125 gives "02:05".
        if (duration < 60) {
            seconds = "" + duration;
            minutes = "00";
            hours = "";
        } else if (duration < 3600) {
            minutes = "" + (duration / 60);
            seconds = "" + (duration % 60);
            hours = "";
        } else {
            hours = "" + (duration / 3600);
            minutes = "" + ((duration % 3600) / 60);
            seconds = "" + ((duration % 3600) % 60);
        }
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        if (seconds.length() == 1) {
            seconds = "0" + seconds;
        }
        return (hours.equals("") ? "" : hours + ":") + minutes + ":" + seconds;
    }

    /**
     * Return formatted date from a yyyyMMddHHmmss timestamp.
     */
    public static String formatDate(String timestamp, SharedPreferences sp) {
        String dateString = timestamp;
        // Shorter input cannot hold a full yyyyMMddHHmmss stamp and is returned unchanged.
        // Anything after the first 14 characters is ignored.
        if (timestamp.length() < 14) {
            return timestamp;
        }
        try {
            String time = timestamp.substring(0, 14);
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = df.parse(time);
            String dateFormat = sp.getString("date_format", Voyager.defaultDateFormat);
            // The time of day is always appended, whatever date pattern the preference holds.
            dateFormat += " HH:mm:ss";
            df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            dateString = df.format(date);
        } catch (ParseException e) {
            return timestamp;
        }
        return dateString;
    }

    public static int parseIntOr(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            AppUtils.log("can't parse as integer: " + value);
            return defaultValue;
        }
    }

    public static int percentOf(int value, int total) {
        // A total of 0 gives a division by zero on doubles, and the cast turns the resulting
        // Infinity or NaN into Integer.MAX_VALUE or 0 without throwing.
        return (int) ((double) value * 100 / total);
    }

    public static int percentOfLong(long value, long total) {
        return (int) ((double) value * 100 / total);
    }

    public static String toFahrenheit(int value) {
        DecimalFormat df = new DecimalFormat("##0.0");
        return df.format((double) value * 1.8d + 32);
    }

    public static int valueForPercent(int percent, int total) {
        // Integer math, so percent * total must stay within int range. The result is only a first
        // guess; the loops below correct for truncation in percentOf.
        int result = percent * total / 100;
        int p = percentOf(result, total);
        // Step down until percentOf no longer exceeds the target, e.g. percent 33 of total 7
        // starts at 2, and 2 of 7 gives 28, so the next block steps up.
        if (p > percent) {
            do {
                result--;
                p = percentOf(result, total);
            }
            while (p > percent);
        }
        // Step up to the smallest value whose truncated percent reaches the target. This does not
        // end if the target is never reached, e.g. a percent above 100 with a total of 0.
        if (p < percent) {
            do {
                result++;
                p = percentOf(result, total);
            }
            while (p < percent);
        }
        return result;
    }

    public static double round2(double value) {
        DecimalFormat df = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);
        String valueFormat = df.format(value);
        // The value is round-tripped through text. DecimalFormat uses US symbols, so the
        // separator is always a dot that parseDouble accepts.
        return Double.parseDouble(valueFormat);
    }
}
