package com.ralnevan.android.ads.reporter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.DeviceDetails;
import com.ralnevan.android.ads.util.Util;

import java.util.Locale;

/**
 * Kochava Campaign reporter.
 *
 */
public final class KochavaReporter extends RetriableAsyncLaunchReporter {
    private static final String CUSTOM_DATA_ID = "KochavaReporter";
    /**
     * The log tag matches the custom data id string.
     */
    private static final String TAG = "KochavaReporter";

    /**
     * A provider that is not installed yields a null cursor and a null fb_attribution_id value.
     */
    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    /**
     * This stays null until configure finds the campaign id in resources.
     */
    private String mCampaignId = null;

    @Override
    public boolean configure(final Context context, final boolean verboseLogging,
            final boolean testMode) {
        // This is false only when the resource is missing. The other two flags are ignored.
        boolean success = false;

        // The campaign id is per app, read from resources so no code change is needed per
        // integration.
        mCampaignId = Util.getString(context, "_ad_KochavaCampaignId");

        if (mCampaignId == null) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigProblem, TAG,
                    "Campaign Id missing from resources");
        } else {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG,
                    String.format(Locale.getDefault(), "Campaign ID: %s", mCampaignId));
            success = true;
        }

        return success;
    }

    @Override
    protected String constructPostUrl(final Context context, final AtlData data) {
        // Get the device detail information
        final String originationIp = DeviceDetails.getLocalIpAddress();
        // The Android ID is sent as device_id, and device_id_type names its kind for the receiver.
        // It is never null.
        final String deviceId = DeviceDetails.getAndroidId(context);
        // Get the device version: model, "-Android-" and the OS release
        final String deviceVer = Build.MODEL + "-Android-" + Build.VERSION.RELEASE;

        // Here is what we supply in the post data
        //     campaign_id -- A "Campaign ID" provided by Kochava
        //     origination_ip -- The originating IP address of the device
        //     device_id -- The Android ID of the device
        //     device_id_type -- Will always be "android_id" for Android devices
        //     device_ver -- The hardware model and OS release of the device
        //     device_ua -- The mobile browser user-agent string of the device obtained via webview
        //     alt_device_id[mac] -- The Mac address of the device
        //     alt_device_id[imei] -- The International Mobile Equipment Identity of the phone
        //     fb_attribution_id -- The value of the com.facebook.katana.provider.AttributionIdProvider
        //                        attribution content provider data
        return new Uri.Builder()
                .scheme("https")
                .authority("control.kochava.com")
                .path("v1/cpi/startup")
                .appendQueryParameter("campaign_id", mCampaignId)
                .appendQueryParameter("origination_ip", (originationIp != null) ? originationIp : "")
                .appendQueryParameter("device_ua", DeviceDetails.getUserAgent(context))
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("device_id_type", "android_id")
                .appendQueryParameter("device_ver", deviceVer)
                .appendQueryParameter("fb_attribution_id",
                        getAttributionId(context.getContentResolver()))
                .appendQueryParameter("alt_device_id[imei]",
                        DeviceDetails.getTelephonyDeviceId(context, ""))
                .appendQueryParameter("alt_device_id[mac]", DeviceDetails.getMacAddress(context))
                .build().toString();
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
    public boolean isLoggingEnabled() {
        // This is always false for this reporter.
        return false;
    }

    @Override
    public String getInfoString(final boolean includeVersion) {
        // The dated label is returned only when includeVersion is true.
        return includeVersion ? "Kochava (2013-06-24)" : "Kochava";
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
    private static String getAttributionId(final ContentResolver contentResolver) {
        // This remains null when no provider answers or the cursor is empty.
        String attributionId = null;
        final String[] columnsToFetch = {ATTRIBUTION_ID_COLUMN_NAME};
        final Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, columnsToFetch,
                null, null, null);
        // Only the first row counts, and an empty cursor leaves the result null.
        if (c != null && c.moveToFirst()) {
            attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            // A null cell is sent as an empty string, unlike the no-row case, which stays null.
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
