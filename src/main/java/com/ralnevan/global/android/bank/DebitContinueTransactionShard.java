package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

/**
 * Drives the UI for resuming a transaction through START, CREATING, CONFIRM, AUTHORIZING and
 * NO_MOBACOIN; start() re-shows whatever the current state needs, so it can be called again after
 * a pause or a login.
 */
public class DebitContinueTransactionShard extends DebitTransactionShard {
	private final static String TAG = "DebitContinueTransactionShard";
	
	private enum State {
		START,
		CREATING,
		CONFIRM,
		AUTHORIZING,
		NO_MOBACOIN
	}
	
	private IDebitTransactionShardCallback callback;
	private DebitContinueTransaction debit;
	private Activity activity;
	private String transactionId;
	private String sku;
	private int balance;
	private BillingItem billingItem;
	private Transaction transaction;

	protected IBankAnalyticsManager analytics;
	private State currentState = State.START;

    /**
     * Sets currentState, which decides what start() resumes.
     * Synchronized so that the lifecycle thread and the main thread don't change it at the same time.
     * @param state the new state
     */
	private synchronized void setState(State state) {
		MLog.d(TAG, "continueTransaction state set to: " + state);
		currentState = state;
	}
	
	public synchronized void start () {
		
		// Each state only re-shows its own dialog; only START issues network calls, so calling
		// start() again mid-flow does not repeat the request.
		switch (currentState){
			case START:
				// Kick off the new transaction thread
				continueTransaction();
				break;
			case CREATING:
				// A transaction is in progress, show the progress dialog again
				showProgressDialog();
				break;
			case CONFIRM:
				// A confirmation is in progress, show the confirmation dialog again
				showConfirmDialog();
				break;
			case AUTHORIZING:
				// We're in the midst of processing the authorization... haven't gotten the response yet
				showProgressDialog();
				break;
			case NO_MOBACOIN:
				showNoMobaCoinDialog();
				break;
		}
	}
	
	public DebitContinueTransactionShard(Activity activity, String transactionId,
			IBankAnalyticsManager analytics, IDebitTransactionShardCallback callback) {
		// The shard keeps its own transactionId and analytics alongside those held by debit; both
		// are set from the same constructor arguments.
		this.debit = new DebitContinueTransaction(transactionId, analytics);
		this.activity = activity;
		this.transactionId = transactionId;
		this.analytics = analytics;
		this.callback = callback;
		// Register now to handle cases where we aren't logged in.
		RalnevanImpl.__private.registerForLoginEvent(this);
	}
	
	/**
	 * Called once the transaction and balance are known, and again from start()
	 * while in the CONFIRM state.
	 */
	protected void showConfirmDialog() {
		MLog.d(TAG, "continueTransaction - showing confirm dialog");
		// Assumes the transaction has at least one item; an empty item list throws here even
		// though continueTransaction() tolerates it.
		BillingItem billingItem = this.transaction.getItems().get(0);
		ItemData item = billingItem.getItem();
		final String itemId = item.getId();
		// Prices may come back negative for debits, so the absolute value is compared, e.g. a
		// price of -120 against a balance of 100 counts as insufficient.
		final int price = Math.abs(item.getPrice());
		if (price > this.balance) {
			MLog.d(TAG, "continueTransaction - no funds");
			// The user doesn't have sufficient funds to purchase the item
			// cancel the transaction, and pop up no MobaCoin.
			
			// Let metrics know that we didn't get through
			this.analytics.reportContinueTransactionFail(this.transactionId,
						this.sku,
						"Insufficient funds");
			MLog.v(TAG, "continueTransaction - cancel");
			// The transaction is cancelled before the no-coin dialog is shown, so dismissing that
			// dialog starts over from START with a fresh lookup.
			DebitTransaction.cancelTransaction(transactionId);
			
			setState(State.NO_MOBACOIN);
			showNoMobaCoinDialog();
		} else {
			DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					MLog.d(TAG, "continueTransaction - authorize");
					// user selected ok
					DebitContinueTransactionShard.this.analytics.reportMobaIapIntentOk("Ralnevan", itemId,
							"Mobacoin", "" + price);
					authorizeTransaction();
				}
			};

			DialogInterface.OnClickListener negativeButtonClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MLog.d(TAG, "continueTransaction - cancel");
					// user selected cancel
					DebitContinueTransactionShard.this.analytics.reportMobaIapIntentCncl("Ralnevan", itemId,
							"Mobacoin", "" + price);
					// Login events stop before the cancel request, so a login arriving during the
					// cancel cannot call start() and re-show the dialog.
					RalnevanImpl.__private.unregisterForLoginEvent(DebitContinueTransactionShard.this);
					Debit.cancelTransaction(DebitContinueTransactionShard.this.transactionId,
							new Debit.ICancelTransactionCallback() {
								@Override
								public void onComplete(SimpleAPIStatus status, Error e,
										Transaction transaction) {
									if (status == SimpleAPIStatus.error) {
										MLog.d(TAG, "continueTransaction - cancel error", e);
										// We couldn't cancel the transaction.
										analytics.reportContinueTransactionFail(transactionId,
												sku,
												"Failed to cancel when user selected cancel" + e.getMessage());
										sendErrorToGame(e);
									} else {
										MLog.d(TAG, "continueTransaction - cancel success");
										analytics.reportContinueTransactionCancel(transactionId,
														sku);
										sendCancelToGame();
									}
								}
							});
				}
			};
			// No dialog is shown while the activity is finishing; the state stays CONFIRM, so
			// start() shows it again when the user returns.
			if (activity.isFinishing()) {
				MLog.e(TAG, "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
			} else {
				// Show the confirm dialog or text dialog
				DebitDialog.showConfirmDialog(this.activity, billingItem, item,
					this.balance, positiveButtonClickListener,
					negativeButtonClickListener);
			}
		}
	}

	protected void sendErrorToGame(Error e) {
		respondError(activity, e);
		// Each send* method answers the game first and then calls cleanUp(), which releases the
		// lock and notifies the owner callback exactly once per path.
		cleanUp();
	}

	protected void sendCancelToGame() {
		respondCancel(activity);
		cleanUp();
	}

	protected void sendSuccessToGame(Transaction transaction) {
		MLog.e(TAG, "sendSuccessToGame called");
		respondOk(activity, transaction);
		cleanUp();
	}

	protected boolean showProgressDialog() {
		DebitDialog.showProgressDialog(this.activity);
		return true;
	}
	
	protected void showNoMobaCoinDialog() {
		// Any earlier no-coin dialog is dismissed first, so re-entering this state from start()
		// does not stack dialogs.
		DebitDialog.dismissNoMobaCoinDialog(activity);
		RalnevanImpl.__private.unregisterForLoginEvent(this);
		IShowNoMobaCoinDialogCallback callback = new IShowNoMobaCoinDialogCallback () {
			@Override
			public void onDismiss() {
				// Dismissing resets to START so that start() fetches the balance again, letting a
				// user who bought coins resume the purchase.
				setState(State.START);
				// Start checking balance, once we have it good, go to confirmation
				// dialog...
				start();
			}
		};
		// Show the No MobaCoin Dialog
		if (!showNoMobaCoinDialog(this.activity, this.balance, this.billingItem, this.analytics, callback)) {
			MLog.d(TAG, "continueTransaction - shard finishing");
		}			
	}
	
	private void authorizeTransaction() {
		setState(State.AUTHORIZING);
		// showProgressDialog() always returns true, so authorization always proceeds.
		if (this.showProgressDialog()) {
			this.debit.authorizeTransaction(new DebitContinueTransaction.IAuthorizeTransactionCallback() {
				
				public void onSuccess(Transaction transaction) {
					sendSuccessToGame(transaction);
				}
				
				public void onError(Error e) {
					sendErrorToGame(e);
				}
			});
		}
	}
	
	public void continueTransaction() {
		// The state is set before posting to the UI thread, so a start() call in between shows the
		// progress dialog instead of starting a second lookup.
		setState(State.CREATING);
		// Start on the UI thread
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				MLog.d(TAG, "continueTransaction - start");
				showProgressDialog();
				DebitContinueTransactionShard.this.debit.continueTransaction(new DebitContinueTransaction.IContinueTransactionCallback() {

					@Override
					public void onSuccess(Transaction transaction, int balance) {
						// CONFIRM is set before the fields are filled; a start() in between would
						// reach showConfirmDialog() with the old transaction.
						setState(State.CONFIRM);
						DebitContinueTransactionShard.this.balance = balance;
						DebitContinueTransactionShard.this.transaction = transaction;
						if(transaction.getItems().size() > 0) {
							billingItem = transaction.getItems().get(0);
							sku = billingItem.getItem().getId();
						}
						showConfirmDialog();
					}

					@Override
					public void onError(Error e) {
						DebitContinueTransactionShard.this.sendErrorToGame(e);
					}
				});
			}
		});
	}
	
	@Override
	public void onRalnevanLogin() {
		super.onRalnevanLogin();
		MLog.d(TAG, "onRalnevanLogin has been called");
		// Resume the flow from the current state
		start();
	}
	
	@Override
	public void onPause() {
		// Only dialogs are dismissed; the state is kept so that start() can restore the right one
		// on resume.
		DebitDialog.dismissProgressDialog(activity);
		DebitDialog.dismissConfirmDialog(activity);
		DebitDialog.dismissNoMobaCoinDialog(activity);
		
		super.onPause();
	}
	
	@Override
	public void broadcastAndExitNetworkUnavailable(Activity activity) {
		super.broadcastAndExitNetworkUnavailable(activity);
		sendErrorToGame(new Error(ErrorMap.NETWORK_UNAVAILABLE));
	}
	
	@Override
	public void cleanUp() {
		DebitDialog.dismissProgressDialog(activity);
		DebitDialog.dismissConfirmDialog(activity);
		DebitDialog.dismissNoMobaCoinDialog(activity);
		// Unlocking here pairs with the TransactionLock.setTransactionId() call made when the flow
		// started.
		TransactionLock.unlock();
		RalnevanImpl.__private.unregisterForLoginEvent(this);
		callback.onComplete(DebitContinueTransactionShard.this);
	}
}
