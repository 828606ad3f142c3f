/*
 * Creates a new debit transaction in steps that must run in order. createTransaction looks up the
 * item and the balance and stores both. confirmTransaction checks price times quantity against
 * that balance and POSTs the debit, which stores the new transaction ID and registers this object
 * in DebitImpl.transactions. authorizeTransaction and cancelTransaction both act on that stored
 * ID, so they depend on a successful confirmTransaction. Each failure along the way is reported
 * through analytics before the caller's onError.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebitCreateTransaction extends DebitTransaction {
	private final static String TAG = "DebitCreateTransaction";

	private Activity activity;
	private ItemData itemData;
	/**
	 * Written only by createTransaction, and read by confirmTransaction for the funds check.
	 */
	private int balance;
	/**
	 * Stays null until the create request succeeds, and is then used by cancelTransaction and
	 * authorizeTransaction.
	 */
	private String transactionId;
	private BillingItem billingItem;
	private String comment;
	
	public DebitCreateTransaction(Activity activity, BillingItem billingItem,
			String comment, IBankAnalyticsManager analytics) {
		this.activity = activity;
		this.billingItem = billingItem;
		this.comment = comment;
		this.analytics = analytics;
	}
	
	public interface ICreateTransactionCallback {
		public void onSuccess(ItemData item, int balance);
		public void onError(Error error);
	}
	
    protected void createTransaction(final ICreateTransactionCallback onComplete) {
		this.activity.runOnUiThread(new Runnable() {
			
			public void run() {
				MLog.d(TAG, "createTransaction - start");
				// The item is looked up by the billing item's ID, so the price used by
				// confirmTransaction comes from this lookup, not from the item passed to the
				// constructor.
				Inventory.getItemForId(billingItem.getItem().getId(), new Inventory.IGetItemForIdCallback(){

					public void onComplete(SimpleAPIStatus status, Error error,
							ItemData itemData) {
						if (status == SimpleAPIStatus.error) {
							// We couldn't get the item.  Something's wrong.  Cancel out. 
							MLog.d(TAG, "createTransaction - item fail", error);
							// The transaction ID is reported as an empty string because no
							// transaction exists yet at this stage.
							analytics.reportCreateTransactionFail("",
									sku,
									"item not found" + error.getMessage());

							onComplete.onError(error);
						} else {
							MLog.d(TAG, "createTransaction - got item");
							DebitCreateTransaction.this.itemData = itemData;
							
							// The balance is requested only after the item lookup succeeds, and
							// onSuccess receives both values together.
							Balance.get(new Balance.OnGetBalanceComplete() {
								public void onSuccess(int balance, String currency,
										String currencyIconURL) {
									MLog.d(TAG, "createTransaction - got balance");
									DebitCreateTransaction.this.balance = balance;
									onComplete.onSuccess(DebitCreateTransaction.this.itemData,
											DebitCreateTransaction.this.balance);
								}

								public void onError(Error exception) {
									MLog.d(TAG, "createTransaction - balance fail", exception);
									// We couldn't get the balance.  Cancel out.
									analytics.reportCreateTransactionFail("",
											sku,
											"couldn't get balance" + exception.getMessage());
									
									onComplete.onError(exception);
								}
							});
						}
					}

				});
			}
		});
    }

    public interface ICancelTransactionCallback {
    	public void onSuccess();
    	public void onError(Error error);
    }
    protected void cancelTransaction(final ICancelTransactionCallback onComplete) {
		// Acts on the ID stored by create, so it only reaches a real transaction after
		// confirmTransaction has succeeded.
		Debit.cancelTransaction(this.transactionId, new Debit.ICancelTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error,
					Transaction transaction) {
				if (status == SimpleAPIStatus.error) {
					MLog.e(TAG, "respondCancel - cancel error", error);
					analytics.reportCreateTransactionFail(transactionId,
							sku,
							"failed to cancel " + error.getMessage());
					onComplete.onError(error);
				} else {
					MLog.d(TAG, "respondCancel - cancel success");
					
					analytics.reportCreateTransactionCancel(transactionId,
							sku);
					
					onComplete.onSuccess();
				}

			}

		});
    }

    public interface IConfirmTransactionCallback {
    	public void onSuccess();
    	public void onError(Error error);
    	public void onNoMobaCoin();
    }
	protected void confirmTransaction(final IConfirmTransactionCallback onComplete) {
		ArrayList<BillingItem> billingItems = new ArrayList<BillingItem>();
		billingItems.add(billingItem);
		
		// The price is taken from itemData as set by createTransaction, multiplied by quantity:
		// price 50 and quantity 3 give 150, so a balance of 150 passes the check below while 149
		// leads to onNoMobaCoin.
		final int requestedAmount = itemData.getPrice() * billingItem.getQuantity();
		

		if (balance >= requestedAmount) {
			MLog.d(TAG, "createTransaction - balance good");
			try {
				// create throws RuntimeException on JSON, encoding or credential failures. The
				// catch below turns these into a SERVER_ERROR through onComplete.onError.
				this.create(billingItems, comment, new Debit.OnCreateComplete() {
					public void onSuccess(String txId) {
						transactionId = txId;
						MLog.d(TAG, "createTransaction - create success");

						// The lock is set as soon as an ID exists, before the activity check, so
						// it is held on both branches.
						TransactionLock.setTransactionId(transactionId);
						// On the finishing branch only analytics is reported, and onComplete is
						// not invoked.
						if (activity.isFinishing()) {
							// The user left this page before we could finish
							MLog.d(TAG, "createTransaction - activity finishing - cancelling");
							analytics.reportCreateTransactionFail(transactionId,
									sku,
									"activity was finishing");
							
						} else {
							onComplete.onSuccess();
						}
					}

					public void onError(Error error) {
						onComplete.onError(error);
					}
				});
			} catch (Exception unexpected) { /* unexpected, everything here should produce an error response */
				MLog.e(TAG, "Received error while creating transaction", unexpected);
				onComplete.onError(new Error(ErrorMap.SERVER_ERROR, unexpected));
			}
		} else {
			MLog.e(TAG, "createTransaction - balance bad");
			// Balance is not adequate, we need to show the no mobacoin dialog.
			// No need to cancel here.
			onComplete.onNoMobaCoin();
		}
	}
	
	public interface IAuthorizeTransactionCallback {
		public void onSuccess(Transaction transaction);
		public void onError(Error error);
	}
	protected void authorizeTransaction(final IAuthorizeTransactionCallback onComplete) {
		authorizeTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			
			public void onError(Error error) {
				MLog.e(TAG, "respondOk - auth error", error);
				
				analytics.reportCreateTransactionFail(transactionId,
						sku,
						"failed to authorize. " + error.getMessage());

				// The transaction is cancelled before the caller is told of the authorization
				// failure.
				DebitTransaction.cancelTransaction(transactionId);
				onComplete.onError(error);
			}
			
			public void onSuccess(Transaction transaction) {
				MLog.d(TAG, "respondOk - auth success");
				
				analytics.reportCreateTransactionOk(transactionId,
						sku);

				onComplete.onSuccess(transaction);
			}
		});
	}
	
	protected void create(ArrayList<BillingItem> items, String comment, final Debit.OnCreateComplete onComplete) {
		String path = "bank/debit/@app";
		MLog.d(TAG, "create - start");

		JSONArray jsonItems = new JSONArray();
		// Each billing item becomes an object of the form {"item":{"sku":id},"quantity":n}, kept
		// in the same order as the list.
		for(int i = 0; i < items.size(); i++) {
			JSONObject jsonItemPair = new JSONObject();
			JSONObject jsonItem = new JSONObject();
			BillingItem item = items.get(i);

			try {
				jsonItem.put("sku", item.getItem().getId());
				jsonItemPair.put("item", jsonItem);
				jsonItemPair.put("quantity", item.getQuantity());
			} catch(JSONException e) {
				MLog.e(TAG, e.getMessage(), e);
				throw new RuntimeException(e);
			}
			jsonItems.put(jsonItemPair);
		}

		JSONObject postBody = new JSONObject();
		
		try {
			postBody.put("items", jsonItems);
			postBody.put("comment", comment);			
			// The platform field is always sent as the literal "Android".
			postBody.put("os", "Android");
		} catch(JSONException e) {
			MLog.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		MLog.d(TAG, "create debit txn postBody = " + postBody.toString());
		
		HttpRequest req = new HttpRequest();
		JsonEntity entity;
		
		try {
			entity = new JsonEntity(postBody.toString());
		} catch (UnsupportedEncodingException e) {
			analytics.reportCreateTransactionFail("",
					sku,
					"unsupported encoding" + e.getMessage());

			// This exception and the two thrown around it propagate to the catch in
			// confirmTransaction.
			throw new RuntimeException("Unsupported encoding in DebitTransaction");
		}
		RalnevanHttpClient client;
		try {
			// An OAuth v2 client is required. Without valid credentials the request cannot be
			// signed, so creation stops here.
			client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
		} catch (InvalidCredentialsConfigurationException e) {
			MLog.e(TAG, "create exception:", e);
			analytics.reportCreateTransactionFail("",
					sku,
					"Invalid credentials" + e.getMessage());

			// Can't proceed without a client
			throw new RuntimeException("Credentials are invalid");
		}

		// The base URL is built from the configured bank server and the app key, and the request
		// path is appended to it.
		client.setBaseURL(RalnevanRequestHelper.getBankUrl(RalnevanImpl.__private.getAppConfig().getBankServer(), Ralnevan.getInstance().getAppKey()));

		req.setMethod("POST");
		req.setPath(path);
		req.setBody(entity);
		
		MLog.d(TAG, "create - send request");
		client.sendRequest(req, new BankHttpResponseHandler(client, req) {
			public void onSuccess(JSONObject jsonObject) {
				MLog.d("RalnevanJsonHttpResponseHandler", "create - success");

				// The empty default would only remain if getString threw, and in that case the
				// error branch below runs instead of onSuccess.
				String transactionId = "";
				try {
					transactionId = jsonObject.getString("id");

					// This object is registered under the new ID before the caller is notified, so
					// the entry already exists when onSuccess runs.
					DebitImpl.transactions.put(transactionId, DebitCreateTransaction.this);
					onComplete.onSuccess(transactionId);
				} catch (JSONException e) {
					MLog.e("RalnevanJsonHttpResponseHandler", "create - success JSONException:", e);
	   				analytics.reportCreateTransactionFail("",
							sku,
							"error parsing JSON response" + e.getMessage());

					onComplete.onError(new Error(ErrorMap.INVALID_DATA, e));
				}
			}

			/**
			 * Called when a response with an error json object is retrieved.
			 * @param errorObject json object containing information about the error
			 */
			public void onError(Error error, JSONObject errorObject) {
				MLog.e("RalnevanJsonHttpResponseHandler", "onError " + error.getCode(), error);

   				// Server errors are reported with an empty transaction ID because none was
   				// returned.
   				analytics.reportCreateTransactionFail("",
						sku,
						"server reported error" + error.getMessage());

				onComplete.onError(error);
			}
		});

	}
}
