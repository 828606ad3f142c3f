package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MBJSAPITunnel {

	/**
	 * Handler for RemoteNotification.sendToUser. It unpacks nine positional arguments, calls the
	 * API, and relays the status, error and response as one JSON message keyed by the caller's
	 * callback id.
	 */
	private static void RemoteNotification_sendToUser(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "RemoteNotification_sendToUser");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			// A missing or unparsable "parameterValues" ends the call before any callback exists,
			// so nothing is sent back to the tunnel client.
			return;
		}
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (functions != "") {

			try {
				JSONArray functionValues = new JSONArray(functions);
				// The first entry of "functions" is the position in parameterValues that holds the
				// JavaScript callback id. A missing or non-numeric entry leaves -1.
				tmpCallbackIndex = functionValues.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				// Unparsable "functions" also returns before a callback exists, with no reply.
				return;
			}
		} else {
			// This branch takes the callback id from the last parameter. For sendToUser, nine
			// arguments plus the id make ten values, which gives index 9.
			tmpCallbackIndex = (parameterValues.length() - 1);
		}
		final int callbackIndex = tmpCallbackIndex;
		// Final aliases captured by the anonymous callback below.
		final RalnevanTunnelClient _tunnelClient_ = tunnelClient;
		final JSONArray _parameterValues_ = parameterValues;
		RemoteNotification.ISendToUserCallback tmpCallback = new RemoteNotification.ISendToUserCallback() {
			public void onComplete(SimpleAPIStatus tmpstatus, com.ralnevan.global.android.lang.Error tmperror, RemoteNotificationResponse tmpresponse) {
				// The reply echoes the callback id found at callbackIndex. An index of -1, or one
				// at or past the array length, makes optString return "-1" instead. The three
				// results keep the onComplete argument order.
				_tunnelClient_.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(tmpstatus, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_Error(tmperror, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_RemoteNotificationResponse(tmpresponse, _tunnelClient_.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		// The callback is built before any argument is read. That way a bad argument can still be
		// answered through the invalid-param reply rather than leaving the JavaScript call
		// unanswered.
		final RemoteNotification.ISendToUserCallback callback = tmpCallback;
		User user = null;
		try {
			// Arguments are read by fixed position, 0 to 8, in the order sendToUser takes them.
			// The first one that fails to convert stops the call, and sendToUser is never reached.
			user = getFromJsonArray_User(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
			// Answers with the invalid-param status, error and response so the caller's callback
			// still fires.
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		String message = null;
		try {
			message = getFromJsonArray_String(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter message from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		int badge = 0;
		try {
			badge = getFromJsonArray_int(parameterValues, 2);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter badge from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		String sound = null;
		try {
			sound = getFromJsonArray_String(parameterValues, 3);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter sound from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		String collapseKey = null;
		try {
			collapseKey = getFromJsonArray_String(parameterValues, 4);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter collapseKey from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		String style = null;
		try {
			style = getFromJsonArray_String(parameterValues, 5);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter style from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		String iconUrl = null;
		try {
			iconUrl = getFromJsonArray_String(parameterValues, 6);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		List<String> extraKeys = null;
		try {
			extraKeys = getFromJsonArray_ListString(parameterValues, 7);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter extraKeys from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		List<String> extraValues = null;
		try {
			extraValues = getFromJsonArray_ListString(parameterValues, 8);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter extraValues from incoming message: " + e.getMessage());
			RemoteNotification_sendToUser_callCallback(callback);
			return;
		}
		
		RemoteNotification.sendToUser(user, message, badge, sound, collapseKey, style, iconUrl, extraKeys, extraValues, callback);
	}
	
	/**
	 * Sends the invalid-param placeholders through the normal callback. The reply therefore
	 * reaches JavaScript in the same message shape as a real result.
	 */
	private static void RemoteNotification_sendToUser_callCallback(RemoteNotification.ISendToUserCallback callback) {
		callback.onComplete(
			(SimpleAPIStatus)getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
			(RemoteNotificationResponse)getInvalidParamValue_RemoteNotificationResponse()
		);
	}
	
	/**
	 * Takes no arguments. parameterValues is still parsed because the callback id may be read from
	 * it.
	 */
	private static void RemoteNotification_getRemoteNotificationsEnabled(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "RemoteNotification_getRemoteNotificationsEnabled");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (functions != "") {

			try {
				JSONArray functionValues = new JSONArray(functions);
				tmpCallbackIndex = functionValues.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			tmpCallbackIndex = (parameterValues.length() - 1);
		}
		final int callbackIndex = tmpCallbackIndex;
		final RalnevanTunnelClient _tunnelClient_ = tunnelClient;
		final JSONArray _parameterValues_ = parameterValues;
		RemoteNotification.IGetRemoteNotificationsEnabledCallback tmpCallback = new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
			public void onComplete(SimpleAPIStatus tmpstatus, com.ralnevan.global.android.lang.Error tmperror, boolean tmpcanBeNotified) {
				_tunnelClient_.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(tmpstatus, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_Error(tmperror, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_boolean(tmpcanBeNotified, _tunnelClient_.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		final RemoteNotification.IGetRemoteNotificationsEnabledCallback callback = tmpCallback;
		
		RemoteNotification.getRemoteNotificationsEnabled(callback);
	}
	
	/**
	 * Same invalid-param reply shape, with the boolean placeholder cast back to the primitive
	 * onComplete expects.
	 */
	private static void RemoteNotification_getRemoteNotificationsEnabled_callCallback(RemoteNotification.IGetRemoteNotificationsEnabledCallback callback) {
		callback.onComplete(
			(SimpleAPIStatus)getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
			(boolean)getInvalidParamValue_boolean()
		);
	}
	
	/**
	 * One boolean argument at position 0. If it fails to convert, the caller gets the
	 * invalid-param reply and the setting is not changed.
	 */
	private static void RemoteNotification_setRemoteNotificationsEnabled(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "RemoteNotification_setRemoteNotificationsEnabled");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (functions != "") {

			try {
				JSONArray functionValues = new JSONArray(functions);
				tmpCallbackIndex = functionValues.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			tmpCallbackIndex = (parameterValues.length() - 1);
		}
		final int callbackIndex = tmpCallbackIndex;
		final RalnevanTunnelClient _tunnelClient_ = tunnelClient;
		final JSONArray _parameterValues_ = parameterValues;
		RemoteNotification.ISetRemoteNotificationsEnabledCallback tmpCallback = new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
			public void onComplete(SimpleAPIStatus tmpstatus, com.ralnevan.global.android.lang.Error tmperror) {
				_tunnelClient_.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(tmpstatus, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_Error(tmperror, _tunnelClient_.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		final RemoteNotification.ISetRemoteNotificationsEnabledCallback callback = tmpCallback;
		boolean enabled = false;
		try {
			enabled = getFromJsonArray_boolean(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter enabled from incoming message: " + e.getMessage());
			RemoteNotification_setRemoteNotificationsEnabled_callCallback(callback);
			return;
		}
		
		RemoteNotification.setRemoteNotificationsEnabled(enabled, callback);
	}
	
	/**
	 * Invalid-param reply for setRemoteNotificationsEnabled, which has only a status and an error
	 * to report.
	 */
	private static void RemoteNotification_setRemoteNotificationsEnabled_callCallback(RemoteNotification.ISetRemoteNotificationsEnabledCallback callback) {
		callback.onComplete(
			(SimpleAPIStatus)getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * No arguments besides the callback id. The hosting Activity is handed to executeLogin, and
	 * the cancelable status is relayed as the first result.
	 */
	private static void SocialService_executeLogin(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_executeLogin");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (functions != "") {

			try {
				JSONArray functionValues = new JSONArray(functions);
				tmpCallbackIndex = functionValues.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			tmpCallbackIndex = (parameterValues.length() - 1);
		}
		final int callbackIndex = tmpCallbackIndex;
		final RalnevanTunnelClient _tunnelClient_ = tunnelClient;
		final JSONArray _parameterValues_ = parameterValues;
		Service.IExecuteLoginCallback tmpCallback = new Service.IExecuteLoginCallback() {
			public void onComplete(CancelableAPIStatus tmpstatus, com.ralnevan.global.android.lang.Error tmperror) {
				_tunnelClient_.receiveMessage("{\"parameterValues\": [" + composeJsonString_CancelableAPIStatus(tmpstatus, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_Error(tmperror, _tunnelClient_.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		final Service.IExecuteLoginCallback callback = tmpCallback;
		
		Service.executeLogin(webView, callback);
	}
	
	private static void SocialService_executeLogin_callCallback(Service.IExecuteLoginCallback callback) {
		callback.onComplete(
			(CancelableAPIStatus)getInvalidParamValue_CancelableAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * Keys and values arrive as two separate string lists at positions 0 and 1. If either fails,
	 * the caller gets the invalid-param reply and login is not started.
	 */
	private static void SocialService_executeLoginWithParams(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_executeLoginWithParams");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (functions != "") {

			try {
				JSONArray functionValues = new JSONArray(functions);
				tmpCallbackIndex = functionValues.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			tmpCallbackIndex = (parameterValues.length() - 1);
		}
		final int callbackIndex = tmpCallbackIndex;
		final RalnevanTunnelClient _tunnelClient_ = tunnelClient;
		final JSONArray _parameterValues_ = parameterValues;
		Service.IExecuteLoginWithParamsCallback tmpCallback = new Service.IExecuteLoginWithParamsCallback() {
			public void onComplete(CancelableAPIStatus tmpstatus, com.ralnevan.global.android.lang.Error tmperror) {
				_tunnelClient_.receiveMessage("{\"parameterValues\": [" + composeJsonString_CancelableAPIStatus(tmpstatus, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_Error(tmperror, _tunnelClient_.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		final Service.IExecuteLoginWithParamsCallback callback = tmpCallback;
		// Keys are read before values, so a bad keys list is reported without looking at values.
		List<String> keys = null;
		try {
			keys = getFromJsonArray_ListString(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter keys from incoming message: " + e.getMessage());
			SocialService_executeLoginWithParams_callCallback(callback);
			return;
		}
		List<String> values = null;
		try {
			values = getFromJsonArray_ListString(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter values from incoming message: " + e.getMessage());
			SocialService_executeLoginWithParams_callCallback(callback);
			return;
		}
		
		Service.executeLoginWithParams(webView, keys, values, callback);
	}
	
	/**
	 * Invalid-param reply for executeLoginWithParams, using the cancelable status type its
	 * callback expects.
	 */
	private static void SocialService_executeLoginWithParams_callCallback(Service.IExecuteLoginWithParamsCallback callback) {
		callback.onComplete(
			(CancelableAPIStatus)getInvalidParamValue_CancelableAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * No arguments besides the callback id. The reply carries a simple status and an error.
	 */
	private static void SocialService_executeLogout(final RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_executeLogout");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (functions != "") {

			try {
				JSONArray functionValues = new JSONArray(functions);
				tmpCallbackIndex = functionValues.optInt(0, -1);
			} catch (JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
				return;
			}
		} else {
			tmpCallbackIndex = (parameterValues.length() - 1);
		}
		final int callbackIndex = tmpCallbackIndex;
		final RalnevanTunnelClient _tunnelClient_ = tunnelClient;
		final JSONArray _parameterValues_ = parameterValues;
		Service.IExecuteLogoutCallback tmpCallback = new Service.IExecuteLogoutCallback() {
			public void onComplete(SimpleAPIStatus tmpstatus, com.ralnevan.global.android.lang.Error tmperror) {
				_tunnelClient_.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(tmpstatus, _tunnelClient_.needsUnwrappingHelp()) + ", " + composeJsonString_Error(tmperror, _tunnelClient_.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		final Service.IExecuteLogoutCallback callback = tmpCallback;
		
		Service.executeLogout(webView, callback);
	}
	
	private static void SocialService_executeLogout_callCallback(Service.IExecuteLogoutCallback callback) {
		callback.onComplete(
			(SimpleAPIStatus)getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * No result is relayed for this call, so tunnelClient goes unused. A user at position 0 that
	 * fails to convert only logs and returns.
	 */
	private static void SocialService_openUserProfile(RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_openUserProfile");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		User user = null;
		try {
			user = getFromJsonArray_User(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}
		
		Service.openUserProfile(webView, user);
	}
	
	/**
	 * Reads nothing from the message. It only needs the hosting Activity.
	 */
	private static void SocialService_showCommunityUI(RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_showCommunityUI");

		
		Service.showCommunityUI(webView);
	}
	
	/**
	 * Gravity at position 0 and theme at position 1. If either fails, the method returns without
	 * showing the button and nothing is reported back.
	 */
	private static void SocialService_showCommunityButton(RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_showCommunityButton");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		Service.Gravity gravity = null;
		try {
			gravity = getFromJsonArray_Gravity(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter gravity from incoming message: " + e.getMessage());
			return;
		}
		String theme = null;
		try {
			theme = getFromJsonArray_String(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter theme from incoming message: " + e.getMessage());
			return;
		}
		
		Service.showCommunityButton(webView, gravity, theme);
	}
	
	/**
	 * Reads nothing from the message. It only needs the hosting Activity.
	 */
	private static void SocialService_hideCommunityButton(RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_hideCommunityButton");

		
		Service.hideCommunityButton(webView);
	}
	
	/**
	 * Reads nothing from the message. It only needs the hosting Activity.
	 */
	private static void SocialService_openBankDialog(RalnevanTunnelClient tunnelClient, Activity webView, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_openBankDialog");

		
		Service.openBankDialog(webView);
	}
	
}
