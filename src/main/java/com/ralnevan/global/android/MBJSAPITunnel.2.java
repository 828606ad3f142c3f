package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.util.MLog;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Message handlers for the Auth and bank debit calls. Each one parses the incoming
 * parameters, builds a callback that sends the result back to the web client,
 * and invokes the matching API.
 */
@SuppressLint("DefaultLocale")
public class MBJSAPITunnel {
	
	/**
	 * Replies to an updateEntries request with invalid-parameter placeholders for the status, the
	 * error and the entry list.
	 */
	private static void Appdata_updateEntries_callCallback(Appdata.IUpdateEntriesCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												getInvalidParamValue_List()
);
	}
	/**
	 * Handles an authorizeToken request. parameterValues holds the token at index 0, and the entry
	 * chosen by funcIndex holds the id the web client uses to match the reply.
	 */
	private static void Auth_authorizeToken(final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Auth_authorizeToken");
		JSONArray parameterValues;
		try {
			// Without a readable parameterValues array there is no callback id to answer with, so
			// this returns without sending any reply.
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		// optString yields "" when the key is absent, which selects the last-parameter fallback
		// below.
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				// A first entry that is not a number also yields -1.
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				// A functions value that is not a JSON array also ends the request with no reply,
				// since no callback id can be chosen.
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			// With no functions list the callback id is taken to be the last parameter. For a
			// token request sent as ["tok", "7"], the length of 2 gives index 1, and the reply
			// carries callback "7". An empty array gives -1.
			funcIndex = parameterValues.length()-1;
		}
		
		// Copied into a final local so the anonymous callback can capture it.
		final int i = funcIndex;
		Auth.IAuthorizeTokenCallback callback = new Auth.IAuthorizeTokenCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String verifier) {
				// The reply lists status, error and verifier in the order of onComplete's
				// arguments, and the web client reads them by position.
				String jsonStr = "{\"parameterValues\": [";

			    // needsUnwrappingHelp is passed to every composer, so all values in one reply are
			    // encoded the same way for this client.
			    jsonStr += composeJsonString_SimpleAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_String(verifier, tunnelClient.needsUnwrappingHelp());

			    // optString falls back to "-1" when i is negative or past the end of
			    // parameterValues. The reply is then still built, but it carries callback "-1".
			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Auth.IAuthorizeTokenCallback _callback_ = callback;
		String token;
		try {
			token = getFromJsonArray_String(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter token from incoming message: " + e.getMessage());
			// A bad token still produces one reply, filled with the invalid-parameter
			// placeholders, so the web client's pending callback gets an answer.
			Auth_authorizeToken_callCallback(_callback_);
			return;
		}
		
		Auth.authorizeToken(
												token,															callback		);
	}
	/**
	 * Placeholder reply for authorizeToken when its parameter cannot be read. Every argument comes
	 * from a getInvalidParamValue_ helper.
	 */
	private static void Auth_authorizeToken_callCallback(Auth.IAuthorizeTokenCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												getInvalidParamValue_String()
);
	}
	/**
	 * Takes no parameters from the message, so only the callback id is read. The Activity is
	 * passed straight to Auth.executeUserUpgrade.
	 */
	private static void Auth_executeUserUpgrade(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Auth_executeUserUpgrade");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		// Upgrade replies carry a CancelableAPIStatus and an error, with no result value.
		Auth.IExecuteUserUpgradeCallback callback = new Auth.IExecuteUserUpgradeCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_CancelableAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		Auth.executeUserUpgrade(
						webView,										callback		);
	}
	/**
	 * Placeholder reply for executeUserUpgrade, matching its two-argument onComplete.
	 */
	private static void Auth_executeUserUpgrade_callCallback(Auth.IExecuteUserUpgradeCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
);
	}
	private static void Auth_executeUserUpgradeWithParams(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Auth_executeUserUpgradeWithParams");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		Auth.IExecuteUserUpgradeWithParamsCallback callback = new Auth.IExecuteUserUpgradeWithParamsCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_CancelableAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Auth.IExecuteUserUpgradeWithParamsCallback _callback_ = callback;
		// Keys are read from index 0 and values from index 1. The first read that fails ends the
		// request with a single placeholder reply.
		List<String> paramsKeys;
		try {
			paramsKeys = getFromJsonArray_ListString(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter keys from incoming message: " + e.getMessage());
			Auth_executeUserUpgradeWithParams_callCallback(_callback_);
			return;
		}
		List<String> paramsValues;
		try {
			paramsValues = getFromJsonArray_ListString(parameterValues,1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter values from incoming message: " + e.getMessage());
			Auth_executeUserUpgradeWithParams_callCallback(_callback_);
			return;
		}
		
		Auth.executeUserUpgradeWithParams(
						webView,										paramsKeys,										paramsValues,										callback		);
	}
	/**
	 * Placeholder reply used when either list parameter cannot be read.
	 */
	private static void Auth_executeUserUpgradeWithParams_callCallback(Auth.IExecuteUserUpgradeWithParamsCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
);
	}
	/**
	 * Expects item data, quantity and comment at indices 0, 1 and 2. Without a functions list, the
	 * callback id is at index 3 when four values are sent.
	 */
	private static void BankDebit_createTransactionForItem(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_createTransactionForItem");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		Debit.ICreateTransactionForItemCallback callback = new Debit.ICreateTransactionForItemCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_CancelableAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Debit.ICreateTransactionForItemCallback _callback_ = callback;
		ItemData itemToPurchase;
		try {
			itemToPurchase = getFromJsonArray_ItemData(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter itemToPurchase from incoming message: " + e.getMessage());
			BankDebit_createTransactionForItem_callCallback(_callback_);
			return;
		}
		int quantity;
		try {
			// A quantity that cannot be read is reported through the placeholder reply, and Debit
			// is not called with a default.
			quantity = getFromJsonArray_int(parameterValues,1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter quantity from incoming message: " + e.getMessage());
			BankDebit_createTransactionForItem_callCallback(_callback_);
			return;
		}
		String comment;
		try {
			comment = getFromJsonArray_String(parameterValues,2);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter comment from incoming message: " + e.getMessage());
			BankDebit_createTransactionForItem_callCallback(_callback_);
			return;
		}
		
		// Only reached after all three parameters were read. The webView Activity is passed along
		// with them.
		Debit.createTransactionForItem(
						webView,										itemToPurchase,										quantity,										comment,										callback		);
	}
	/**
	 * Placeholder reply for createTransactionForItem. The cast gives the placeholder the
	 * Transaction type that onComplete expects.
	 */
	private static void BankDebit_createTransactionForItem_callCallback(Debit.ICreateTransactionForItemCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Expects a Transaction at index 0. The reply carries a SimpleAPIStatus, the error and the
	 * transaction. Debit.openTransaction is not given the Activity.
	 */
	private static void BankDebit_openTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_openTransaction");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		Debit.IOpenTransactionCallback callback = new Debit.IOpenTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_SimpleAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Debit.IOpenTransactionCallback _callback_ = callback;
		// The transaction is read after the callback is built, so a parse failure can still answer
		// through it.
		Transaction transaction;
		try {
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_openTransaction_callCallback(_callback_);
			return;
		}
		
		Debit.openTransaction(
												transaction,															callback		);
	}
	/**
	 * Placeholder reply shared by the open path, with the same argument order as the success
	 * reply.
	 */
	private static void BankDebit_openTransaction_callCallback(Debit.IOpenTransactionCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Same parameter layout and reply shape as openTransaction.
	 */
	private static void BankDebit_closeTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_closeTransaction");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		Debit.ICloseTransactionCallback callback = new Debit.ICloseTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_SimpleAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Debit.ICloseTransactionCallback _callback_ = callback;
		Transaction transaction;
		try {
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_closeTransaction_callCallback(_callback_);
			return;
		}
		
		Debit.closeTransaction(
												transaction,															callback		);
	}
	private static void BankDebit_closeTransaction_callCallback(Debit.ICloseTransactionCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Same parameter layout as openTransaction, but the reply status is a CancelableAPIStatus.
	 */
	private static void BankDebit_continueTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_continueTransaction");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		Debit.IContinueTransactionCallback callback = new Debit.IContinueTransactionCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_CancelableAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Debit.IContinueTransactionCallback _callback_ = callback;
		Transaction transaction;
		try {
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_continueTransaction_callCallback(_callback_);
			return;
		}
		
		// The Activity is passed here, unlike the open, close and cancel calls.
		Debit.continueTransaction(
						webView,										transaction,															callback		);
	}
	/**
	 * Placeholder reply for continueTransaction, using the cancelable status placeholder to match
	 * its onComplete.
	 */
	private static void BankDebit_continueTransaction_callCallback(Debit.IContinueTransactionCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Same parameter layout and reply shape as closeTransaction.
	 */
	private static void BankDebit_cancelTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity webView,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_cancelTransaction");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		String funcString = incomingMsg.optString("functions");
		int funcIndex;
		if (!"".equals(funcString)) {
			try {
				JSONArray functions = new JSONArray(funcString);
				funcIndex = functions.optInt(0, -1); // default -1 when no callback index is given
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		Debit.ICancelTransactionCallback callback = new Debit.ICancelTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_SimpleAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp());

			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		}; 		final Debit.ICancelTransactionCallback _callback_ = callback;
		Transaction transaction;
		try {
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_cancelTransaction_callCallback(_callback_);
			return;
		}
		
		Debit.cancelTransaction(
												transaction,															callback		);
	}
}
