package com.selvolix.gamejs;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

public class NgOrientation {

    /** The interface orientation as an ActivityInfo screen orientation (landscape 0, portrait 1). */
    public static int getInterfaceOrientation() {
        if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
