package com.ralnevan.global.android.data;

import org.json.JSONObject;

/** A model object that crosses the script tunnel. */
public interface TunnelTransmittable {

    /** The Factory_delayed(...) expression that rebuilds this object on the script side. */
    String toJsonStringForTunnel();

    /** Fills this object from the JSON that the script side sent. */
    void updateWithJsonObjectFromTunnel(JSONObject jsonObject);
}
