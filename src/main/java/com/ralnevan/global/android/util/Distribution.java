package com.ralnevan.global.android.util;

import android.content.Context;

import com.ralnevan.ww.android.util.RalnevanResources;

/**
 * The name of the store channel this build is distributed through, from the string resource
 * ralnevan_distribution; "" when the build names none.
 */
public class Distribution {

    public static String getDistribution(Context context) {
        int id = RalnevanResources.string(context, "ralnevan_distribution");
        return id == 0 ? "" : context.getString(id);
    }
}
