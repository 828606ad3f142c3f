package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * AppMetaDataHandler - add Ralnevan specific App meta data to eventlog
 * this requires the Ralnevan App and Region ID to be set
 *
 */
public class EventAppMetaDataHandler implements IJSONObjectHandler
{
    private String regionId;
    private String appId;
    private String appVersion;
    private String ndkVersion;

    public EventAppMetaDataHandler(String regionId, String appId, String appVersion, String ndkVersion)
    {
        this.regionId = regionId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.ndkVersion = ndkVersion;
    }

    @Override
    public void process(JSONObject e) throws JSONException
    {
        // Fixed API version 5; the NDK version is sent with an "NDK-" prefix, e.g. "NDK-2.5.3".
        e.put("apiver", 5);

        e.put("pver", "NDK-" + ndkVersion);
        e.put("asku", appId);
        e.put("arel", appVersion);
        e.put("srvc", regionId);
    }
}
