package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

/**
 * A static entry point for debit transactions. Every operation delegates to impl, which must be
 * installed through setDebitImpl.
 */
@PublicAPI
public final class Debit {
    private static final String TAG = "Debit";
    private static IDebitImpl impl;
    static {
        loadImpl();
    }

    static void loadImpl() {
        // Class.forName initializes the named class, which runs its static initializer. If the
        // class is absent, only an error is logged and impl stays null.
        try {
            Class.forName("com.ralnevan.global.android.bank.DebitImpl");
        } catch (ClassNotFoundException e) {
            MLog.e(TAG, "Not implemented", e);
        }
    }

    /**
     * Replaces the delegate used by every following call. Calls made before this is set find impl
     * null.
     */
    static void setDebitImpl(IDebitImpl debitImpl) {
        impl = debitImpl;
    }

    @PublicAPI
    public interface ICreateTransactionCallback {
        /**
         * Called upon completion of transaction creation.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            Null on failure.
         */
        void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * Create a transaction given a billing item
     * 
     * @param billingItem
     *            The billing item to use
     * @param comment
     *            Comment passed on with the transaction.
     * @param callback
     *            The completion callback containing either success or error.
     */
    public static void createTransaction(final Activity activity, final BillingItem billingItem, final String comment, final ICreateTransactionCallback callback) {
        // Adapts the item-level callback to the billing-item callback. Status, error and
        // transaction are forwarded unchanged.
        createTransactionForItem(activity, billingItem.getItem(), billingItem.getQuantity(), comment, new ICreateTransactionForItemCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                callback.onComplete(status, error, transaction);
            }
        });
    }

    @PublicAPI
    public interface ICreateTransactionForItemCallback {
        /**
         * Called upon completion of transaction creation.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            Null on failure.
         */
        void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * Create a transaction given item and quantity
     * 
     * @param item
     *            The item to use
     * @param quantity
     *            The quantity of the item
     * @param comment
     *            Comment passed on with the transaction.
     * @param callback
     *            The completion callback containing either success or error.
     */
    public static void createTransactionForItem(Activity activity, ItemData item, int quantity, final String comment, ICreateTransactionForItemCallback callback) {
        impl.createTransactionForItem(activity, item, quantity, comment, callback);
    }

    @PublicAPI
    public interface IContinueTransactionCallback {
        /**
         * Called at completion of the transaction flow.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            Null on failure.
         */
        void onComplete(CancelableAPIStatus status, Error error,
                        Transaction transaction);
    }

    /**
     * Continue a transaction, i.e. continue with its session.
     * 
     * @param activity
     *            Activity that is presenting this item.
     * @param transaction
     *            The transaction to continue.
     * @param callback
     *            The completion callback containing either success or error.
     */
    public static void continueTransaction(Activity activity,
                                           Transaction transaction,
                                           IContinueTransactionCallback callback) {
        impl.continueTransaction(activity, transaction, callback);
    }

    @PublicAPI
    public interface IGetTransactionCallback {
        /**
         * Called upon completion of transaction fetch.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            The transaction object.
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * Continue a transaction, i.e. continue with its session.
     * 
     * @param activity
     *            Activity that is presenting this item.
     * @param transactionId
     *            ID of the transaction to fetch and continue.
     * @param onComplete
     *            The completion callback containing either success or error.
     */
    public static void continueTransaction(final Activity activity,
                                           final String transactionId,
                                           final IContinueTransactionCallback onComplete) {
        // Resolves the id to a Transaction first. The continue step runs only when the fetch
        // succeeds.
        getTransaction(transactionId, new IGetTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    continueTransaction(activity, transaction, onComplete);
                } else {
                    // The fetch reports a SimpleAPIStatus, but this callback takes
                    // CancelableAPIStatus. Any failed fetch is therefore reported as error, with a
                    // null transaction.
                    onComplete.onComplete(CancelableAPIStatus.error, error, null);
                }
            }
        });
    }

    @PublicAPI
    public interface ICancelTransactionCallback {
        /**
         * Called upon completion of transaction cancellation.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            The transaction object.
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    public static void cancelTransaction(final Transaction transaction, final ICancelTransactionCallback onComplete) {
        impl.cancelTransaction(transaction, onComplete);
    }

    public static void cancelTransaction(final String transactionId, final ICancelTransactionCallback onComplete) {
        // Cancel by id means fetch, then cancel. A failed fetch passes its own status and error
        // through, with a null transaction.
        getTransaction(transactionId, new IGetTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    cancelTransaction(transaction, onComplete);
                } else {
                    onComplete.onComplete(status, error, null);
                }
            }
        });
    }

    /**
     * Cancel by id for the native debit flow; the result comes as success or error.
     */
    public static void cancelTransaction(final String transactionId, final OnProcessTransactionComplete onComplete) {
        cancelTransaction(transactionId, new ICancelTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    onComplete.onSuccess(transaction);
                } else {
                    onComplete.onError(error);
                }
            }
        });
    }

    public interface OnProcessTransactionComplete {
        void onSuccess(Transaction transaction);

        void onError(Error error);
    }

    public interface OnCreateComplete {
        void onSuccess(String transactionId);

        void onError(Error error);
    }

    public interface OnGetTransactionIdsComplete {
        void onSuccess(List<String> transactionIds);

        void onError(Error error);
    }

    public static void getTransaction(String transactionId, IGetTransactionCallback callback) {
        impl.getTransaction(transactionId, callback);
    }

    @PublicAPI
    public interface IOpenTransactionCallback {
        /**
         * Called upon completion of marking transaction as open.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            The transaction object.
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    public static void openTransaction(final Transaction transaction, final IOpenTransactionCallback onComplete) {
        impl.openTransaction(transaction, onComplete);
    }

    public static void openTransaction(final String transactionId, final IOpenTransactionCallback onComplete) {
        // Open by id follows the same fetch-then-act pattern. Fetch failures are forwarded with a
        // null transaction.
        getTransaction(transactionId, new IGetTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    openTransaction(transaction, onComplete);
                } else {
                    onComplete.onComplete(status, error, null);
                }
            }
        });
    }

    @PublicAPI
    public interface ICloseTransactionCallback {
        /**
         * Called upon completion of closing transaction.
         * 
         * @param status
         *            Status of the request.
         * @param error
         *            This is non-null if there is error.
         * @param transaction
         *            The transaction object.
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    public static void closeTransaction(final Transaction transaction, final ICloseTransactionCallback onComplete) {
        impl.closeTransaction(transaction, onComplete);
    }

    public static void closeTransaction(final String transactionId, final ICloseTransactionCallback onComplete) {
        // Close by id fetches first. The close request is sent only when the fetch succeeds.
        getTransaction(transactionId, new IGetTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    closeTransaction(transaction, onComplete);
                } else {
                    onComplete.onComplete(status, error, null);
                }
            }
        });
    }

}
