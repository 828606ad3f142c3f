package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.util.MLog;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MBJSAPITunnel {
	
	/**
	 * Expects "parameterValues" as a JSON array in string form: the transaction id at index 0 and,
	 * unless "functions" says otherwise, the callback id last. If "parameterValues" is missing or
	 * unparsable, nothing is sent back.
	 */
	private static void BankPurchase_getTransaction(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_getTransaction");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		// Where the callback id sits in parameterValues. A non-empty "functions" array gives the
		// index in its first element. Otherwise the id is taken to be the last parameter.
		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		// optString returns "" when "functions" is absent, so absence and an empty string both
		// fall through to the last-parameter rule.
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				// A missing or non-numeric first element gives -1. optString(-1, "-1") later turns
				// that into the callback id "-1".
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				// A "functions" value that is not a JSON array aborts the call and sends no reply
				// at all.
				return;
			}
		} else {
			// For example, ["tx1", "cb7"] gives index 1 and callback "cb7". An empty array gives
			// -1, so the reply carries "-1".
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		// The callback is built before the arguments are read, so a bad argument can still be
		// answered through it instead of leaving the page waiting.
		Purchase.IGetTransactionCallback _callback_ = new Purchase.IGetTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction resultA) {
				// The reply always has three values in the order status, error, result, with the
				// callback id read from parameterValues at the index chosen above.
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Transaction(resultA, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		String transactionId;
		try {
			transactionId = getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transactionId from incoming message: " + e.getMessage());
			// On a bad transaction id the page gets an invalid-parameter reply, and the SDK is not
			// called.
			BankPurchase_getTransaction_callCallback(_callback_);
			return;
		}
		Purchase.getTransaction(transactionId, _callback_);
	}
	/**
	 * Completes a callback with the invalid-parameter placeholders for status, error and result.
	 * The casts fit each placeholder to the callback's result type.
	 */
	private static void BankPurchase_getTransaction_callCallback(Purchase.IGetTransactionCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}
	/**
	 * Same message handling as BankPurchase_getTransaction, but takes no arguments, so the only
	 * parameter may be the callback id.
	 */
	private static void BankPurchase_getUnfinishedItemTransactions(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_getUnfinishedItemTransactions");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		Purchase.IGetUnfinishedItemTransactionsCallback _callback_ = new Purchase.IGetUnfinishedItemTransactionsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<Transaction> resultA) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_ListTransaction(resultA, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		// With no arguments to read, there is no invalid-parameter path here.
		Purchase.getUnfinishedItemTransactions(_callback_);
	}
	/**
	 * Fills the list result with the generic list placeholder.
	 */
	private static void BankPurchase_getUnfinishedItemTransactions_callCallback(Purchase.IGetUnfinishedItemTransactionsCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (List<Transaction>)getInvalidParamValue_List());
	}
	/**
	 * Takes five positional parameters: server mode, app id, app version, consumer key and
	 * consumer secret, at indexes 0 to 4. No callback is built, so any failure only logs and
	 * returns.
	 */
	private static void Ralnevan_initializeRalnevanWithStandardParameters(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Ralnevan_initializeRalnevanWithStandardParameters");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		// Each argument is read in index order, and the first one that fails stops the method
		// before Ralnevan.initialize runs. The call happens only when all five are present.
		ServerMode serverEnvironment;
		try {
			serverEnvironment = getFromJsonArray_ServerMode(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter serverEnvironment from incoming message: " + e.getMessage());
			return;
		}
		String appId;
		try {
			appId = getFromJsonArray_String(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter appId from incoming message: " + e.getMessage());
			return;
		}
		String appVersion;
		try {
			appVersion = getFromJsonArray_String(parameterValues, 2);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter appVersion from incoming message: " + e.getMessage());
			return;
		}
		String consumerKey;
		try {
			consumerKey = getFromJsonArray_String(parameterValues, 3);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter consumerKey from incoming message: " + e.getMessage());
			return;
		}
		String consumerSecret;
		try {
			consumerSecret = getFromJsonArray_String(parameterValues, 4);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter consumerSecret from incoming message: " + e.getMessage());
			return;
		}
		// This is the only handler that passes the Activity on to the SDK.
		Ralnevan.initialize(webView, serverEnvironment, appId, appVersion, consumerKey, consumerSecret);
	}
	
	/**
	 * Same pattern as the other argument-free handlers. The result is delivered as a string.
	 */
	private static void Ralnevan_getRalnevanVendorId(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Ralnevan_getRalnevanVendorId");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		RalnevanImpl.IGetRalnevanVendorIdCallback _callback_ = new RalnevanImpl.IGetRalnevanVendorIdCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String mvid) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_String(mvid, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		RalnevanImpl.getRalnevanVendorId(_callback_);
	}
	private static void Ralnevan_getRalnevanVendorId_callCallback(RalnevanImpl.IGetRalnevanVendorIdCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (String)getInvalidParamValue_String());
	}
	/**
	 * Same pattern as Ralnevan_getRalnevanVendorId. The result is the SDK version string.
	 */
	private static void Ralnevan_getSDKVersion(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Ralnevan_getSDKVersion");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		RalnevanImpl.IGetSDKVersionCallback _callback_ = new RalnevanImpl.IGetSDKVersionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String sdkVersion) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_String(sdkVersion, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		RalnevanImpl.getSDKVersion(_callback_);
	}
	private static void Ralnevan_getSDKVersion_callCallback(RalnevanImpl.IGetSDKVersionCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (String)getInvalidParamValue_String());
	}
	/**
	 * Same pattern as the other argument-free handlers, returning a single User.
	 */
	private static void People_getCurrentUser(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "People_getCurrentUser");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		People.IGetCurrentUserCallback _callback_ = new People.IGetCurrentUserCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User resultA) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_User(resultA, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		People.getCurrentUser(_callback_);
	}
	private static void People_getCurrentUser_callCallback(People.IGetCurrentUserCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (User)getInvalidParamValue_User());
	}
	/**
	 * Expects the user id at index 0. A missing or wrong-typed id is answered with the
	 * invalid-parameter reply.
	 */
	private static void People_getUserForId(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "People_getUserForId");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		People.IGetUserCallback _callback_ = new People.IGetUserCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User resultA) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_User(resultA, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		String userId;
		try {
			userId = getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + e.getMessage());
			// The reply still goes through the same callback, so the page sees it under the usual
			// callback id.
			People_getUserForId_callCallback(_callback_);
			return;
		}
		People.getUser(userId, _callback_);
	}
	private static void People_getUserForId_callCallback(People.IGetUserCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (User)getInvalidParamValue_User());
	}
	/**
	 * Expects a JSON array of user id strings at index 0, and the result is a list of users.
	 */
	private static void People_getUsersForIds(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "People_getUsersForIds");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		People.IGetUsersCallback _callback_ = new People.IGetUsersCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<User> resultA) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_ListUser(resultA, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		List<String> userIds;
		try {
			// Any failure while converting the array, such as a wrong element type, is caught by
			// the generic Exception handler and answered with the invalid-parameter reply.
			userIds = getFromJsonArray_ListString(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter userIds from incoming message: " + e.getMessage());
			People_getUsersForIds_callCallback(_callback_);
			return;
		}
		People.getUsers(userIds, _callback_);
	}
	private static void People_getUsersForIds_callCallback(People.IGetUsersCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (List<User>)getInvalidParamValue_List());
	}
	/**
	 * Expects the text to check at index 0. The result is a boolean that reports whether the text
	 * is valid.
	 */
	private static void Profanity_checkProfanity(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Profanity_checkProfanity");
		JSONArray parameterValues;
		try {
			String paramsString = incomingMsg.getString("parameterValues");
			parameterValues = new JSONArray(paramsString);
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}

		int callbackIndex;
		String functions = incomingMsg.optString("functions");
		
		if (!"".equals(functions)) {
			try {
				JSONArray functionArray = new JSONArray(functions);
				callbackIndex = functionArray.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			callbackIndex = parameterValues.length()-1;
		}
		
		final int i = callbackIndex;
		
		Profanity.ICheckProfanityCallback _callback_ = new Profanity.ICheckProfanityCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean textIsValid) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_boolean(textIsValid, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		String text;
		try {
			text = getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter text from incoming message: " + e.getMessage());
			Profanity_checkProfanity_callCallback(_callback_);
			return;
		}
		Profanity.checkProfanity(text, _callback_);
	}
	private static void Profanity_checkProfanity_callCallback(Profanity.ICheckProfanityCallback _callback_) {
		 // The placeholder is cast to boolean because the callback's result is a primitive, not an
		 // object.
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (boolean)getInvalidParamValue_boolean());
	}
}
