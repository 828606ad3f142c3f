/*
 * Service that shows a toast saying a purchase is being processed each time it is started. The
 * toast comes from a task that is created once and kept in a static field. The service returns
 * START_STICKY and gives no binder.
 */
package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.IRalnevanTask;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.MLog;

/**
 * Service that shows a purchase-processing toast when started.
 */
@PrivateAPI
public class RalnevanBankMessagingService extends Service {
    private static final String TAG = RalnevanBankMessagingService.class
            .getName();

    private static IRalnevanTask mTask = null;
    private final IBinder mBinder = null;

    @Override

    public int onStartCommand(final Intent intent, final int flag, final int id) {
        MLog.i(TAG, "RalnevanBankMessagingService onStartCommand");
        // The task is built on the first start and reused by later starts, since the static field
        // is shared by all instances of the service.
        if (mTask == null) {
            mTask = new IRalnevanTask() {
                @Override
                public void runTask() {
                    // The context comes from RalnevanImpl rather than from the service.
                    Context context = RalnevanImpl.__private.getContext();
                    RalnevanMessageManager.showToast(RalnevanImpl.
                                    __private.getContext(),
                            context.
                                    getString(RalnevanResource.
                                            getResourceString("ralnevan_bank_purchase_processing")));
                }

                public void stopTask() {
                }
            };
        }

        mTask.runTask();
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        MLog.d(TAG, "RetryTransactionService onBind");
        // mBinder is always null, so clients cannot bind to this service.
        return mBinder;
    }


}
