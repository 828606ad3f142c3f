package com.ralnevan.android.ads.reporter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.DeviceDetails;
import com.ralnevan.android.ads.util.Util;

import java.util.Locale;

/**
 * CCServer reporter.
 *
 */
public final class CCServerReporter extends RetriableAsyncLaunchReporter {
    /**
     * The same string is returned as both the custom data id and the log tag.
     */
    private static final String CUSTOM_DATA_ID = "CCServerReporter";
    private static final String TAG = "CCServerReporter";

    /**
     * No cursor is returned when nothing answers this authority, and the fb_attribution_id value
     * is then null.
     */
    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    /**
     * This stays null until configure finds the resource. The post URL reads it as it stands.
     */
    private String mAppKey = null;

    /**
     * This fails only when the resource is absent. verboseLogging and testMode are not consulted.
     */
    @Override
    public boolean configure(final Context context, final boolean verboseLogging,
            final boolean testMode) {
        boolean success = false;

        // The key comes from app resources, not code, so each integrating app supplies its own.
        mAppKey = Util.getString(context, "_ad_CCServerAppKey");

        if (mAppKey == null) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigProblem, TAG,
                    "App key is missing from resources");
        } else {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG,
                    String.format(Locale.getDefault(), "App Key: %s", mAppKey));
            success = true;
        }

        return success;
    }

    @Override
    protected String customDataId() {
        return CUSTOM_DATA_ID;
    }

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected String constructPostUrl(final Context context, final AtlData data) {
        // Get the device detail information
        final String deviceId = DeviceDetails.getTelephonyDeviceId(context, "");
        // This is never null, because getAndroidId maps a missing id to an empty string.
        final String androidId = DeviceDetails.getAndroidId(context);
        // The MAC address arrives upper-cased, and it is empty rather than null when Wi-Fi reports
        // no address.
        final String macAddress = DeviceDetails.getMacAddress(context);

        // Create a WebView instance to get a user-agent string
        final String deviceUA = new WebView(context).getSettings().getUserAgentString();

        // Get the app version
        final String versionName = Util.getAppVersion(context);

        // Get the locale information
        final String localeLang = Locale.getDefault().getLanguage();
        // Language and country are read from the same default locale. For a locale with no
        // country, the country is an empty string.
        final String localeCountry = Locale.getDefault().getCountry();

        // The following post data is sent:
        //     app_key -- The app key used in the SDK integration
        //     imei -- The International Mobile Equipment Identity (IMEI, aka 15-digit phone ID)
        //     android_id -- The Android ID of the device
        //     mac -- The Mac address of the device
        //     os_name -- The Android device OS is always "Android"
        //     os_version -- The version of the Android platform which the device is running
        //     device_model -- The hardware version of the device (e.g. Kindle Fire)
        //     device_ua -- The browser User Agent for this hardware device
        //     locale_country -- The two-letter country code of the default locale
        //     locale_lang -- The two-letter language code of the default locale
        //     app_version -- String version of the app
        //     referrer -- The decoded install referrer
        //     fb_attribution_id -- The value of the com.facebook.katana.provider.AttributionIdProvider
        //     atl_ver -- The version of the atl SDK
        return new Uri.Builder()
                .scheme("https")
                .authority("ad.ralnevan.com")
                .path("conversion")
                .appendQueryParameter("imei", deviceId)
                .appendQueryParameter("android_id", androidId != null ? androidId : "")
                .appendQueryParameter("mac", macAddress)
                .appendQueryParameter("os_name", "Android")
                .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                .appendQueryParameter("device_model", Build.MODEL)
                .appendQueryParameter("device_ua", deviceUA != null ? deviceUA : "")
                .appendQueryParameter("locale_country", localeCountry)
                .appendQueryParameter("locale_lang", localeLang)
                .appendQueryParameter("referrer", data.getDecodedInstallReferrer())
                .appendQueryParameter("app_version", versionName)
                .appendQueryParameter("app_key", mAppKey)
                .appendQueryParameter("atl_ver", "2.4.1")
                .appendQueryParameter("fb_attribution_id",
                        getFacebookAttributionId(context.getContentResolver()))
                .build().toString();
    }

    @Override
    public boolean isLoggingEnabled() {
        // This is always false for this reporter.
        return false;
    }

    @Override
    public String getInfoString(final boolean includeVersion) {
        // The dated label is returned only when the caller asks for the version.
        return includeVersion ? "CCServer (2013-06-24)" : "CCServer";
    }

    /**
     * Get the attribution id generated by the Facebook SDK.
     *
     * @param contentResolver A content resolver to query the content provider containing the
     *                        attribution id.
     *
     * @return The attribution id, an empty string if the stored value is null, or null if it
     *         could not be retrieved.
     */
    private static String getFacebookAttributionId(final ContentResolver contentResolver) {
        // This stays null when the provider is absent or has no rows, so the caller must accept a
        // null id.
        String attributionId = null;
        final String[] columnsToFetch = {ATTRIBUTION_ID_COLUMN_NAME};
        final Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, columnsToFetch,
                null, null, null);
        // moveToFirst is false on an empty cursor, and only the first row is read.
        if (c != null && c.moveToFirst()) {
            attributionId =
                    c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            // A stored null becomes an empty string. That keeps "row present but blank" apart from
            // "no row" (null).
            if (attributionId == null) {
                attributionId = "";
            }
        }

        if (c != null) {
            c.close();
        }

        return attributionId;
    }
}
