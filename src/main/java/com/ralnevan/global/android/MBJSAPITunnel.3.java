package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches JSON messages from the script side to the bank APIs. Every reply has the form
 * {"parameterValues": [status, error, result], "callback": id}, and the id is echoed from the
 * request.
 */
@SuppressLint("DefaultLocale")
public class MBJSAPITunnel {

	/**
	 * Sends the fixed invalid-parameter status, error and transaction to a Debit cancel callback.
	 */
	private static void BankDebit_cancelTransaction_callCallback(Debit.ICancelTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Handles a request for one Debit transaction. Parameter 0 is the transaction id, and the
	 * callback id is located as described in the class comment.
	 */
	private static void BankDebit_getTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_getTransaction");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			// A request whose parameterValues cannot be parsed gets no reply at all, because the
			// callback id cannot be located without that array.
			return;
		}

		// The "functions" array, when present, holds the index of the callback id within
		// parameterValues. Without it, the last parameter is taken as the callback id. Example:
		// parameterValues ["tx1","cb7"] with no "functions" gives index 1, so the reply callback
		// is "cb7".
		final int callbackPos;
		// optString yields "" when the key is missing, so a missing "functions" key takes the
		// last-parameter branch.
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				// An empty "functions" array gives -1. optString(-1, "-1") then falls back, and
				// the reply carries callback "-1".
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				// A malformed "functions" value also returns with no reply.
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Debit.IGetTransactionCallback
		final Debit.IGetTransactionCallback callback =
			new Debit.IGetTransactionCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) {
					// The reply order is status, error, transaction. The receiver matches values
					// by position, so this order must stay the same in every handler.
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					// callbackPos is resolved against the request's parameterValues, not the
					// reply's. Any position outside the array yields "-1".
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		final String transactionId;
		try {
			transactionId =
				getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transactionId from incoming message: " +
					e.getMessage());
			// Replies with invalid-parameter values so the caller always gets exactly one answer,
			// even when its arguments are bad.
			BankDebit_getTransaction_callCallback(callback);
			return;
		}
		Debit.getTransaction(transactionId, callback);
	}

	/**
	 * Answers a getTransaction request whose arguments could not be read, using the
	 * invalid-parameter values.
	 */
	private static void BankDebit_getTransaction_callCallback(Debit.IGetTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Looks up one item. Parameter 0 is the item id, and the result slot of the reply holds the
	 * ItemData.
	 */
	private static void BankInventory_getItemForId(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankInventory_getItemForId");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		final int callbackPos;
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Inventory.IGetItemForIdCallback
		final Inventory.IGetItemForIdCallback callback =
			new Inventory.IGetItemForIdCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final ItemData itemData) {
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_ItemData(itemData, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		final String itemId;
		try {
			itemId =
				getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter itemId from incoming message: " +
					e.getMessage());
			BankInventory_getItemForId_callCallback(callback);
			return;
		}
		Inventory.getItemForId(itemId, callback);
	}

	/**
	 * Failure reply for getItemForId. The third value is the invalid ItemData.
	 */
	private static void BankInventory_getItemForId_callCallback(Inventory.IGetItemForIdCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (ItemData)getInvalidParamValue_ItemData());
	}

	/**
	 * Looks up several items. Parameter 0 is a list of id strings, and the reply's third value is
	 * the resulting list.
	 */
	private static void BankInventory_getItemsForIds(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankInventory_getItemsForIds");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		final int callbackPos;
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Inventory.IGetItemsForIdsCallback
		final Inventory.IGetItemsForIdsCallback callback =
			new Inventory.IGetItemsForIdsCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final List<ItemData> items) {
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					// The list is written as a single value in the third slot, not spread across
					// parameterValues.
					sb.append(", ").append(composeJsonString_ListItemData(items, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		final List<String> itemIds;
		try {
			itemIds =
				getFromJsonArray_ListString(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter itemIds from incoming message: " +
					e.getMessage());
			BankInventory_getItemsForIds_callCallback(callback);
			return;
		}
		Inventory.getItemsForIds(itemIds, callback);
	}

	/**
	 * The invalid list is passed without a cast, since the callback takes a List<ItemData>.
	 */
	private static void BankInventory_getItemsForIds_callCallback(Inventory.IGetItemsForIdsCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_List());
	}

	/**
	 * Creates a purchase transaction from the item (0), the quantity (1) and the comment (2). The
	 * Activity is passed on because Purchase.createTransaction takes it.
	 */
	private static void BankPurchase_createTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_createTransaction");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		final int callbackPos;
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Purchase.ICreateTransactionCallback
		final Purchase.ICreateTransactionCallback callback =
			new Purchase.ICreateTransactionCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) {
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		// Arguments are read in order, and the first one that fails ends the handler with a single
		// failure reply. Later arguments are then not read.
		final ItemData itemToPurchase;
		try {
			itemToPurchase =
				getFromJsonArray_ItemData(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter itemToPurchase from incoming message: " +
					e.getMessage());
			BankPurchase_createTransaction_callCallback(callback);
			return;
		}
		// Read as an int. This handler applies no range check to the value.
		final int quantity;
		try {
			quantity =
				getFromJsonArray_int(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter quantity from incoming message: " +
					e.getMessage());
			BankPurchase_createTransaction_callCallback(callback);
			return;
		}
		final String comment;
		try {
			comment =
				getFromJsonArray_String(parameterValues, 2);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter comment from incoming message: " +
					e.getMessage());
			BankPurchase_createTransaction_callCallback(callback);
			return;
		}
		// Runs only when all three arguments were read.
		Purchase.createTransaction(webView, itemToPurchase, quantity, comment, callback);
	}

	/**
	 * Failure reply for createTransaction.
	 */
	private static void BankPurchase_createTransaction_callCallback(Purchase.ICreateTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Closes a transaction. Parameter 0 is the transaction and parameter 1 is the invoice id. No
	 * Activity is passed here.
	 */
	private static void BankPurchase_closeTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_closeTransaction");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		final int callbackPos;
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Purchase.ICloseTransactionCallback
		final Purchase.ICloseTransactionCallback callback =
			new Purchase.ICloseTransactionCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) {
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		final Transaction transaction;
		try {
			transaction =
				getFromJsonArray_Transaction(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " +
					e.getMessage());
			BankPurchase_closeTransaction_callCallback(callback);
			return;
		}
		// Read only after the transaction was read, so a bad transaction yields one failure reply
		// and the invoice id is never examined.
		final String invoiceId;
		try {
			invoiceId =
				getFromJsonArray_String(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter invoiceId from incoming message: " +
					e.getMessage());
			BankPurchase_closeTransaction_callCallback(callback);
			return;
		}
		Purchase.closeTransaction(transaction, invoiceId, callback);
	}

	/**
	 * Failure reply for closeTransaction.
	 */
	private static void BankPurchase_closeTransaction_callCallback(Purchase.ICloseTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Continues a transaction using parameter 0 and the Activity. This callback reports a
	 * CancelableAPIStatus rather than a SimpleAPIStatus.
	 */
	private static void BankPurchase_continueTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_continueTransaction");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		final int callbackPos;
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Purchase.IContinueTransactionCallback
		final Purchase.IContinueTransactionCallback callback =
			new Purchase.IContinueTransactionCallback() {
				@Override
				public void onComplete(final CancelableAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) {
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					// Uses the cancelable-status composer to match this callback's status type.
					sb.append(composeJsonString_CancelableAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		final Transaction transaction;
		try {
			transaction =
				getFromJsonArray_Transaction(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " +
					e.getMessage());
			BankPurchase_continueTransaction_callCallback(callback);
			return;
		}
		// The Activity is forwarded because Purchase.continueTransaction takes it.
		Purchase.continueTransaction(webView, transaction, callback);
	}

	/**
	 * The failure reply uses the cancelable invalid status, so it matches the callback's
	 * signature.
	 */
	private static void BankPurchase_continueTransaction_callCallback(Purchase.IContinueTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_CancelableAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Cancels a transaction. Parameter 0 is the transaction, and the reply has the same
	 * three-value shape as the other bank calls.
	 */
	private static void BankPurchase_cancelTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_cancelTransaction");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		final int callbackPos;
		String tmpFuncs = incomingMsg.optString("functions");
		if (!"".equals(tmpFuncs)) {
			try {
				callbackPos = new JSONArray(tmpFuncs).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
				return;
			}
		} else {
			callbackPos = parameterValues.length() - 1;
		}
		// Callback for com.ralnevan.global.android.bank.Purchase.ICancelTransactionCallback
		final Purchase.ICancelTransactionCallback callback =
			new Purchase.ICancelTransactionCallback() {
				@Override
				public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) {
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					sb.append(parameterValues.optString(callbackPos, "-1"));
					sb.append("\"}");
					tunnelClient.receiveMessage(sb.toString());
				}
			};

		final Transaction transaction;
		try {
			transaction =
				getFromJsonArray_Transaction(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " +
					e.getMessage());
			BankPurchase_cancelTransaction_callCallback(callback);
			return;
		}
		Purchase.cancelTransaction(transaction, callback);
	}

	/**
	 * Failure reply for cancelTransaction.
	 */
	private static void BankPurchase_cancelTransaction_callCallback(Purchase.ICancelTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}
}
