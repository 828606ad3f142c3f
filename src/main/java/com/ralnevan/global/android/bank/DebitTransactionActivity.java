/*
 * Hosts one debit shard. With no "transactionId" extra it builds a DebitCreateTransactionShard
 * from the "item" and "comment" extras; otherwise it builds a DebitContinueTransactionShard for
 * that id. The shard starts at once when logged in and is registered for the login event when not,
 * and its completion callback finishes this activity.
 */
package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ui.ShardHostActivity;

public class DebitTransactionActivity extends ShardHostActivity {

    public static enum Result {
        ERROR, CANCEL, OK
    }

    @Override
    protected void onPreCreate() {
        super.onPreCreate();

        String transactionId = getIntent().getStringExtra("transactionId");
        DebitTransactionShard.IDebitTransactionShardCallback callback = new DebitTransactionShard.IDebitTransactionShardCallback() {

            public void onComplete(DebitTransactionShard shard) {
                // runOnUiThread makes finish() run on the UI thread, whichever thread reports
                // completion.
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        };

        // A missing transactionId means a new purchase; a present one resumes that existing
        // transaction.
        if ((transactionId == null)) {
            BillingItem item = (BillingItem) getIntent().getSerializableExtra(
                    "item");

            String comment = getIntent().getStringExtra("comment");
            
            setShard(new DebitCreateTransactionShard(this, item, comment,
                    DebitImpl.getAnalytics(), callback));

            // The shard can not be started if we're not logged in
            if (Ralnevan.__private.isLoggedIn()) {
                ((DebitCreateTransactionShard) getShard()).start();
            } else {
                // Starting is deferred; the shard's onRalnevanLogin runs start() once login
                // arrives.
                RalnevanImpl.__private.registerForLoginEvent(getShard());
            } 
        } else {
            
            setShard(new DebitContinueTransactionShard(this, transactionId, DebitImpl.getAnalytics(),
                    callback));

            if (Ralnevan.__private.isLoggedIn()) {

                ((DebitContinueTransactionShard) getShard()).start();
            } else {
                RalnevanImpl.__private.registerForLoginEvent(getShard());
            }
        }
    }

    @Override
    protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
    }

}
