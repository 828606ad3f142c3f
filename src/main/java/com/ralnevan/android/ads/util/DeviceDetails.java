package com.ralnevan.android.ads.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ralnevan.global.android.util.MLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Device utility functions.
 *
 */
public abstract class DeviceDetails {
    /**
     * Get the Android ID.
     * @param context Current Android context.
     * @return Android ID for this device.  This will never be null.
     * @see com.ralnevan.android.ads.util.DeviceDetails#getTelephonyDeviceId(android.content.Context, String)
     */
    public static String getAndroidId(Context context) {
        // Settings may return null. That is mapped to empty so callers can append it directly.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            return "";
        }

        return androidId;
    }

    /**
     * Get the telephony device ID, i.e. the International Mobile Equipment Identity (IMEI,
     * aka 15-digit phone ID).
     *
     * @param fallback The string to be returned if the telephony ID could not be determined.
     * @return A string containing the phone's IMEI or the fallback parameter if the IMEI could
     * not be determined.
     * @see com.ralnevan.android.ads.util.DeviceDetails#getAndroidId(android.content.Context)
     */
    public static String getTelephonyDeviceId(Context context, String fallback) {
        final TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony id is null on devices without one, and the caller's fallback is returned
        // instead.
        final String deviceId = tm.getDeviceId();

        if (deviceId != null) {
            return deviceId;
        } else {
            return fallback;
        }
    }

    /**
     * Get the default telephony device ID for this device if available, otherwise get the
     * device's Android ID.  This will never be null and is not guaranteed to be unique to this
     * device.
     * @param context Current Android context.
     * @return Either the telephony device ID or the Android ID.
     */
    public static String getTelephonyDeviceIdElseAndroidId(Context context) {
        // The Android ID is read even when an IMEI exists, because it is evaluated as the argument
        // first.
        return getTelephonyDeviceId(context, getAndroidId(context));
    }

    /**
     * Get the device's MAC address as an upper-case string.  This string will be empty if there
     * is no MAC address.
     * @param context Current Android context.
     * @return MAC address of the device.
     */
    public static String getMacAddress(Context context) {
        // Both system lookups run on every call, and nothing is cached.
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wi = wm.getConnectionInfo();

        String macAddress = wi.getMacAddress();

        if (macAddress == null) {
            macAddress = "";
        }

        // Upper-casing uses the default locale, for example "aa:bb:cc:00:11:22" becomes
        // "AA:BB:CC:00:11:22".
        return macAddress.toUpperCase(Locale.getDefault());
    }

    /**
     * Get the source IP address of the device, taken from the first address that is neither
     * loopback nor link-local.
     * @return String with a representation of the IP address, or null if none could be found.
     */
    public static String getLocalIpAddress() {
        try {
            // Interface enumeration order decides which address wins. The first qualifying one
            // ends the search.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure to enumerate is logged and ends in null, the same as finding no address.
            MLog.e("DeviceDetails", "Unable to get local IP address.", ex);
        }
        return null;
    }

    /**
     * Cached User-Agent string.
     */
    private static String mUserAgent = null;

    /**
     * Get the 'User-Agent' string from the webview, if possible.  This string can be used to
     * identify the platform and os of the remote browser.
     * @param context Current execution context.
     * @return 'User-Agent' string.
     */
    public static synchronized String getUserAgent(Context context) {
        // The WebView is built once and the string is cached for the process. Synchronization
        // keeps concurrent first calls from each building one.
        if (mUserAgent == null) {
            WebView webView = new WebView(context);
            mUserAgent = webView.getSettings().getUserAgentString();
        }
        return mUserAgent;
    }
}
