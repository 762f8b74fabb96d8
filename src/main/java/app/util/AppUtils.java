package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import androidx.core.content.ContextCompat;

public class AppUtils {
    public static String appendRandomSuffix(String key) {
        String az = "0123456789abcdef";
        Random r = new Random();
        // Adds 0 to 19 random hex characters, so the key may come back unchanged.
        int n = r.nextInt(20);
        for (int i = 0; i < n; i++) {
            key += az.charAt(r.nextInt(16));
        }
        return key;
    }

    public static boolean canDrawOverlays(Context context) throws Exception {
        try {
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            throw new Exception();
        }
    }

    public static <T> T[] concatArrays(T[] first, T[] second) {
        if (first == null && second == null) {
            return null;
        }
        // If one array is null or empty the other is returned itself, not copied, so callers may
        // share the array.
        if (first == null || first.length == 0) {
            return second;
        }
        if (second == null || second.length == 0) {
            return first;
        }
        int length1 = first.length;
        int length2 = second.length;
        // The element type comes from first, so elements of second must be assignable to it or
        // arraycopy throws.
        T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), length1 + length2);
        System.arraycopy(first, 0, result, 0, length1);
        System.arraycopy(second, 0, result, length1, length2);
        return result;
    }

    public static boolean isDateExpired(String dateString) {
        Calendar today = Calendar.getInstance();
        Calendar expiration = Calendar.getInstance();
        try {
            int year = Integer.parseInt(dateString.substring(0, 4));
            // Expects "yyyy?MM?dd" with a single separator at indexes 4 and 7. A shorter string
            // throws StringIndexOutOfBoundsException, which is not caught here.
            int month = Integer.parseInt(dateString.substring(5, 7)) - 1;
            int day = Integer.parseInt(dateString.substring(8));
            expiration.set(year, month, day);
        }
        catch (NumberFormatException e) {
            EventLogger.logMessage("dateExpired", dateString, "dateExpired");
            return false;
        }
        // expiration keeps the current time of day, so a date equal to today does not count as
        // expired.
        if (expiration.before(today)) {
            return true;
        }
        return false;
    }

    public static void notifyDro(String path, String filename, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only files in the configured input path are reported. The length is read from the
        // cursor's current position, and the cursor is closed on every path.
        if (path.equals(sp.getString("dro_input_path", ""))) {
            int length = 0;
            AppUtils.log("notify DRO for " + filename);
            VoyagerDatabase db = VoyagerDatabase.getInstance(context);
            Cursor c = null;
            try {
                c = db.findFileByName(filename);
            }
            catch (NullPointerException e) {
                AppUtils.log("null pointer: " + e.getMessage());
            }
            if (c != null && c.getCount() != 0) {
                length = c.getInt(c.getColumnIndex("length"));
            }
            else {
                AppUtils.log("file not found");
                if (c != null) {
                    c.close();
                }
                return;
            }
            c.close();
            Intent intent = new Intent();
            intent.setClassName("com.taldevio.o", "com.taldevio.o.services.NotificationService");
            intent.putExtra("request", 3);
            intent.putExtra("file_name", filename);
            intent.putExtra("video_length", length);
            context.startService(intent);
        }
    }

    public static String encodeId(int id) {
        return Integer.toString(id * 2 - 1035972);
    }

    public static int randomId() {
        Random r = new Random();
        // Always seven digits: 1000000 to 9999998.
        return r.nextInt(8999999) + 1000000;
    }

    public static String lookupLabel(String key, int labelsResId, int valuesResId) {
        if (key == null || key.equals("")) {
            return "";
        }
        String[] labels = DRApp.appContext().getResources().getStringArray(labelsResId);
        String[] values = DRApp.appContext().getResources().getStringArray(valuesResId);
        // labels and values are parallel arrays, and a key that is not found gives "".
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(key)) {
                return labels[i];
            }
        }
        return "";
    }

    public static Calendar parseCalendar(String dateString) {
        Calendar c = Calendar.getInstance();
        // Expects at least 14 digits in yyyyMMddHHmmss order. The month is converted to Calendar's
        // 0-based form. Milliseconds keep the current time's value.
        c.set(Integer.parseInt(dateString.substring(0, 4)), Integer.parseInt(dateString.substring(4, 6)) - 1, Integer.parseInt(dateString.substring(6, 8)), Integer.parseInt(dateString.substring(8, 10)), Integer.parseInt(dateString.substring(10, 12)), Integer.parseInt(dateString.substring(12, 14)));
        return c;
    }

    public static String getAccountId(Context context) {
        return "";
    }

    public static String qualityLabel(int imageSize) {
        String qualityLabel = "CQ";
        switch (imageSize) {
            case 7:
                qualityLabel = "QVGA";
                break;
            case 3:
                qualityLabel = "CIF";
                break;
            case 1:
                qualityLabel = "HQ";
                break;
            case 0:
                qualityLabel = "LQ";
                break;
            case 2:
                qualityLabel = "QCIF";
                break;
            case 4:
                qualityLabel = "ED 480p";
                break;
            case 5:
                qualityLabel = "HD 720p";
                break;
            case 6:
                qualityLabel = "HD 1080p";
                break;
            case 8:
                qualityLabel = "4K UHD";
                break;
        }
        return qualityLabel;

    }

    public static boolean isTempFileName(String fileName) {
        int l = Voyager.defaultTemp.length();
        // A temp name is the prefix followed by exactly seven digits of 1000000 or more, matching
        // the randomId range.
        if (fileName.length() != l + 7 || !fileName.startsWith(Voyager.defaultTemp)) {
            return false;
        }
        String temp = fileName.substring(l);
        try {
            if (Integer.parseInt(temp) >= 1000000) {
                return true;
            }
        }
        catch (NumberFormatException e) {
        }
        return false;
    }

    public static boolean isIgnoringBatteryOptimizations2(Context context) throws Exception {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(DRApp.appPackageName());
        } catch (NoSuchMethodError e) {
            throw new Exception();
        }
    }

    /**
     * Return MD5 string for given input string.
     */
    public static String md5(String in_key) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AppUtils.log("MD5 error: " + e.getMessage());
        }
        // Passes the character count as the byte length. With multi-byte characters under the
        // default charset, only a prefix of the bytes is hashed. If MD5 is unavailable, digest
        // stays null and this line throws.
        digest.update(in_key.getBytes(), 0, in_key.length());
        String md5 = new BigInteger(1, digest.digest()).toString(16);
        // BigInteger drops leading zero nibbles, so the result is padded back to the full 32 hex
        // digits.
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    public static boolean isPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void sendSms(String text, String number) {
        AppUtils.log("sending SMS to " + number);
        SmsManager manager = SmsManager.getDefault();
        ArrayList<String> parts = manager.divideMessage(text);
        manager.sendMultipartTextMessage(number, null, parts, null, null);
    }

    public static void log(String message) {
        if (Voyager.defaultLogging.equals("no")) {
            // "no" turns logging off. "adb", "file" or "both" choose where output goes, and any
            // other value is dropped silently.
            return;
        }
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String date = df.format(new Date());
        String debugSuffix = "";
        if (DRApp.backgroundMode) {
            debugSuffix = "[B] ";
        }
        if (Voyager.defaultLogging.equals("adb") || Voyager.defaultLogging.equals("both")) {
            Log.i("DRV", date + ": " + debugSuffix + message);
        }
        if (Voyager.defaultLogging.equals("file") || Voyager.defaultLogging.equals("both")) {
            LogFileWriter.getInstance().log("\n" + date + ": " + debugSuffix + message);
        }
    }

    public static void logDebug(String message) {
        // When normal logging is off, debug messages still go to logcat, but not to the file.
        if (Voyager.defaultLogging.equals("no")) {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String date = df.format(new Date());
            Log.i("DRV", date + ": " + message);
        }
        else {
            AppUtils.log(message);
        }
    }
}
