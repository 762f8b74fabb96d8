/*
 * Network helpers used around uploads and reporting. uploadOK turns the upload preferences, the
 * file's GPS position and size, and the roaming state into a numeric verdict. isOnline checks for
 * a connected network, optionally treating roaming as offline. getHttpResponse, getRandomUrl and
 * getIpAddress fetch the public address from one of the listed URLs. writeHttpParam writes one
 * multipart form-data field, and writeHttpVdb calls it repeatedly to stream device, app and video
 * settings. Every part uses HTTP_BOUNDARY, so the request must declare that same boundary, and no
 * closing boundary is written here.
 */
package com.taldevio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class NetworkHelper {

    /**
     * Each form part opens with "--" plus this boundary and a CRLF, that is, the line
     * "--*****\r\n".
     */
    public static final String HTTP_BOUNDARY = "*****";
    public static final String HTTP_LINE_END = "\r\n";
    public static final String HTTP_HYPENS = "--";
    
    /**
     * getRandomUrl picks from this array, and getIpAddress returns the plain response body as the
     * address, so each entry must answer with the address alone.
     */
    public static String[] sUrlsForIpCheck = new String[] {
        "http://myip.dnsdynamic.org",
        "http://bot.whatismyipaddress.com",
        "http://www.telize.com/ip",
        "http://api.ipify.org"
    };    
    
    // File types: 1 photo, 2 video.
    // Results: 1 denied by preference, 2 allowed, 4 no GPS position,
    // 5 roaming not allowed, 6 file too large.
    public static int uploadOK(int fileType, String pathFileName, int setSeq, boolean rescueVideo, Context context) {
        // The checks run in a fixed order and the first one that fails decides the result. For
        // photos the order is upload preference, then GPS, then roaming; for videos it is
        // preference, file size, GPS, then roaming. Only 1, 2, 4, 5 and 6 are ever returned.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        File fileObj = new File(pathFileName);

        switch (fileType) {
            case 1:
                String photoFileUploadPref = settings.getString("photo_file_upload", Voyager.photoFileUploadPrefDef);
                if (photoFileUploadPref.equals("nothing")) {
                    return 1;
                }
                if (photoFileUploadPref.equals("first_2")) {
                    // "first_2" lets only sequence numbers 0 and 1 through.
                    if ((setSeq != 0) && (setSeq != 1)) {
                        return 1;
                    }
                }
                if (photoFileUploadPref.equals("first_last")) {
                    if ((setSeq != 0) && (setSeq != 101010)) {
                        return 1;
                    }
                }
                if (photoFileUploadPref.equals("all_2")) {
                    // "all_2" keeps even sequence numbers, so 0, 2 and 4 pass while 3 returns 1.
                    // "all_3" below keeps multiples of three in the same way.
                    if (setSeq % 2 != 0) {
                        return 1;
                    }
                }
                if (photoFileUploadPref.equals("all_3")) {
                    if (setSeq % 3 != 0) {
                        return 1;
                    }
                }
                // Check GPS upload pref for photos.
                String[] latLonP = GpsHelper.getLatLon(fileObj.getName());
                // A position of "0","0" from GpsHelper counts as missing, and it denies the upload
                // with 4 only when the GPS preference is on.
                if (latLonP[0].equals("0") && latLonP[1].equals("0")
                        && settings.getBoolean("photo_upload_gps", Voyager.photoUploadGpsPrefDef)) {
                    return 4;
                }
                TelephonyManager telManPhoto = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Roaming blocks the upload only when the telephony service exists, reports
                // roaming and the roaming preference is off. Without a telephony service this
                // check passes.
                if ((telManPhoto != null) && telManPhoto.isNetworkRoaming()
                        && !settings.getBoolean("photo_upload_roaming", Voyager.photoUploadRoamingPrefDef)) {
                    return 5;
                }

                break;
            case 2:
                String videoFileUploadPref = settings.getString("video_file_upload", Voyager.videoFileUploadPrefDef);
                if (videoFileUploadPref.equals("nothing")) {
                    return 1;
                }
                // "rescued" admits only rescue videos; every other mode ignores rescueVideo.
                if (videoFileUploadPref.equals("rescued") && !rescueVideo) {
                    return 1;
                }

                if (videoFileUploadPref.equals("all_2")) {
                    if (setSeq % 2 != 0) {
                        return 1;
                    }
                }
                if (videoFileUploadPref.equals("all_3")) {
                    if (setSeq % 3 != 0) {
                        return 1;
                    }
                }
                String fileSize = settings.getString("video_file_size", Voyager.videoFileSizePrefDef);

                // Check video file size.
                // Pref in MB, file.length() in bytes.
                if (fileObj.length() > (1048576L * Integer.parseInt(fileSize))) {
                    return 6;
                }

                // Check GPS upload pref for video.
                String[] latLonV = GpsHelper.getLatLon(fileObj.getName());
                if (latLonV[0].equals("0") && latLonV[1].equals("0")
                        && settings.getBoolean("video_upload_gps", Voyager.videoUploadGpsPrefDef)) {
                    return 4;
                }
                TelephonyManager telManVideo = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if ((telManVideo != null) && telManVideo.isNetworkRoaming()
                        && !settings.getBoolean("video_upload_roaming", Voyager.videoUploadRoamingPrefDef)) {
                    return 5;
                }
                break;
            default:
                return 1;
        }

        return 2;
    }

    /**
     * The roaming rule applies only when checkRoaming is set and the "roaming" preference is
     * false. A missing telephony service skips it with a log line. A null active network counts as
     * offline.
     */
    public static boolean isOnline(Context context, boolean checkRoaming) {
        SharedPreferences settings;
        TelephonyManager telManager;
        ConnectivityManager conManager;

        // When asked to check roaming and roaming is not allowed,
        // a roaming connection counts as offline.
        if (checkRoaming) {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (!settings.getBoolean("roaming", Voyager.roamingPrefDef)) {
                telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager == null) {
                    Helper.writeDebug("isOnline telManager null");
                } else {
                    if (telManager.isNetworkRoaming()) {
                        Helper.writeDebug("isOnline roaming");
                        return false;
                    }
                }
            }
        }
        // If we didn't find out that we were roaming now ignore roaming check.
        conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null) {
            Helper.writeDebug("isOnline conManager null");
            return false;
        }
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Performs a GET and joins the body's lines with no separators, so "ab\ncd" becomes "abcd".
     * Errors from the URL, the connection or the read propagate to the caller.
     */
    public static String getHttpResponse(String urlS) throws MalformedURLException, IOException, SecurityException {
        String fullStr;

        URL url = new URL(urlS);
        HttpURLConnection conn = null;

        conn = (HttpURLConnection) url.openConnection();
        InputStream is = conn.getInputStream();

        fullStr = "";
        // read it with BufferedReader
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line = null;
        while ((line = reader.readLine()) != null) {
            fullStr += line;
        }

        is.close();
        if (conn != null) {
            conn.disconnect();
        }

        return fullStr;
    }

    /**
     * For name "id" and value "abc", this writes "--*****", CRLF, the Content-Disposition header
     * naming "id", an empty line, then "abc" and CRLF. That final CRLF ends the part before the
     * next boundary.
     */
    public static void writeHttpParam(DataOutputStream dos, String paramName, String paramValue) throws IOException {
        dos.writeBytes(HTTP_HYPENS + HTTP_BOUNDARY + HTTP_LINE_END);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"" + HTTP_LINE_END);
        dos.writeBytes(HTTP_LINE_END);
        dos.writeBytes(paramValue);
        dos.writeBytes(HTTP_LINE_END);
    }
    
    /**
     * Chooses a uniform index from 0 to length - 1, using a fresh Random on each call.
     */
    public static String getRandomUrl() {
        Random rand = new Random();
        int nrUrls = sUrlsForIpCheck.length;
        int sel = rand.nextInt(nrUrls);
        return sUrlsForIpCheck[sel];
    }

    /**
     * Makes at most two attempts, each with its own random URL, which may repeat the first. If
     * both throw it returns ""; otherwise it returns the body unchanged.
     */
    public static String getIpAddress() {
        String httpResponse;
        try {
            httpResponse = getHttpResponse(getRandomUrl());
        } catch (Exception e) {
            // One time try again.
            try {
                httpResponse = getHttpResponse(getRandomUrl());
            } catch (Exception e1) {
                httpResponse = "";
            }
        }
        return httpResponse;
    }

    public static String getMacAddress(Context context) {
         WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
         WifiInfo wifiInfo=wifiManager.getConnectionInfo();
         // getBSSID identifies the access point the device is connected to, not the device itself.
         // A null value becomes "".
         String macDaddy=wifiInfo.getBSSID();
         if (macDaddy == null) {
             macDaddy = "";
         }
         return macDaddy;
    }
    
    /**
     * Writes the fields in a fixed order: hashed device ID, Build values, app version, background
     * preference, the video quality label and the settings behind it, then focus, stabilisation
     * and the camera options stored under "*_vdb" keys, which are sent empty when unset.
     */
    public static void writeHttpVdb(DataOutputStream dos, Context context) throws IOException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        writeHttpParam(dos, "id", Helper.getDeviceIdMd5(context));

        writeHttpParam(dos, "b_version_sdk", "" + Build.VERSION.SDK_INT);
        writeHttpParam(dos, "b_version_codename", Build.VERSION.CODENAME);
        writeHttpParam(dos, "b_version_incremental", Build.VERSION.INCREMENTAL);
        writeHttpParam(dos, "b_version_release", Build.VERSION.RELEASE);

        writeHttpParam(dos, "b_board", Build.BOARD);
        writeHttpParam(dos, "b_brand", Build.BRAND);
        writeHttpParam(dos, "b_cpu_abi", "" + Build.CPU_ABI);
        writeHttpParam(dos, "b_device", Build.DEVICE);
        writeHttpParam(dos, "b_display", Build.DISPLAY);

        writeHttpParam(dos, "b_fingerprint", Build.FINGERPRINT);
        writeHttpParam(dos, "b_host", Build.HOST);
        writeHttpParam(dos, "b_id", Build.ID);
        writeHttpParam(dos, "b_manufacturer", Build.MANUFACTURER);
        writeHttpParam(dos, "b_model", Build.MODEL);
        writeHttpParam(dos, "b_product", Build.PRODUCT);
        writeHttpParam(dos, "b_tags", Build.TAGS);
        writeHttpParam(dos, "b_time", "" + Build.TIME);
        writeHttpParam(dos, "b_type", Build.TYPE);
        writeHttpParam(dos, "b_user", Build.USER);

        writeHttpParam(dos, "app_version", DRApp.getAppVersion());

        writeHttpParam(dos, "v_background", "" + settings.getBoolean("background_op", Voyager.backgroundOpPrefDef));

        // The quality preference is stored as a string; a value that is not a number throws
        // NumberFormatException here.
        int videoQuality = Integer.parseInt(settings.getString("video_quality", Voyager.videoQualityPrefDef));

        String qualityName = Helper.getQualityName(videoQuality);

        writeHttpParam(dos, "v_quality", qualityName);

        String videoRes = "";
        String videoCodec = "";
        String videoFormat = "";

        // Quality -1 takes resolution, codec, format, bitrate and frame rate from the preferences.
        // Any other value reads them from the CamcorderProfile for that quality. If no profile
        // comes back, bitrate and frame rate are left out and resolution, codec and format are
        // sent empty.
        if (videoQuality == -1) {
            videoRes = settings.getString("video_res", Voyager.videoResPrefDef);
            videoCodec = settings.getString("video_codec", Voyager.videoCodecPrefDef);
            videoFormat = settings.getString("video_format", Voyager.videoFormatPrefDef);

            writeHttpParam(dos, "v_bitrate", settings.getString("video_bitrate", Voyager.videoBitratePrefDef));
            writeHttpParam(dos, "v_framerate", settings.getString("video_framerate", Voyager.videoFrameratePrefDef));
        } else {
            CamcorderProfile tempProfile = CamcorderProfile.get(videoQuality);
            if (tempProfile != null) {
                videoRes = tempProfile.videoFrameWidth + "x" + tempProfile.videoFrameHeight;
                videoCodec = "" + tempProfile.videoCodec;
                videoFormat = "" + tempProfile.fileFormat;
                writeHttpParam(dos, "v_bitrate", "" + tempProfile.videoBitRate);
                writeHttpParam(dos, "v_framerate", "" + tempProfile.videoFrameRate);
            }

        }

        writeHttpParam(dos, "v_res", videoRes);
        // Codec and format codes are turned into display names through the paired resource arrays;
        // a code that is empty or not listed is sent as "".
        writeHttpParam(dos, "v_codec", Helper.getArrValName(context, videoCodec, R.array.video_codec,
                R.array.video_codec_vals));
        writeHttpParam(dos, "v_format", Helper.getArrValName(context, videoFormat, R.array.video_format,
                R.array.video_format_vals));

        writeHttpParam(dos, "v_focus", settings.getString("video_focus", Voyager.videoFocusPrefDef));
        writeHttpParam(dos, "v_stability", settings.getString("video_stability", Voyager.videoStabilityPrefDef));
        writeHttpParam(dos, "v_samsung_highres", ""
                + settings.getBoolean("video_samsung_highres", Voyager.videoSamsungHighresPrefDef));

        writeHttpParam(dos, "c_camera_mode", settings.getString("camera_mode_vdb", ""));
        writeHttpParam(dos, "c_scene_mode", settings.getString("scene_mode_vdb", ""));
        writeHttpParam(dos, "c_white_balance", settings.getString("white_balance_vdb", ""));
        writeHttpParam(dos, "c_exposure", settings.getString("exposure_vdb", ""));
    }

}
