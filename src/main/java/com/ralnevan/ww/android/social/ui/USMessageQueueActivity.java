/*
 * Hosts a USMessageQueueShard on a window without a title bar. When the shard reports that the
 * queue is done, the activity finishes and sends a local broadcast with action
 * FINISH_INTENT_FILTER so that other components can react.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

public class USMessageQueueActivity extends ShardHostActivity {
    public static final String FINISH_INTENT_FILTER = "FINISH_INTENT_FILTER";
    @Override
    protected void onPreCreate() {
        setShard(new USMessageQueueShard(this,
            new USMessageQueueShard.IUSMessageQueueCallback() {
                @Override
                public void onFinish() {
                    finish();
                    LocalBroadcastManager.getInstance(USMessageQueueActivity.this).
                        sendBroadcast(new Intent(FINISH_INTENT_FILTER));
                }
        }));
    }

    @Override
    protected void onCreatePostOptionalNetworkCheck(final Bundle savedInstanceState) {
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
        // The no-title feature is requested during creation, because a window feature must be
        // requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
