package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.net.Uri;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.DeviceDetails;

import java.util.Locale;

/**
 * MdotM Universal Android SDK reporter.
 *
 */
public final class MdotmUSDKReporter extends RetriableAsyncLaunchReporter {
    private static final String CUSTOM_DATA_ID = "MdotMUSDKReporter";
    private static final String TAG = "MdotMUSDKReporter";

    /**
     * This is set from the package name, so configure never fails for this reporter.
     */
    private String mAppId = null;

    @Override
    public boolean configure(final Context context, final boolean verboseLogging,
            final boolean testMode) {
        // We can use the package name for the app id
        mAppId = context.getPackageName();

        // The package name is logged as the app id.
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG,
                String.format(Locale.getDefault(), "App ID: %s", mAppId));

        // Success
        return true;
    }

    @Override
    protected String constructPostUrl(final Context context, final AtlData data) {
        // Get the install referrer, substituting markers for missing or empty values
        String referrer = data.getDecodedInstallReferrer();
        // A null referrer and an empty referrer map to distinct marker strings, so the receiver
        // can tell them apart. Any other value passes unchanged.
        if (referrer == null) {
            referrer = "null_referrer_found";
        } else if ("".equals(referrer)) {
            referrer = "exception_found_retrieving_referrer";
        }

        // The following post data is sent:
        //     referrer -- The decoded install referrer
        //     package  -- The application package name
        //     deviceid -- The International Mobile Equipment Identity (IMEI, aka 15-digit phone ID)
        //                 or the Android ID of the device
        //     androidid -- The Android ID of the device

        return new Uri.Builder()
                .scheme("https")
                .authority("ads.mdotm.com")
                .path("ads/receiver.php")
                .appendQueryParameter("referrer", referrer)
                .appendQueryParameter("package", mAppId)
                .appendQueryParameter("deviceid",
                        DeviceDetails.getTelephonyDeviceIdElseAndroidId(context))
                .appendQueryParameter("androidid", DeviceDetails.getAndroidId(context))
                .build().toString();
    }

    @Override
    protected String customDataId() {
        // The same string serves as the custom data id and the tag.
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
        return includeVersion ? "MdotM Universal SDK (2013-06-23)" : "MdotM Universal SDK";
    }
}
