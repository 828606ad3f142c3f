package com.ralnevan.global.android.activity;

import android.app.TabActivity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;

/**
 * TabActivity replacement which must be used throughout all implementations using static Ralnevan framework to ensure data availability
 * regardless of potentially mediated launch.
 * 
 * Basic rule to apply here: if the activity cannot function without a reference to a Ralnevan object then it can't function without network
 * connectivity.
 */
public class RalnevanTabActivity extends TabActivity
{
    /**
     * Each activity instance has its own checker. Subclasses may return a different one from
     * getNetworkChecker.
     */
    private final ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();
    
    protected ActivityNetworkChecker getNetworkChecker() {
        return networkChecker;
    }
    
    // the default is to exit this activity if the network isn't present. don't do this for main activities.
    /** @exclude */
    protected boolean checkNetwork() {
        // Main tab activities override this to return false so they start without network.
        return true;
    }

    /**
     * Final so that subclass setup happens in onCreatePostOptionalNetworkCheck. That method is
     * skipped when restoring Ralnevan fails or the network check fails.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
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

    /**
     * For activities overriding this method.
     * 
     * Network availability has been validated when this method is called.
     */
    protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This is the state that InitRalnevanFromInstanceState reads when the activity is recreated.
        RalnevanActivity.SaveRalnevanInstanceState(this, outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause and resume is forwarded to the Ralnevan singleton, after super.
        Ralnevan.getInstance().onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }
}
