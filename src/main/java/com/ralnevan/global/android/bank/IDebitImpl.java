/*
 * The debit operations that are installed through Debit.setDebitImpl. Create and continue need an
 * Activity because they open the confirm screen. Get, cancel, close and open act on a server
 * transaction by id, and every method reports through its callback.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

public interface IDebitImpl {

    void createTransactionForItem(
        Activity activity,
        ItemData itemData,
        int quantity,
        String comment,
        Debit.ICreateTransactionForItemCallback callback);

    void continueTransaction(final Activity activity, Transaction transaction, final Debit.IContinueTransactionCallback callback);

    void getTransaction(final String transactionId, final Debit.IGetTransactionCallback callback);

    void cancelTransaction(Transaction transaction, final Debit.ICancelTransactionCallback callback);

    void closeTransaction(Transaction transaction, final Debit.ICloseTransactionCallback callback);

    void openTransaction(Transaction transaction, final Debit.IOpenTransactionCallback callback);
}
