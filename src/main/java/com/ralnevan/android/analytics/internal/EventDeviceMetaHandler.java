/*
 * Adds device fields to each event JSON object. Values that do not change (the id, install
 * referrer, carrier, model and OS release) are read once in the constructor. The network type is
 * queried from the connectivity service on every process call, since it can change between events.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralnevan.global.android.InstallReceiver;
import com.ralnevan.global.android.util.Platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * EventDeviceMetaHandler
 * add Device specific information to JSON object (or eventlog)
 */
public class EventDeviceMetaHandler implements IJSONObjectHandler
{
    private Context context;
    private String udid;
    private String installReferrer;
    private String carrier;
    private String deviceName;
    private String platformHardware;
    private String osVersion;

    public EventDeviceMetaHandler(Context context)
    {
        this.context = context;

        // The device id is a fixed literal, sent unchanged with every event.
        this.udid = "DEAD-BEEF";

        installReferrer = InstallReceiver.getInstallReferrer(context);
        // A missing referrer becomes the empty string, which process treats as absent, so RID is
        // left out of avalue.
        if (installReferrer == null)
        { // make sure it is not null
            installReferrer = "";
        }

        this.carrier = "UNKNOWN";

        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String carrier = tm.getNetworkOperatorName();
        // A null or empty operator name keeps the UNKNOWN default.
        if (carrier != null && carrier.length() > 0)
        {
            this.carrier = carrier;
        }

        this.deviceName = Build.MODEL;
        this.platformHardware = "";
        this.osVersion = "Android " + Build.VERSION.RELEASE;
    }

    @Override
    public void process(JSONObject e) throws JSONException
    {
        // Nested object holding RID only when a referrer is known, plus the advertising id from
        // Platform.
        JSONObject avalue = new JSONObject();
        if (installReferrer != null && installReferrer.length() > 0)
        {
            avalue.put("RID", installReferrer);
        }

        avalue.put("IFA", Platform.getAdertisingId());

        e.put("avalue", avalue);
        e.put("udid", udid);
        e.put("carr", carrier);
        e.put("pltfmsku", "ANDROID");
        e.put("osrev", osVersion);
        e.put("hwty", deviceName);
        e.put("hwrev", platformHardware);

        // Stays NONE when the manager is missing or no network is connected or connecting; any
        // connected type other than Wi-Fi, such as mobile or ethernet, is reported as WWAN.
        String networkType = "NONE";
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null)
        {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting())
            {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    networkType = "WIFI";
                }
                else
                {
                    networkType = "WWAN";
                }
            }
        }
        e.put("netty", networkType);
    }
}
