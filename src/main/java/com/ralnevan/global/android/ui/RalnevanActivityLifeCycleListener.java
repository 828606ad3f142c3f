package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * A listener class that can be used to react on activity lifecycle events only
 * inside ralnevan.
 *
 */
public abstract class RalnevanActivityLifeCycleListener extends ActivityLifeCycleListener {

    /**
     * This method is final, so subclasses cannot hook onCreate. They implement the two abstract
     * methods instead.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, Activity context) {
        super.onCreate(savedInstanceState, context);
    }

    public abstract void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState, Activity context);

    public abstract void broadcastAndExitNetworkUnavailable(Activity activity);
}
