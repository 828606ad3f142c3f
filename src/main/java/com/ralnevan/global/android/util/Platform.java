package com.ralnevan.global.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.ww.android.util.RalnevanResources;

import java.util.Locale;

/**
 * Static helpers for device facts; the advertising id lives in process memory only and starts as
 * an empty string.
 */
public class Platform {

    private static String adertisingId = "";

    /**
     * Sets the advertising id value
     */
    public static void setAdertisingId(String adertisingId) {
        Platform.adertisingId = adertisingId;
    }

    /**
     * Gets the advertising id value.
     * 
     * @return the advertising id
     */
    public static String getAdertisingId() {
        return Platform.adertisingId;
    }

    /**
     * @return the device's Android id, or "" when the device has none
     */
    public static String getAndroidId(Context context) {
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (aid == null) ? "" : aid;
    }

    /**
     * @return the platform OS
     */
    public static String getPlatformOS() {
        return "Android";
    }

    /**
     * @return the platform OS version
     */
    public static String getPlatformOSVersion() {
        // For example "Android/" followed by the release string of the build.
        return getPlatformOS() + "/" + Build.VERSION.RELEASE;
    }

    /**
     * @return true if the device has network connectivity, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means there is no active network, so the check is false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static void setHttpProxy(Context context, String host, int port) {
        // Writes the proxy setting as "host:port"; putString can fail unless the app has
        // permission to write settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.Global.putString(context.getContentResolver(), Settings.Global.HTTP_PROXY, host + ":" + port);
        } else {
            Settings.System.putString(context.getContentResolver(), "http_proxy", host + ":" + port);
        }
    }

    /**
     * @return true if the device is a tablet
     */
    public static boolean isTablet(Context context) {
        // This form does not guard the lookup, so a missing isTablet resource makes getBoolean
        // throw.
        return context.getResources().getBoolean(RalnevanResources.bool(context, "isTablet"));
    }

    /**
     * @return true if the resource ralnevan_enable_non_production_webview_urls is true, false otherwise
     */
    public static boolean nonProductionWebViewUrlsAreEnabled(Context context) {
        int resourceId = RalnevanResources.bool(context, "ralnevan_enable_non_production_webview_urls");
        // A missing resource gives an id that is not positive, and then the answer is false
        // instead of a lookup error.
        return (resourceId > 0) ? context.getResources().getBoolean(resourceId) : false;
    }

    /**
     * @return the current device's locale
     */
    public static String getLocale() {
        String locale = Locale.getDefault().toString();
        // An empty default locale falls back to en_US, and an error is logged.
        if (locale.length() == 0) {
            locale = "en_US";
            MLog.e("Platform", "Unable to get default locale for this device, using en_US instead");
        }
        return locale;
    }
}
