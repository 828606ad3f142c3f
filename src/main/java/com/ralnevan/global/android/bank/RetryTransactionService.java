/*
 * Android service that retries stored failed purchase transactions. On each start it takes a task
 * from the "task" intent extra or, if none is held, builds a default task; it runs the task unless
 * one is already marked as started. The default task runs only when the user is logged in and a
 * network is available. It processes orphaned receipts and stops the service when completion is
 * reported. The task is static, so it is shared across service instances and survives restarts.
 */
package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.global.android.IRalnevanTask;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

public class RetryTransactionService extends Service {

    // Debug tag, for logging
    static final private String TAG = RetryTransactionService.class.getName();

    /**
     * onBind returns this null binder, so clients cannot bind to the service.
     */
    private final IBinder mBinder = null;
    private static IRalnevanTask task = null;
    private IRalnevanTask ownTask = null;
    int timeInMins = 0;
    boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        MLog.i(TAG, "Retry Transaction Service onStartCommand");
        if (intent != null && intent.getExtras() != null) {
            // A task supplied in the extras replaces any stored one; without one, the previously
            // stored static task is reused.
            task = (IRalnevanTask) intent.getExtras().get("task");
        }
        if (task == null) {
            task = ownTask = new IRalnevanTask() {
                public void runTask() {
                    MLog.d(TAG, "Run RetryTransactionService Task");
                    if (Ralnevan.__private.isLoggedIn() && RalnevanImpl.__private.hasNetwork()) {
                        // started is set only once the preconditions pass, so a later start
                        // command can try again when the user was logged out or offline.
                        started = true;
                        CreditPurchaseCoordinator creditImpl = new CreditPurchaseCoordinator(RalnevanImpl.__private.getContext(), BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, true), null);
                        creditImpl.processOrphanedReceipts(new PurchaseProcessor.IOnProgressOrphanedReceiptsComplete() {
                            @Override
                            public void onComplete() {
                                stopTask();
                            }
                        });
                        
                    }
                }

                @Override
                public void stopTask() {
                    started = false;
                    // stopSelf with this startId only stops the service if no later start request
                    // has arrived.
                    stopSelf(startId);
                }
            };
        }
        if (!started) {
            task.runTask();
        }
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which falls through to the default task.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static task only if this instance created it, so a task passed in through an
        // intent stays available for the next start.
        if (task == ownTask) {
            task = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        MLog.d(TAG, "RetryTransactionService onBind");
        return mBinder;
    }

}
