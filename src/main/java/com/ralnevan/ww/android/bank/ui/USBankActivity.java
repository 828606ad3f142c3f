/*
 * Hosts the bank UI shard and lets a caller start it and receive its outcome. startActivity
 * registers a one-shot local broadcast receiver for "USBankActivity.Result". It then either runs a
 * USBankActivityShard inside the caller's activity, when that activity has a lifecycle emitter, or
 * launches USBankActivity, which creates its own shard in onPreCreate. When a result arrives, the
 * receiver unregisters itself and dispatches to the response handler on the UI thread. It then
 * answers with a "USBankActivity.ShardResultReceived" broadcast carrying the same responseId.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

public class USBankActivity extends ShardHostActivity {
    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        // This shard's callback finishes the activity. The shard that startActivity embeds in a
        // host activity gets null here instead.
        setShard(new USBankActivityShard(this, this.getIntent(), new USBankActivityShard.IUSBankActivityCallback(){
            @Override
            public void onFinish() {
                USBankActivity.this.finish();
            }
        }));
    }
    
    @Override
    protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    /**
     * sendBroadcastSync dispatches to registered receivers before returning, so the
     * acknowledgement is handled inside this call.
     */
    private static void broadcastBankShardResultReceived(String shardResultReceivedResponseId) {
        Intent intent = new Intent("USBankActivity.ShardResultReceived");
        intent.putExtra("responseId", shardResultReceivedResponseId);

        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).sendBroadcastSync(intent);
    }    
    
    public static void startActivity(final Activity activity, IBankAnalyticsManager analytics, final IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("USBankActivity.Result");

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final USFriendPickerActivity.ResultType resultType = (USFriendPickerActivity.ResultType) intent.getExtras().get("resultType");

                // Unregistering on the first result makes the receiver one-shot, so a later result
                // broadcast no longer reaches this handler.
                LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(this);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only DISMISS and ERROR reach the response handler. Any other result type
                        // is ignored, but the acknowledgement below is still sent.
                        switch (resultType) {
                            case DISMISS:
                                responseHandler.onDismiss();
                                break;
                            case ERROR:
                                Error error = (Error) intent.getExtras().get("error");
                                responseHandler.onError(error);
                                break;
                            default:
                                break;
                        }

                        broadcastBankShardResultReceived(intent.getStringExtra("responseId"));
                    }
                });
            }
        };
        
        // A null analytics argument is replaced by a manager from the default factory, so the
        // intent always carries one.
        IBankAnalyticsManager newAnalytics = analytics != null ? analytics :
                BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, false);
        
        // Registering before the shard or activity starts means a result sent during startup
        // already has a listener.
        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(receiver, filter);

        Intent bank_intent;
        bank_intent = new Intent(activity, USBankActivity.class)
                .putExtra("analytics", newAnalytics);
        
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity); 
        // With an emitter, the shard runs inside the caller's activity: jumpstart starts it and
        // addListener registers it with that activity's emitter. Without one, a separate
        // USBankActivity is launched.
        if (emitter != null) {
            USBankActivityShard shard = new USBankActivityShard(activity, bank_intent, null);
            shard.jumpstart();
            emitter.addListener(shard);
        } else {
            activity.startActivity(bank_intent);
        }
    }
}
