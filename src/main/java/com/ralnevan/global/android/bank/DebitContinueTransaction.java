/*
 * Resumes an existing debit transaction identified by its ID: continueTransaction first fetches
 * the balance, then fetches the transaction, and hands both to the caller. authorizeTransaction
 * then authorizes that same ID through the inherited helper. It reports the outcome to analytics
 * and cancels the transaction if authorization fails. The inherited sku field is filled in only by
 * a successful continueTransaction, so analytics reports sent before that point carry whatever sku
 * already held.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

public class DebitContinueTransaction extends DebitTransaction {
	private final static String TAG = "DebitContinueTransaction";
	private String transactionId;
	private BillingItem billingItem;

	public DebitContinueTransaction(String transactionId, IBankAnalyticsManager analytics) {
		this.transactionId = transactionId;
		this.analytics = analytics;
	}
	
	public interface IContinueTransactionCallback {
		public void onSuccess(Transaction transaction, int balance);
		public void onError(Error e);
	}
	
	protected void continueTransaction(final IContinueTransactionCallback callback) {
		// The lock is tied to this ID before any network call, so it covers both the balance and
		// transaction lookups.
		TransactionLock.setTransactionId(transactionId);
		MLog.d(TAG, "continueTransaction - get balance");
		Balance.get(new Balance.OnGetBalanceComplete() {
			@Override
			public void onSuccess(final int balance, String currency,
					String currencyIconURL) {
				MLog.d(TAG, "continueTransaction - balance success");
				// The transaction is requested only after the balance arrives, so the two requests
				// run one after the other rather than in parallel.
				Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
					public void onComplete(SimpleAPIStatus status,
							Error error, Transaction transaction) {
						if (status == SimpleAPIStatus.error) {
							MLog.e(TAG, "continueTransaction - transaction error", error);
							// We couldn't find the transaction.  Something's wrong.  Cancel out.
							callback.onError(error);
						} else {
							// With an empty item list, billingItem and sku keep their earlier
							// values, yet onSuccess is still called below.
							if(transaction.getItems().size() > 0) {
								billingItem = transaction.getItems().get(0);
								sku = billingItem.getItem().getId();
							}
							callback.onSuccess(transaction, balance);
						}
					}
				});
			}

			@Override
			public void onError(Error e) {
				MLog.d(TAG, "continueTransaction - balance error");
				// We couldn't get the balance.  Something's wrong.  Cancel out.
				analytics.reportContinueTransactionFail(transactionId,
						sku,
						"Failed to get balance" + e.getMessage());
				
				callback.onError(e);
			}
		});
	}
	
	public interface IAuthorizeTransactionCallback {
		public void onSuccess(Transaction transaction);
		public void onError(Error error);
	}
	
	protected void authorizeTransaction(final IAuthorizeTransactionCallback onComplete) {
		authorizeTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			
			public void onError(Error error) {
				MLog.d(TAG, "continueTransaction - authorize error");
				// We couldn't authorize, something went wrong.
				analytics.reportContinueTransactionFail(transactionId,
						sku,
						"Failed to authorize when user confirmed. " + error.getMessage());
				
				// The transaction is cancelled before the caller hears of the error, so a caller
				// reacting to onError finds the cancel already requested.
				DebitTransaction.cancelTransaction(transactionId);
				onComplete.onError(error);
			}
			
			public void onSuccess(Transaction transaction) {
				MLog.d(TAG, "continueTransaction - authorize success");
				analytics.reportContinueTransactionOk(transactionId,
						sku);
				onComplete.onSuccess(transaction);
			}
		});
	}
}
