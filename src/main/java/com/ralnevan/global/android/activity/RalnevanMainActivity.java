package com.ralnevan.global.android.activity;

import android.os.Bundle;

/** 
 * Main activity: skips the network check and checks that it is the task root.
 */
public class RalnevanMainActivity extends RalnevanActivity
{
    @Override
    protected boolean checkNetwork() {
        return false;
    }

    @Override
    public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        // The task-root check runs before the rest of the hook chain, even without network,
        // because checkNetwork returns false.
        RalnevanActivity.checkTaskRoot(this);
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
    }
}
