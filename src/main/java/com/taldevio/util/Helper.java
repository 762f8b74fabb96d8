/*
 * Static helpers shared by the app: they parse timestamps from file names and expiry dates, look
 * up display names in paired resource arrays, join arrays, make and recognize default account
 * numbers, hash the device ID with MD5, notify a service about a file in the configured input
 * folder, and write debug output. Logging follows Voyager.loggingPref: "adb" goes to logcat,
 * "file" appends to a text file under Voyager.cardPathPref, "both" does both, and "no" silences
 * writeDebug. writeDebugInit and writeDebug build the same file path, so a header written before
 * the first entry sits at the top of that file.
 */
package com.taldevio.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Helper {

    /**
     * Reads the first fourteen characters as a four-digit year, then two digits each for month,
     * day, hour, minute and second, and ignores anything after them. Shorter names, or non-digits
     * in those places, throw to the caller. Milliseconds keep the current time's value because
     * set() leaves them alone.
     */
    public static Calendar getCalendarFromFile(String fileName) {
        Calendar timeCal = Calendar.getInstance();
        
            int yearCal = Integer.parseInt(fileName.substring(0, 4));
            // Calendar months count from zero, so "01" in the name becomes 0.
            int monthCal = Integer.parseInt(fileName.substring(4, 6)) - 1;
            int dayCal = Integer.parseInt(fileName.substring(6, 8));
            int hourCal = Integer.parseInt(fileName.substring(8, 10));
            int minCal = Integer.parseInt(fileName.substring(10, 12));
            int secCal = Integer.parseInt(fileName.substring(12, 14));
    
            timeCal.set(yearCal, monthCal, dayCal, hourCal, minCal, secCal);
        
        return timeCal;
    }

    /**
     * The two arrays are treated as parallel: the index of the first code equal to valCode selects
     * the name at that same index. A null or empty code, or a code not in the list, gives "".
     */
    public static String getArrValName(Context context, String valCode, int arrValNameRes, int arrValCodeRes) {
        if (valCode == null || valCode.equals("")) {
            return "";
        }

        String[] arrValName = context.getResources().getStringArray(arrValNameRes);
        String[] arrValCode = context.getResources().getStringArray(arrValCodeRes);

        for (int i = 0; i < arrValCode.length; i++) {
            if (arrValCode[i].equals(valCode)) {
                return arrValName[i];
            }
        }

        return "";
    }

    /**
     * Concatenates two arrays.
     * 
     * @param A
     *            First array to concatenate
     * @param B
     *            Second array to concatenate
     * @return The passed two arrays as one, or null if both are null
     */
    public static <T> T[] concatenate(T[] A, T[] B) {

        T[] C = null;

        if (A == null && B == null) {
            return null;
        } else if (A == null || A.length == 0) {
            // When one side is empty or null, the other array itself is returned, not a copy. With
            // A empty and B null the result is null.
            C = B;
        } else if (B == null || B.length == 0) {
            C = A;
        } else {
            int aLen = A.length;
            int bLen = B.length;

            // The result takes A's element type, so B's elements must fit that type or arraycopy
            // throws ArrayStoreException. Arrays of length 2 and 3 give a length of 5, with B
            // starting at index 2.
            @SuppressWarnings("unchecked")
            T[] concatArr = (T[]) Array.newInstance(A.getClass().getComponentType(), aLen + bLen);

            System.arraycopy(A, 0, concatArr, 0, aLen);
            System.arraycopy(B, 0, concatArr, aLen, bLen);
            C = concatArr;
        }

        return C;
    }

    public static int generateUsernamePrefDef() {
        // Generate a random number between 1 000 000 and
        // 9 999 998.
        Random ran = new Random();
        // The result always has exactly seven digits, which is the shape isDefaultUsername tests
        // for.
        return (ran.nextInt(8999999) + 1000000);
    }

    /**
     * The password follows from the username number alone. For example, 1000000 gives 2000000 -
     * 1035972 = 964028, and the largest input, 9999998, gives 18964024, well inside int range.
     */
    public static String generatePasswordPrefDef(int usernameNr) {
        // Take the username number, double it and subtract
        // a fixed number.
        int pwNr = (usernameNr * 2) - 1035972;
        return Integer.toString(pwNr);
    }

    public static boolean isDefaultUsername(String username) {

        boolean isDefaultUsername = false;

        // A generated username is the prefix followed by a seven digit number.
        int defaultPrefixLength = Voyager.taldevioUsernamePrefix.length();
        int defaultUsernameLength = defaultPrefixLength + 7;

        if (username.length() == defaultUsernameLength && username.startsWith(Voyager.taldevioUsernamePrefix)) {
            String defaultNumber = username.substring(defaultPrefixLength);

            try {
                // With exactly seven characters, this bound rejects leading zeros such as
                // "0123456" and signed forms such as "+123456". A tail that is not a number is
                // caught below.
                if (Integer.parseInt(defaultNumber) >= 1000000) {
                    isDefaultUsername = true;
                }
            } catch (NumberFormatException e) {
                // Do nothing, isDefaultUsername is still false.
            }
        }

        return isDefaultUsername;
    }

    /**
     * Any code not listed, including -1, falls to "CQ", the same label as 99.
     */
    public static String getQualityName(int qualityCode) {
        String qualityName;
        switch (qualityCode) {
            case 99:
                qualityName = "CQ";
                break;
            case 0:
                qualityName = "LQ";
                break;
            case 7:
                qualityName = "QVGA";
                break;
            case 2:
                qualityName = "QCIF";
                break;
            case 3:
                qualityName = "CIF";
                break;
            case 1:
                qualityName = "HQ";
                break;
            case 4:
                qualityName = "ED 480p";
                break;
            case 5:
                qualityName = "HD 720p";
                break;
            case 6:
                qualityName = "HD 1080p";
                break;
            default:
                qualityName = "CQ";
                break;
        }

        return qualityName;
    }

    /**
     * Both calendars keep the current time of day, and expCal is read after currentCal. So on the
     * expiry day itself expCal is not before now and the result is false; it becomes true from the
     * next day. Month and day come from characters 5-6 and from 8 onward.
     */
    public static Boolean dateExpired(String expDate) {
        Calendar currentCal = Calendar.getInstance();
        Calendar expCal = Calendar.getInstance();
        
        // expDate format YYYY-MM-DD
        try {
            expCal.set(Integer.parseInt(expDate.substring(0, 4)), Integer.parseInt(expDate.substring(5, 7)) - 1,
                Integer.parseInt(expDate.substring(8)));
        } catch (NumberFormatException e) {
            // A non-numeric part is reported to the analytics agent and treated as not expired.
            FlurryAgent.onError("dateExpired", expDate, "dateExpired");
            return false;            
        }
        
        if (expCal.before(currentCal)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives "" when there is no telephony service, when getDeviceId throws (the exception is only
     * printed) or when it returns null.
     */
    public static String getDeviceIdMd5(Context context) {
        String id;
        TelephonyManager tMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tMan == null) {
            id = "";
        } else {
            String plainId = null;
            try {
                plainId = tMan.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
           
            if (plainId == null) {
                id = "";
            } else {
                id = md5(plainId);                
            }
        }
        
        return id;
    }
    
    public static String md5(final String s) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Helper.writeDebug("MD5 error: "+e.getMessage());
        }
        m.update(s.getBytes(), 0, s.length());
        // The hex form of the positive BigInteger drops leading zeros, so the loop pads it back to
        // 32 characters. A digest starting with byte 0x0a prints as 31 digits and gets one "0" in
        // front.
        String hash = new BigInteger(1, m.digest()).toString(16);
        while (hash.length() < 32) {
            hash = "0" + hash;
        }
        return hash;
    }
    
    /**
     * Appends 0 to 19 lower-case hex characters chosen independently, so the result may equal str
     * unchanged and is not guaranteed to be unique.
     */
    public static String addRandomSuffix(String str) {
        String alphabet = "0123456789abcdef";
        Random rand = new Random();

        // add up to 19 random hex characters
        int loops = rand.nextInt(20);
        
        String retS = str;
        for (int i=0; i<loops; i++) {
            retS += alphabet.charAt(rand.nextInt(alphabet.length()));
        }
        
        return retS;
    }

    public static void droNotifyVideo(String path, String fileName, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Acts only when path equals the "dro_input_path" preference exactly. It then looks the
        // file up by name, reads its "length" column and starts a service in another package with
        // request 3, the file name and that length.
        if (path.equals(settings.getString("dro_input_path", ""))) {
            Helper.writeDebug("notify DRO for " + fileName);
            DbHelper dbHelper = DbHelper.getInstance(context);
            Cursor dbCursor = null;
            
            try {
            dbCursor = dbHelper.fetchByName(fileName);    
            } catch (NullPointerException e) {
                // A failed lookup leaves the cursor null, so the check below handles it as a
                // missing file.
                Helper.writeDebug("null pointer: "+e.getMessage());
            }
            if (dbCursor == null || dbCursor.getCount() == 0) {
                Helper.writeDebug("file not found");
                // file not found, ignore
                if (dbCursor != null) {
                    dbCursor.close();
                }
                return;
            }
            int videoLength = dbCursor.getInt(dbCursor.getColumnIndex("length"));
            if (dbCursor != null) {
                dbCursor.close();
            }
            Intent intent = new Intent();
            intent.setClassName("com.taldevio.o", "com.taldevio.o.services.NotificationService");
            intent.putExtra("request", 3);
            intent.putExtra("file_name", fileName);
            intent.putExtra("video_length", videoLength);
            context.startService(intent);
        } 
    }

    /**
     * Writes the Build fields, the hashed device ID and the app version only in "file" or "both"
     * mode, and only while the log file does not exist yet, so the header appears once per file.
     * Write errors go to logcat only.
     */
    public static void writeDebugInit(Context context) {
        if ((Voyager.loggingPref.equals("file")) || (Voyager.loggingPref.equals("both"))) {

            String logFileApp;
            
            if (DRApp.sAppType == 3) {
                logFileApp = "NavitrexLog.txt";
            } else {
                logFileApp = "TaldeVioLog.txt";
            }
            
            String logFileName = Voyager.cardPathPref + "/"+logFileApp;
            File logFile = new File(logFileName);
            if (!logFile.exists()) {
                try {
                    FileWriter fw = new FileWriter(logFileName, true);
                    fw.write("\n b_version_sdk: " + Build.VERSION.SDK_INT);
                    fw.write("\n b_version_codename: " + Build.VERSION.CODENAME);
                    fw.write("\n b_version_incremental: " + Build.VERSION.INCREMENTAL);
                    fw.write("\n b_version_release: " +Build.VERSION.RELEASE);
                    fw.write("\n b_board: " + Build.BOARD);
                    fw.write("\n b_brand: " + Build.BRAND);
                    fw.write("\n b_cpu_abi: " + "" + Build.CPU_ABI);
                    fw.write("\n b_device: " + Build.DEVICE);
                    fw.write("\n b_display: " + Build.DISPLAY);
                    fw.write("\n b_fingerprint: " + Build.FINGERPRINT);
                    fw.write("\n b_host: " + Build.HOST);
                    fw.write("\n b_id: " + Build.ID);
                    fw.write("\n b_manufacturer: " + Build.MANUFACTURER);
                    fw.write("\n b_model: " + Build.MODEL);
                    fw.write("\n b_product: " + Build.PRODUCT);
                    fw.write("\n b_tags: " + Build.TAGS);
                    fw.write("\n b_time: " + Build.TIME);
                    fw.write("\n b_type: " + Build.TYPE);
                    fw.write("\n b_user: " + Build.USER);
                    fw.write("\n id: "+ getDeviceIdMd5(context));
                    fw.write("\n app_version: "+ DRApp.getAppVersion());
                    
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Log.i("DRV", e.getMessage());
                }
            }
        }
    }
    
    public static void writeDebug(String debugText) {

        // Any mode other than "no" gets past this check, but only "adb", "file" and "both" produce
        // output. "[B] " marks lines logged while DRApp.bckgrMode is set.
        if (!Voyager.loggingPref.equals("no")) {

            String bckgrPrefix;
            
            // "kk" is the hour from 1 to 24, so entries just after midnight show hour 24 rather
            // than 00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
            String timePrefix = sdf.format(new Date());

            if (DRApp.bckgrMode) {
                bckgrPrefix = "[B] ";
            } else {
                bckgrPrefix = "";
            }

            if ((Voyager.loggingPref.equals("adb")) || (Voyager.loggingPref.equals("both"))) {
                Log.i("DRV", timePrefix + ": " + bckgrPrefix +debugText);
            }
            if ((Voyager.loggingPref.equals("file")) || (Voyager.loggingPref.equals("both"))) {
                try {
                    String logFileApp;
                    
                    if (DRApp.sAppType == 3) {
                        logFileApp = "NavitrexLog.txt";
                    } else {
                        logFileApp = "TaldeVioLog.txt";
                    }
                    // The file is opened in append mode and closed on every call, so no handle is
                    // kept between entries.
                    FileWriter fw = new FileWriter(Voyager.cardPathPref + "/"+logFileApp, true);
                    fw.write("\n" + timePrefix + ": " + bckgrPrefix +debugText);
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Log.i("DRV", e.getMessage());
                }
            }
        }
    }
    
    /**
     * With logging off, the text still reaches logcat with a timestamp but without the background
     * marker, and never the file. Otherwise this behaves exactly like writeDebug.
     */
    public static void writeDebugAlways(String debugText) {
        if (Voyager.loggingPref.equals("no")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
            String timePrefix = sdf.format(new Date());
            Log.i("DRV", timePrefix + ": " + debugText);
        } else {
            writeDebug(debugText);
        }
    }

}
