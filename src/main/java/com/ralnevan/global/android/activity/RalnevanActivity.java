package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.AppConfig;

/**
 * Activity replacement which must be used throughout all implementations using static Ralnevan framework to ensure data availability
 * regardless of potentially mediated launch.
 * 
 * Basic rule to apply here: if the activity cannot function without a reference to a Ralnevan object then it can't function without network
 * connectivity.
 */
public class RalnevanActivity extends FragmentActivity
{
    private static final String TAG = "RalnevanActivity";
    private static final String STATE_PREFIX = "__ralnevan_state_";

    private final ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();
    
    protected ActivityNetworkChecker getNetworkChecker() {
        return networkChecker;
    }
    
    // the default is to exit this activity if the network isn't present. don't do this for main activities.
    /** @exclude **/
    protected boolean checkNetwork() {
        return true;
    }

    /**
     * Runs before anything else of onCreate, even before the activity itself is created; hosts
     * set up what the rest of creation uses here.
     */
    protected void onPreCreate() {
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onPreCreate();
        super.onCreate(savedInstanceState);
        getNetworkChecker().onCreate(this, checkNetwork(), savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback()
                {
                    @Override
                    public void onNetworkAvailable(Bundle savedInstanceState)
                    {
                        onCreatePostOptionalNetworkCheck(savedInstanceState);
                    }
                });
    }

    protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        //for activities overriding this method. network availability has been validated when this method is called.
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        SaveRalnevanInstanceState(this, outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ralnevan.getInstance().onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }

    /**
     * Re-initializes Ralnevan from the state SaveRalnevanInstanceState wrote, when the process was
     * restarted under a recreated activity. True when Ralnevan is usable or nothing needs
     * restoring; false when restoring failed.
     */
    public static boolean InitRalnevanFromInstanceState(Activity activity, Bundle savedInstanceState) {
        if (Ralnevan.isInitialized() || savedInstanceState == null
                || !savedInstanceState.containsKey(STATE_PREFIX + "serverMode")) {
            return true;
        }
        try {
            Ralnevan.initialize(activity,
                    ServerMode.valueOf(savedInstanceState.getString(STATE_PREFIX + "serverMode")),
                    savedInstanceState.getString(STATE_PREFIX + "appKey"),
                    savedInstanceState.getString(STATE_PREFIX + "appVersion"),
                    savedInstanceState.getString(STATE_PREFIX + "consumerKey"),
                    savedInstanceState.getString(STATE_PREFIX + "consumerSecret"));
            return true;
        } catch (RuntimeException e) {
            MLog.e(TAG, "Ralnevan could not be restored", e);
            return false;
        }
    }

    public static void SaveRalnevanInstanceState(Activity activity, Bundle outState) {
        if (!Ralnevan.isInitialized()) {
            return;
        }
        AppConfig appConfig = RalnevanImpl.__private.getAppConfig();
        outState.putString(STATE_PREFIX + "serverMode", Ralnevan.getInstance().getServerMode().name());
        outState.putString(STATE_PREFIX + "appKey", appConfig.getAppKey());
        outState.putString(STATE_PREFIX + "appVersion", appConfig.getAppVersion());
        outState.putString(STATE_PREFIX + "consumerKey", appConfig.getSocialConsumerKey());
        outState.putString(STATE_PREFIX + "consumerSecret", appConfig.getSocialConsumerSecret());
    }

    /**
     * A launcher intent that reaches an activity which is not the root of its task (the app is
     * already running) finishes it, so the running task comes back instead of a second copy.
     */
    public static void checkTaskRoot(Activity activity) {
        Intent intent = activity.getIntent();
        if (!activity.isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction())) {
            activity.finish();
        }
    }
}
