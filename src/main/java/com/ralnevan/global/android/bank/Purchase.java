/*
 * Declares callback types for transaction operations, plus static methods for them that each
 * report failure at once. Every method ignores its other arguments and calls the given callback
 * synchronously. Each call passes an error status, a COMMON_APIMETHOD_NOT_SUPPORTED error and a
 * null result, so no transaction is created or changed here.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

@PrivateAPI
public final class Purchase {

    @PrivateAPI
    public interface ICreateTransactionCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    @PrivateAPI
    public interface ICloseTransactionCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    @PrivateAPI
    public interface IContinueTransactionCallback {
        /**
         * This callback uses CancelableAPIStatus rather than SimpleAPIStatus, and
         * continueTransaction reports through it with CancelableAPIStatus.error.
         */
        void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
    }

    @PrivateAPI
    public interface ICancelTransactionCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    @PrivateAPI
    public interface IGetTransactionCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    @PrivateAPI
    public interface IGetUnfinishedItemTransactionsCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<Transaction> transactions);
    }

    @PrivateAPI
    public interface IGetPendingTransactionsCallback {
        /**
         * Delivers pending transactions as id strings rather than Transaction objects.
         */
        public void onComplete(SimpleAPIStatus status, Error error, List<String> transactionIds);
    }

    @PrivateAPI
    public interface IOpenTransactionCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * The callback is called without a null check, so a null callback makes any of these methods
     * throw NullPointerException.
     */
    public static void createTransaction(Activity activity, ItemData item, int quantity, String comment, ICreateTransactionCallback callback) {
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    public static void closeTransaction(Transaction transaction, String invoiceId, ICloseTransactionCallback callback) {
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    public static void continueTransaction(Activity activity, Transaction transaction, IContinueTransactionCallback callback) {
        callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    public static void cancelTransaction(Transaction transaction, ICancelTransactionCallback callback) {
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    public static void getTransaction(String transactionId, IGetTransactionCallback callback) {
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    public static void getUnfinishedItemTransactions(IGetUnfinishedItemTransactionsCallback callback) {
        // This callback gets a null list, not an empty one, so callers must check for null before
        // iterating.
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    public static void openTransaction(Transaction transaction, IOpenTransactionCallback callback) {
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }
}
