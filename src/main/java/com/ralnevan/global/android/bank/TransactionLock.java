package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.MLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

@PrivateAPI
public class TransactionLock {
    private static final String TAG = "TransactionLock";
    /**
     * Created lazily with one permit, so at most one holder at a time. The creation is not
     * synchronized.
     */
    private static Semaphore semaphore;
    private static String transactionId = "";

    /**
     * Tries to locks the TransactionLock
     *
     * @return boolean to see if the Lock was succesful (it failed if the lock
     *         was already locked by someone else)
     */
    public static boolean tryLock() {
        MLog.d(TAG, "Trying to lock TransactionLock");
        boolean ret = true;
        // Each successful lock is released automatically after 10 seconds (10000 ms) by its own
        // Timer thread, whether or not the holder has already unlocked.
        final int unlockAfterMilliseconds = 10000;
        if (semaphore == null) {
            semaphore = new Semaphore(1, false);
        }
        // Fails at once instead of blocking when the permit is taken.
        if (semaphore.availablePermits() < 1 || !semaphore.tryAcquire()) {
            MLog.d(TAG, "Failed to lock TransactionLock");
            ret = false;
        } else {
            MLog.d(TAG, "Locked TransactionLock");
            final Timer timer = new Timer();

            // Timer setup to automatically release the semaphore. This is done
            // to (by default) guarantee the locking is short
            timer.schedule(new TimerTask() {
                public void run() {
                    MLog.d(TAG, "Unlocking TransactionLock");
                    unlock();
                }
            }, unlockAfterMilliseconds);
        }

        return ret;
    }

    /**
     * Unlocks the TransactionLock
     *
     * @return Sees if the operation was succesful
     */
    public static boolean unlock() {
        boolean ret = true;
        // A release when the permit is free is refused, so the permit count never goes above one,
        // even when an explicit unlock and the timer unlock both run.
        if (semaphore == null || semaphore.availablePermits() == 1) {
            MLog.e(TAG, "Tried to unlock TransactionLock without locking first");
            ret = false;
        } else {
            semaphore.release();
        }
        return ret;
    }

    public static void setTransactionId(String id) {
        transactionId = id;
    }

    public static String getTransactionId() {
        return transactionId;
    }
}
