/*
 * Hosts a USFriendPickerIntermediateActivityShard as a standalone screen for callers that have no
 * lifecycle emitter. It rebuilds the shard from the lowercase extras that
 * USFriendPickerActivity.startActivity sets.
 */
package com.ralnevan.ww.android.social.ui;

import android.os.Bundle;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

/**
 * The intermediate Activity used for starting a USFriendPickerIntermediateActivityShard in an Activity
 * independent manner.
 *
 */
public class USFriendPickerIntermediateActivity extends ShardHostActivity {
    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        String userId = getIntent().getStringExtra("userid");
        // Defaults to 0 when the extra is missing, unlike the default of 10 in the picker.
        int maxFriendsToSelect = getIntent().getIntExtra("maxfriends", 0);
        String responseId = getIntent().getStringExtra("responseid");
        setShard(new USFriendPickerIntermediateActivityShard(this, userId, maxFriendsToSelect, responseId,
                new USFriendPickerIntermediateActivityShard.USFriendPickerIntermediateActivityShardCallback() {
                    @Override
                    public void onFinish() {
                        // Closes this host once the shard reports it is done.
                        finish();
                    }
                }));
    }

    @Override
    protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
}
