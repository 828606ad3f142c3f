/*
 * Decodes a JSON array of messages from a web page, picks a native handler for each from its
 * interface and method names, and sends each handler's result back to the page as a JSON string
 * through the tunnel client. Each handler reads its arguments by position from the message's
 * parameterValues array using the getFromJsonArray helpers. It then calls the native SDK with an
 * anonymous callback, and that callback serialises status, error and result values with the
 * composeJsonString helpers. The callback id echoed in a reply is read from parameterValues, at an
 * index taken from the message's functions array or, when that is absent, from the last position.
 * When an argument cannot be decoded, the handler answers through its _callCallback helper with an
 * error status and an invalid-argument Error, so the page still gets a reply of the usual shape.
 * Notification observers created for the page live in one static map keyed by a page-chosen
 * identifier.
 */
package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Routes tunnel messages from the web layer to native handlers and sends callback replies back.
@SuppressLint("DefaultLocale")
public class MBJSAPITunnel
{    
	/**
	 * Key prefix that sanitizeIncomingJsonObject removes from incoming object keys. That method
	 * spells the same character sequence inline instead of reading this constant, so a change here
	 * has to be mirrored there by hand.
	 */
	protected final static String NAME_MANGLING_PREFIX = "__\u0CA0";
	
    /**
     * Log tag used by the dispatcher and the first few handlers; later handlers pass the same text
     * as a literal, so renaming it here does not rename every log line.
     */
    private static final String TAG = "MBJSAPITunnel";
    /**
     * Observers created for the page, keyed by the identifier string the page sends at
     * registration. Being static, it is shared by every tunnel client and Activity. Both places
     * that touch it, the put in register and the remove in deregister, do so inside synchronized
     * blocks on this map, because HashMap itself gives no thread safety.
     */
    private static final Map<String, Observer> _notificationObservers = new HashMap<String, Observer>();

    /**
     * Entry point: jsonString must be a JSON array of message objects, each with interface and
     * method members. Messages are handled one after another, in array order, on the calling
     * thread. An element that cannot be read is logged and skipped while the rest still run, but
     * if the whole string is not an array, nothing runs. Replies are not returned from here;
     * handlers send them through tunnelClient.receiveMessage whenever their native callbacks fire.
     */
    public static void forTunnelClient(RalnevanTunnelClient tunnelClient, Activity host, String jsonString) {
        JSONArray messages = null;
        try
        {
            // Example: a string holding one object with interface Logger and method log parses to
            // a one-element array, while a bare object that is not wrapped in brackets throws
            // JSONException here and the whole batch is dropped.
            messages = new JSONArray(jsonString);
        }
        catch(JSONException ex)
        {
            MLog.e(TAG, "Tunnel expected an array of messages!");
            return;
        }
        
        // The loop index doubles as the position reported in the log line below, so a skipped
        // message can be traced back to its place in the batch.
        for (int i = 0; i < messages.length(); i++)
        {
            JSONObject msg = null;
            String interfaze = null;
            String method = null;
            
            try
            {
                // getJSONObject fails on an element that is not an object, and getString fails
                // when interface or method is missing; in both cases only this element is skipped
                // by the continue.
                msg = messages.getJSONObject(i);
                interfaze = msg.getString("interface");
                method = msg.getString("method");
            }
            catch(JSONException ex)
            {
                MLog.e(TAG, "Unable to fetch message " + i + ", or it has no interface or method!");
                continue;
            }
            
            // Handlers are chosen by this joined key, e.g. interface People with method
            // getUserForId gives People_getUserForId. Matching is exact and case sensitive, so a
            // method spelled differently falls through the whole chain to the interface-only
            // branches and then to the error log.
            String interfaceMethod = interfaze + "_" + method;
            
            if ("Logger_log".equals(interfaceMethod))
            {
                Logger_log(tunnelClient, host, msg);
            }
            else if ("Analytics_reportEvent".equals(interfaceMethod))
            {
                Analytics_reportEvent(tunnelClient, host, msg);
            }
            else if ("Analytics_reportGameEvent".equals(interfaceMethod))
            {
                Analytics_reportGameEvent(tunnelClient, host, msg);
            }
            else if ("Analytics_reportErrorEvent".equals(interfaceMethod))
            {
                Analytics_reportErrorEvent(tunnelClient, host, msg);
            }
            else if ("Appdata_deleteEntriesForKeys".equals(interfaceMethod))
            {
                Appdata_deleteEntriesForKeys(tunnelClient, host, msg);
            }
            else if ("Appdata_getEntriesForKeys".equals(interfaceMethod))
            {
                Appdata_getEntriesForKeys(tunnelClient, host, msg);
            }
            else if ("Appdata_updateEntries".equals(interfaceMethod))
            {
                Appdata_updateEntries(tunnelClient, host, msg);
            }
            else if ("Auth_authorizeToken".equals(interfaceMethod))
            {
                Auth_authorizeToken(tunnelClient, host, msg);
            }
            else if ("Auth_executeUserUpgrade".equals(interfaceMethod))
            {
                Auth_executeUserUpgrade(tunnelClient, host, msg);
            }
            else if ("Auth_executeUserUpgradeWithParams".equals(interfaceMethod))
            {
                Auth_executeUserUpgradeWithParams(tunnelClient, host, msg);
            }
            else if ("BankDebit_createTransactionForItem".equals(interfaceMethod))
            {
                BankDebit_createTransactionForItem(tunnelClient, host, msg);
            }
            else if ("BankDebit_openTransaction".equals(interfaceMethod))
            {
                BankDebit_openTransaction(tunnelClient, host, msg);
            }
            else if ("BankDebit_closeTransaction".equals(interfaceMethod))
            {
                BankDebit_closeTransaction(tunnelClient, host, msg);
            }
            else if ("BankDebit_continueTransaction".equals(interfaceMethod))
            {
                BankDebit_continueTransaction(tunnelClient, host, msg);
            }
            else if ("BankDebit_cancelTransaction".equals(interfaceMethod))
            {
                BankDebit_cancelTransaction(tunnelClient, host, msg);
            }
            else if ("BankDebit_getTransaction".equals(interfaceMethod))
            {
                BankDebit_getTransaction(tunnelClient, host, msg);
            }
            else if ("BankInventory_getItemForId".equals(interfaceMethod))
            {
                BankInventory_getItemForId(tunnelClient, host, msg);
            }
            else if ("BankInventory_getItemsForIds".equals(interfaceMethod))
            {
                BankInventory_getItemsForIds(tunnelClient, host, msg);
            }
            else if ("BankPurchase_createTransaction".equals(interfaceMethod))
            {
                BankPurchase_createTransaction(tunnelClient, host, msg);
            }
            else if ("BankPurchase_closeTransaction".equals(interfaceMethod))
            {
                BankPurchase_closeTransaction(tunnelClient, host, msg);
            }
            else if ("BankPurchase_continueTransaction".equals(interfaceMethod))
            {
                BankPurchase_continueTransaction(tunnelClient, host, msg);
            }
            else if ("BankPurchase_cancelTransaction".equals(interfaceMethod))
            {
                BankPurchase_cancelTransaction(tunnelClient, host, msg);
            }
            else if ("BankPurchase_getTransaction".equals(interfaceMethod))
            {
                BankPurchase_getTransaction(tunnelClient, host, msg);
            }
            else if ("BankPurchase_getUnfinishedItemTransactions".equals(interfaceMethod))
            {
                BankPurchase_getUnfinishedItemTransactions(tunnelClient, host, msg);
            }
            else if ("Ralnevan_initializeRalnevanWithStandardParameters".equals(interfaceMethod))
            {
                Ralnevan_initializeRalnevanWithStandardParameters(tunnelClient, host, msg);
            }
            else if ("Ralnevan_getRalnevanVendorId".equals(interfaceMethod))
            {
                Ralnevan_getRalnevanVendorId(tunnelClient, host, msg);
            }
            else if ("Ralnevan_getSDKVersion".equals(interfaceMethod))
            {
                Ralnevan_getSDKVersion(tunnelClient, host, msg);
            }
            else if ("People_getCurrentUser".equals(interfaceMethod))
            {
                People_getCurrentUser(tunnelClient, host, msg);
            }
            else if ("People_getUserForId".equals(interfaceMethod))
            {
                People_getUserForId(tunnelClient, host, msg);
            }
            else if ("People_getUsersForIds".equals(interfaceMethod))
            {
                People_getUsersForIds(tunnelClient, host, msg);
            }
            else if ("Profanity_checkProfanity".equals(interfaceMethod))
            {
                Profanity_checkProfanity(tunnelClient, host, msg);
            }
            else if ("RemoteNotification_sendToUser".equals(interfaceMethod))
            {
                RemoteNotification_sendToUser(tunnelClient, host, msg);
            }
            else if ("RemoteNotification_getRemoteNotificationsEnabled".equals(interfaceMethod))
            {
                RemoteNotification_getRemoteNotificationsEnabled(tunnelClient, host, msg);
            }
            else if ("RemoteNotification_setRemoteNotificationsEnabled".equals(interfaceMethod))
            {
                RemoteNotification_setRemoteNotificationsEnabled(tunnelClient, host, msg);
            }
            else if ("SocialService_executeLogin".equals(interfaceMethod))
            {
                SocialService_executeLogin(tunnelClient, host, msg);
            }
            else if ("SocialService_executeLoginWithParams".equals(interfaceMethod))
            {
                SocialService_executeLoginWithParams(tunnelClient, host, msg);
            }
            else if ("SocialService_executeLogout".equals(interfaceMethod))
            {
                SocialService_executeLogout(tunnelClient, host, msg);
            }
            else if ("SocialService_openUserProfile".equals(interfaceMethod))
            {
                SocialService_openUserProfile(tunnelClient, host, msg);
            }
            else if ("SocialService_showCommunityUI".equals(interfaceMethod))
            {
                SocialService_showCommunityUI(tunnelClient, host, msg);
            }
            else if ("SocialService_showCommunityButton".equals(interfaceMethod))
            {
                SocialService_showCommunityButton(tunnelClient, host, msg);
            }
            else if ("SocialService_hideCommunityButton".equals(interfaceMethod))
            {
                SocialService_hideCommunityButton(tunnelClient, host, msg);
            }
            else if ("SocialService_openBankDialog".equals(interfaceMethod))
            {
                SocialService_openBankDialog(tunnelClient, host, msg);
            }
            else if ("SocialService_showBalanceButton".equals(interfaceMethod))
            {
                SocialService_showBalanceButton(tunnelClient, host, msg);
            }
            else if ("SocialService_hideBalanceButton".equals(interfaceMethod))
            {
                SocialService_hideBalanceButton(tunnelClient, host, msg);
            }
            else if ("SocialService_getCurrentBalanceDetails".equals(interfaceMethod))
            {
                SocialService_getCurrentBalanceDetails(tunnelClient, host, msg);
            }
            else if ("SocialService_showPromotions".equals(interfaceMethod))
            {
                SocialService_showPromotions(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_getLeaderboardForId".equals(interfaceMethod))
            {
                GameLeaderboard_getLeaderboardForId(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_getLeaderboardsForIds".equals(interfaceMethod))
            {
                GameLeaderboard_getLeaderboardsForIds(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_getAllLeaderboards".equals(interfaceMethod))
            {
            	GameLeaderboard_getAllLeaderboards(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_getScoresForLeaderboard".equals(interfaceMethod))
            {
                GameLeaderboard_getScoresForLeaderboard(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_getScoreForLeaderboard".equals(interfaceMethod))
            {
                GameLeaderboard_getScoreForLeaderboard(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_updateCurrentUserScoreForLeaderboard".equals(interfaceMethod))
            {
            	GameLeaderboard_updateCurrentUserScoreForLeaderboard(tunnelClient, host, msg);
            }
            else if ("GameLeaderboard_deleteCurrentUserScoreForLeaderboard".equals(interfaceMethod))
            {
            	GameLeaderboard_deleteCurrentUserScoreForLeaderboard(tunnelClient, host, msg);
            }
            else if (interfaze.equals("JSUIWindow"))
            {
            	com.ralnevan.global.android.ui.webview.JSUIWindow.forTunnelMessage(host, method, msg);
            }
            else if (interfaze.equals("Notification"))
            {
            	if (method.equals("registerObserver"))
            	{ 
            		Notification_registerObserver_withMessage(tunnelClient, host, msg);
            	}
            	else if (method.equals("deregisterObserver"))
            	{ 
            		Notification_deregisterObserver_withMessage(tunnelClient, host, msg);
            	}
            	else if (method.equals("post"))
            	{
            		Notification_post_withMessage(tunnelClient, host, msg);
            	}
            }
            else
            {
            	// Unknown pairs are only logged; no reply goes back, so a page waiting on a
            	// callback id for such a call never hears about it.
            	MLog.e(TAG, "No handler for " + interfaze + "." + method);
            }
        }
    }

    /**
     * Forwards one page log line to the tunnel client's console sink. Unlike the other handlers,
     * it reads message and error as direct members of the message object rather than from
     * parameterValues, and it never sends a reply.
     */
    private static void Logger_log(RalnevanTunnelClient tunnelClient, Activity host, JSONObject msg)
    {
        String message = "";
        boolean error = false;

        try
        {
            // A missing message member ends the call after a log line, so nothing reaches
            // onConsoleMessage.
            message = msg.getString("message");
        }
        catch(JSONException ex)
        {
        	MLog.e(TAG, "Failed to get message.");
            return;
        }

        try
        {
            // getBoolean accepts JSON true or false and also those words as strings; when the
            // member is absent or holds anything else the exception is swallowed and error stays
            // false.
            error = msg.getBoolean("error");
        }
        catch(JSONException ex)
        {
            // the error flag is optional
        }

        // Example: message hi with error true is passed as ("hi", true), and message hi with no
        // error member is passed as ("hi", false).
        tunnelClient.onConsoleMessage(message, error);
    }
    
    /**
     * Fire-and-forget: the event name is the first element of parameterValues, and no callback is
     * built, so the page gets no reply on success or on failure.
     */
    private static void Analytics_reportEvent(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Analytics_reportEvent");
        JSONArray params = null;
        try {
            // getString yields the member as text, which is then parsed as a JSON array. A value
            // that does not parse as an array ends the handler after a log line.
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        
        final String eventString;
        try {
            // getFromJsonArray_String gives null for a position past the end or holding JSON null,
            // so an empty parameter array reaches reportAnalyticsEvent with a null name instead of
            // failing here.
            eventString = getFromJsonArray_String(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter eventString from incoming message: " + e.getMessage());
            return;
        }

        RalnevanImpl.reportAnalyticsEvent(eventString);
    }

    /**
     * Reads eventId, payload and playerState from positions 0, 1 and 2 and sends no reply. Since
     * missing string positions come back as null rather than throwing, a parameter array holding
     * only e1 still leads to reportGameEvent("e1", null, null).
     */
    private static void Analytics_reportGameEvent(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Analytics_reportGameEvent");
        JSONArray params = null;
        try {
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        
        final String eventId;
        try {
            eventId = getFromJsonArray_String(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter eventId from incoming message: " + e.getMessage());
            return;
        }
        
        final String payload;
        try {
            payload = getFromJsonArray_String(params, 1);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter payload from incoming message: " + e.getMessage());
            return;
        }
        
        final String playerState;
        try {
            // Each read is separate, so the first failing position is named in the log and the
            // later ones are never read.
            playerState = getFromJsonArray_String(params, 2);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter playerState from incoming message: " + e.getMessage());
            return;
        }

        // Called only after all three strings have been read; no result flows back to the page.
        RalnevanImpl.reportGameEvent(eventId, payload, playerState);
    }

    /**
     * Same single-string, reply-less shape as Analytics_reportEvent; the string at position 0 is
     * reported as the error text.
     */
    private static void Analytics_reportErrorEvent(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Analytics_reportErrorEvent");
        JSONArray params = null;
        try {
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        
        final String error;
        try {
            error = getFromJsonArray_String(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter error from incoming message: " + e.getMessage());
            return;
        }

        // A null error text is passed on as is when position 0 is missing or JSON null.
        RalnevanImpl.reportErrorEvent(error);
    }

    /**
     * Deletes stored entries for the key list at position 0 and replies with status, Error and the
     * keys the SDK reports as deleted. The reply's callback id goes through JSONObject.quote, so
     * characters such as quotes in the id are escaped; the Auth, Bank and later handlers instead
     * write the id between literal quote characters.
     */
    private static void Appdata_deleteEntriesForKeys(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Appdata_deleteEntriesForKeys");
        final JSONArray params;
        try {
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // index of the callback id in params: from "functions" if given, else the last parameter
        final int i;
        // optString returns an empty string when functions is absent, so the single empty check
        // below covers both a missing member and an empty one.
        String functions = msg.optString("functions");
            
        if (!"".equals(functions)) {
            try {
                // Example: functions holding [2] gives 2. An empty array or a non-numeric first
                // element gives -1, and then params.optString(-1, "-1") in the reply falls back to
                // the literal id -1. Text that is not an array ends the call with no reply.
                i = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e(TAG, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            // Example: params [["k1","k2"], "cb5"] with no functions has length 2, so i is 1 and
            // the reply carries callback cb5. An empty params array gives -1 and the fallback id
            // -1.
            i = params.length() - 1;
        }
        
        // Built before the arguments are decoded so that both the native result and a decoding
        // failure answer through the same reply code. With status ordinal S, a null Error and keys
        // [k1] the page receives {"parameterValues": [S, null, ["k1"]],"callback": "cb5"}; the
        // null comes from string concatenation of the null that composeJsonString_Error returns.
        Appdata.IDeleteEntriesCallback _callback_ = new Appdata.IDeleteEntriesCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> deletedKeys) {
                tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " 
                        + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(deletedKeys, tunnelClient.needsUnwrappingHelp()) + "],\"callback\": " + JSONObject.quote(params.optString(i, "-1")) + "}");
            }
        };
        
        final List<String> theKeys;
        try {
            // The list reader throws when position 0 is missing or is not an array, including JSON
            // null; the handler then replies through the invalid-parameter callback instead of
            // calling Appdata.
            theKeys = getFromJsonArray_ListString(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
            Appdata_deleteEntriesForKeys_callCallback(_callback_);
            return;
        }

        // From here on the reply is sent only when Appdata invokes the callback; this method
        // returns without waiting.
        Appdata.deleteEntries(theKeys, _callback_);
    }
    /**
     * Failure reply: error status, an invalid-argument Error and a null key list, which
     * composeJsonString_ListString writes as [] so the page still sees an array in the third slot.
     */
    private static void Appdata_deleteEntriesForKeys_callCallback(Appdata.IDeleteEntriesCallback callback) {
        callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_List());
    }

    /**
     * Reads the key list at position 0 and replies with status, Error, then keys and values, each
     * written as a JSON array of strings.
     */
    private static void Appdata_getEntriesForKeys(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Appdata_getEntriesForKeys");
        final JSONArray params;
        try {
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int i;
        String functions = msg.optString("functions");
            
        if (!"".equals(functions)) {
            try {
                i = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e(TAG, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            i = params.length() - 1;
        }
        
        // The reply has four values in a fixed order; the page side reads them by position, so
        // adding or reordering values here changes what every caller receives.
        Appdata.IGetEntriesCallback _callback_ = new Appdata.IGetEntriesCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keys, List<String> values) {
                tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " 
                        + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(keys, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(values, tunnelClient.needsUnwrappingHelp()) + "],\"callback\": " + JSONObject.quote(params.optString(i, "-1")) + "}");
            }
        };
        
        final List<String> theKeys;
        try {
            // A failure here sends the four-value failure reply synchronously, before this method
            // returns.
            theKeys = getFromJsonArray_ListString(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
            Appdata_getEntriesForKeys_callCallback(_callback_);
            return;
        }

        // Only reached with a non-null key list, because a JSON null at position 0 fails in the
        // list reader.
        Appdata.getEntries(theKeys, _callback_);
    }
    /**
     * Both lists are null in this reply and each is written as [], giving status, Error, [] and
     * [].
     */
    private static void Appdata_getEntriesForKeys_callCallback(Appdata.IGetEntriesCallback callback) {
        callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_List(), getInvalidParamValue_List());
    }

    /**
     * Reads keys from position 0 and values from position 1 as two separate string lists and
     * passes both to Appdata.updateEntries. Without a functions member the callback id is the
     * third element, e.g. [["a"], ["1"], "cb9"].
     */
    private static void Appdata_updateEntries(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Appdata_updateEntries");
        final JSONArray params;
        try {
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int i;
        String functions = msg.optString("functions");
            
        if (!"".equals(functions)) {
            try {
                i = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e(TAG, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            i = params.length() - 1;
        }
        
        // Replies with status, Error and the list of keys the SDK reports as updated, using the
        // same quoted callback id as the other Appdata handlers.
        Appdata.IUpdateEntriesCallback _callback_ = new Appdata.IUpdateEntriesCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> updatedKeys) {
                tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " 
                        + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(updatedKeys, tunnelClient.needsUnwrappingHelp()) + "],\"callback\": " + JSONObject.quote(params.optString(i, "-1")) + "}");
            }
        };
        
        final List<String> theKeys;
        try {
            theKeys = getFromJsonArray_ListString(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
            Appdata_updateEntries_callCallback(_callback_);
            return;
        }

        final List<String> theValues;
        try {
            // Reading stops at the first failing position, so a bad key list is reported without
            // the values ever being read.
            theValues = getFromJsonArray_ListString(params, 1);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theValues from incoming message: " + e.getMessage());
            Appdata_updateEntries_callCallback(_callback_);
            return;
        }

        // Both lists are known to be non-null here, because the list reader fails instead of
        // returning null for a JSON null element.
        Appdata.updateEntries(theKeys, theValues, _callback_);
    }
	
	/**
	 * Three-value failure reply: error status, invalid-argument Error and a null list written as
	 * [].
	 */
	private static void Appdata_updateEntries_callCallback(Appdata.IUpdateEntriesCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												getInvalidParamValue_List()
);
	}
	/**
	 * Passes the token string at position 0 to Auth.authorizeToken and replies with status, Error
	 * and a verifier string. Here and in the later handlers the callback id is appended between
	 * literal quote characters as it is, so an id made of letters and digits yields valid JSON.
	 */
	private static void Auth_authorizeToken(final RalnevanTunnelClient tunnelClient,
			final Activity host,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "Auth_authorizeToken");
		JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		
		// An absent functions member gives the empty string, which sends control to the
		// last-parameter branch.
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
			// Example: parameterValues ["tok", "cb1"] has length 2, so funcIndex is 1 and the
			// reply names cb1.
			funcIndex = parameterValues.length()-1;
		}
		
		// Copied into a final local because the anonymous callback can only capture effectively
		// final variables, and funcIndex is assigned in more than one branch.
		final int i = funcIndex;
		Auth.IAuthorizeTokenCallback callback = new Auth.IAuthorizeTokenCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String verifier) {
				String jsonStr = "{\"parameterValues\": [";

			    jsonStr += composeJsonString_SimpleAPIStatus(status,tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    jsonStr += composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp());
			    jsonStr += ", ";
			    // composeJsonString_String wraps the verifier in quotes and escapes it with
			    // JSONObject.quote, so any text the SDK returns stays inside one JSON string.
			    jsonStr += composeJsonString_String(verifier, tunnelClient.needsUnwrappingHelp());

			    // optString converts whatever sits at that position to text, so a numeric id 12 is
			    // sent back as "12".
			    jsonStr += "],\"callback\": \"" + parameterValues.optString(i, "-1") + "\"}";
			    tunnelClient.receiveMessage(jsonStr);
			}
		};
		String token;
		try {
			// A JSON null or missing token is passed to Auth as null rather than failing, because
			// the string reader maps both to null.
			token = getFromJsonArray_String(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter token from incoming message: " + e.getMessage());
			Auth_authorizeToken_callCallback(callback);
			return;
		}
		
		// The reply is sent only when Auth invokes the callback; this method returns right after
		// the call.
		Auth.authorizeToken(
												token,															callback		);
	}
	/**
	 * Failure reply: error status, invalid-argument Error and an empty verifier string, which
	 * composeJsonString_String writes as the two-character JSON text "".
	 */
	private static void Auth_authorizeToken_callCallback(Auth.IAuthorizeTokenCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												getInvalidParamValue_String()
);
	}
	/**
	 * Takes no arguments from parameterValues, so the array usually holds only the callback id.
	 * The host Activity and the callback are handed to Auth, and the reply carries only a
	 * cancelable status and an Error.
	 */
	private static void Auth_executeUserUpgrade(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
			// Example: parameterValues ["cb4"] gives index 0 and callback cb4; an empty array
			// gives -1 and the fallback id -1.
			funcIndex = parameterValues.length()-1;
		}
		
		final int i = funcIndex;
		// Cancelable statuses are written by their ordinal, like the simple ones, by
		// composeJsonString_CancelableAPIStatus.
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
						host,										callback		);
	}
	/**
	 * Two-value failure shape matching IExecuteUserUpgradeCallback: error cancelable status and an
	 * invalid-argument Error.
	 */
	private static void Auth_executeUserUpgrade_callCallback(Auth.IExecuteUserUpgradeCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
);
	}
	/**
	 * Reads key and value string lists from positions 0 and 1 and hands them to Auth together with
	 * the host Activity. Without a functions member, the callback id is at position 2.
	 */
	private static void Auth_executeUserUpgradeWithParams(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		// Same two-value reply as the parameterless upgrade: cancelable status and Error.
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
		};
		List<String> paramsKeys;
		try {
			// A JSON null key list fails here and gets the invalid-parameter reply, unlike a null
			// string position, which would be accepted.
			paramsKeys = getFromJsonArray_ListString(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter keys from incoming message: " + e.getMessage());
			Auth_executeUserUpgradeWithParams_callCallback(callback);
			return;
		}
		List<String> paramsValues;
		try {
			// Read only after the keys succeed; a failure here still replies once, through the
			// same helper.
			paramsValues = getFromJsonArray_ListString(parameterValues,1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter values from incoming message: " + e.getMessage());
			Auth_executeUserUpgradeWithParams_callCallback(callback);
			return;
		}
		
		Auth.executeUserUpgradeWithParams(
						host,										paramsKeys,										paramsValues,										callback		);
	}
	/**
	 * Error cancelable status plus invalid-argument Error, the same values as the parameterless
	 * upgrade's failure reply.
	 */
	private static void Auth_executeUserUpgradeWithParams_callCallback(Auth.IExecuteUserUpgradeWithParamsCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
);
	}
	/**
	 * Decodes an ItemData object at 0, an int quantity at 1 and a comment string at 2, then asks
	 * Debit to create a transaction for them. The reply carries a cancelable status, an Error and
	 * the resulting Transaction.
	 */
	private static void BankDebit_createTransactionForItem(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		// The Transaction slot is written through composeJsonString_Transaction, so a null
		// transaction appears as null in the reply.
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
		};
		ItemData itemToPurchase;
		try {
			// The object reader strips prefixed keys from the element and fills a new ItemData
			// from it. A non-object at position 0 throws and triggers the invalid-parameter reply.
			itemToPurchase = getFromJsonArray_ItemData(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter itemToPurchase from incoming message: " + e.getMessage());
			BankDebit_createTransactionForItem_callCallback(callback);
			return;
		}
		int quantity;
		try {
			// getInt truncates a JSON number with a fraction, so 2.9 becomes 2, and numeric text
			// such as "3" becomes 3. A non-numeric value throws.
			quantity = getFromJsonArray_int(parameterValues,1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter quantity from incoming message: " + e.getMessage());
			BankDebit_createTransactionForItem_callCallback(callback);
			return;
		}
		String comment;
		try {
			// A JSON null comment is passed to Debit as null rather than rejected.
			comment = getFromJsonArray_String(parameterValues,2);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter comment from incoming message: " + e.getMessage());
			BankDebit_createTransactionForItem_callCallback(callback);
			return;
		}
		
		// Only reached after all three parameters were read. The host Activity is passed along
		// with them.
		Debit.createTransactionForItem(
						host,										itemToPurchase,										quantity,										comment,										callback		);
	}
	/**
	 * Failure reply: error cancelable status, invalid-argument Error and a null Transaction.
	 * getInvalidParamValue_Transaction returns null because Transaction's class name differs from
	 * Error's, and the reply then shows null.
	 */
	private static void BankDebit_createTransactionForItem_callCallback(Debit.ICreateTransactionForItemCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Decodes the Transaction object at position 0 and asks Debit to open it. The reply carries a
	 * simple status, an Error and the transaction the SDK passes back; no Activity is handed over.
	 */
	private static void BankDebit_openTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		// Three-value reply: simple status ordinal, Error text, transaction text.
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
		};
		Transaction transaction;
		try {
			// A new Transaction is filled from the sanitized object, so its fields here come only
			// from what the page sent.
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_openTransaction_callCallback(callback);
			return;
		}
		
		// Transaction and callback are the only arguments; the host Activity is not involved in
		// opening.
		Debit.openTransaction(
												transaction,															callback		);
	}
	/**
	 * Failure shape: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankDebit_openTransaction_callCallback(Debit.IOpenTransactionCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Decodes the Transaction at position 0 and asks Debit to close it; the reply has the same
	 * three-value shape as open.
	 */
	private static void BankDebit_closeTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		// The callback id comes from the position chosen above and is captured by value in i.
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
		};
		Transaction transaction;
		try {
			// A missing position 0 throws from array.get and is answered with the
			// invalid-parameter reply.
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_closeTransaction_callCallback(callback);
			return;
		}
		
		// Closing needs no Activity; only the decoded transaction and the callback are passed.
		Debit.closeTransaction(
												transaction,															callback		);
	}
	/**
	 * Same failure values as the open handler: error simple status, invalid-argument Error, null
	 * Transaction.
	 */
	private static void BankDebit_closeTransaction_callCallback(Debit.ICloseTransactionCallback callback) {
		callback.onComplete(
												getInvalidParamValue_SimpleAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Unlike open, close and cancel, continuing a debit passes the host Activity to Debit and
	 * reports a cancelable status rather than a simple one.
	 */
	private static void BankDebit_continueTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		// The status slot is written by composeJsonString_CancelableAPIStatus, matching the
		// cancelable type this callback receives.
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
		};
		Transaction transaction;
		try {
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_continueTransaction_callCallback(callback);
			return;
		}
		
		// The host Activity comes first, then the decoded transaction and the callback.
		Debit.continueTransaction(
						host,										transaction,															callback		);
	}
	/**
	 * Failure values: error cancelable status, invalid-argument Error and a null Transaction.
	 */
	private static void BankDebit_continueTransaction_callCallback(Debit.IContinueTransactionCallback callback) {
		callback.onComplete(
												getInvalidParamValue_CancelableAPIStatus(),
												(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
												(Transaction)getInvalidParamValue_Transaction()
);
	}
	/**
	 * Decodes the Transaction at position 0 and asks Debit to cancel it. The reply is a simple
	 * status, an Error and the transaction.
	 */
	private static void BankDebit_cancelTransaction(	final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		// Simple status here, unlike continue; the page reads the first value with the status set
		// for this method.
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
		};
		Transaction transaction;
		try {
			transaction = getFromJsonArray_Transaction(parameterValues,0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + e.getMessage());
			BankDebit_cancelTransaction_callCallback(callback);
			return;
		}
		
		// Cancelling passes no Activity, only the transaction and callback.
		Debit.cancelTransaction(
												transaction,															callback		);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankDebit_cancelTransaction_callCallback(Debit.ICancelTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Looks a debit transaction up by the id string at position 0. The reply is built with a
	 * StringBuilder and has the same text shape as the replies that use string concatenation.
	 */
	private static void BankDebit_getTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity host,
			JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankDebit_getTransaction");
		
		final JSONArray parameterValues;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch (final JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " +
					e.getMessage());
			return;
		}

		// Final and definitely assigned on every path that does not return, so the anonymous
		// callback below can capture it directly.
		final int callbackPos;
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
			} catch (final JSONException e) {
				MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " +
						e.getMessage());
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
					// Appends status, Error and transaction in that order, then writes the
					// callback id between two literal quote characters.
					StringBuilder sb = new StringBuilder();
					sb.append("{\"parameterValues\": [");
					sb.append(composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()));
					sb.append(", ").append(composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp()));
					sb.append("],\"callback\": \"");
					// optString falls back to "-1" when callbackPos is -1 or past the end, so the
					// page still gets a callback member.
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
			BankDebit_getTransaction_callCallback(callback);
			return;
		}
		// A null transactionId, from a JSON null or missing position, reaches Debit.getTransaction
		// unchanged.
		Debit.getTransaction(transactionId, callback);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankDebit_getTransaction_callCallback(Debit.IGetTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Looks up one inventory item by the id string at position 0 and replies with status, Error
	 * and the ItemData.
	 */
	private static void BankInventory_getItemForId(final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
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
					// The ItemData slot is written by composeJsonString_ItemData, so a null item
					// comes out as null.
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
		// Reached for any string position result, including null for a missing id.
		Inventory.getItemForId(itemId, callback);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null ItemData;
	 * getInvalidParamValue_ItemData returns null because the class names differ.
	 */
	private static void BankInventory_getItemForId_callCallback(Inventory.IGetItemForIdCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (ItemData)getInvalidParamValue_ItemData());
	}

	/**
	 * Looks up several inventory items by the id list at position 0 and replies with status, Error
	 * and the list of ItemData.
	 */
	private static void BankInventory_getItemsForIds(final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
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
					// A null or empty item list is written as []; each element uses its own tunnel
					// or plain JSON form according to needsUnwrappingHelp.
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
		// Only reached with a non-null id list, since a JSON null at position 0 fails in the list
		// reader.
		Inventory.getItemsForIds(itemIds, callback);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null list, written as []
	 * in the reply.
	 */
	private static void BankInventory_getItemsForIds_callCallback(Inventory.IGetItemsForIdsCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_List());
	}

	/**
	 * Takes the same three arguments as BankDebit_createTransactionForItem, item at 0, quantity at
	 * 1 and comment at 2, but goes to Purchase and reports a simple status instead of a cancelable
	 * one.
	 */
	private static void BankPurchase_createTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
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

		final ItemData itemToPurchase;
		try {
			// Non-object input at position 0 throws from getJSONObject and is answered with the
			// invalid-parameter reply.
			itemToPurchase =
				getFromJsonArray_ItemData(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter itemToPurchase from incoming message: " +
					e.getMessage());
			BankPurchase_createTransaction_callCallback(callback);
			return;
		}
		final int quantity;
		try {
			// Same int rules as elsewhere: fractions are truncated and numeric text is converted.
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
			// Without a functions member the callback id sits at position 3, e.g. [item, 2,
			// "note", "cb6"].
			comment =
				getFromJsonArray_String(parameterValues, 2);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter comment from incoming message: " +
					e.getMessage());
			BankPurchase_createTransaction_callCallback(callback);
			return;
		}
		// The host Activity is passed first, as in the debit create call.
		Purchase.createTransaction(host, itemToPurchase, quantity, comment, callback);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankPurchase_createTransaction_callCallback(Purchase.ICreateTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Closes a purchase transaction, taking a Transaction at position 0 and an invoice id string
	 * at 1. Without functions the callback id is the third element.
	 */
	private static void BankPurchase_closeTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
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
			// The transaction is rebuilt from the page's object before the invoice id is read, so
			// a bad transaction is reported first.
			transaction =
				getFromJsonArray_Transaction(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " +
					e.getMessage());
			BankPurchase_closeTransaction_callCallback(callback);
			return;
		}
		final String invoiceId;
		try {
			// A JSON null invoice id is passed on as null rather than rejected.
			invoiceId =
				getFromJsonArray_String(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter invoiceId from incoming message: " +
					e.getMessage());
			BankPurchase_closeTransaction_callCallback(callback);
			return;
		}
		// No Activity is needed to close a purchase; only the two values and the callback are
		// passed.
		Purchase.closeTransaction(transaction, invoiceId, callback);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankPurchase_closeTransaction_callCallback(Purchase.ICloseTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Continues a purchase transaction at position 0, passing the host Activity, and reports a
	 * cancelable status like the debit continue handler.
	 */
	private static void BankPurchase_continueTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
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
					// The cancelable status ordinal fills the first slot, followed by Error and
					// transaction.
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
		// Host Activity, transaction, then callback, in that order.
		Purchase.continueTransaction(host, transaction, callback);
	}

	/**
	 * Failure values: error cancelable status, invalid-argument Error and a null Transaction.
	 */
	private static void BankPurchase_continueTransaction_callCallback(Purchase.IContinueTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_CancelableAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}

	/**
	 * Cancels the purchase transaction decoded from position 0 and replies with a simple status,
	 * Error and the transaction.
	 */
	private static void BankPurchase_cancelTransaction(final RalnevanTunnelClient tunnelClient,
			final Activity host,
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
		String functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {
			try {
				callbackPos = new JSONArray(functions).optInt(0, -1);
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
		// Only the transaction and the callback are passed; no Activity is involved.
		Purchase.cancelTransaction(transaction, callback);
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankPurchase_cancelTransaction_callCallback(Purchase.ICancelTransactionCallback callback) {
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}
	
	/**
	 * Looks a purchase transaction up by its id string at position 0; the flow matches
	 * BankDebit_getTransaction but goes to Purchase.
	 */
	private static void BankPurchase_getTransaction(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "BankPurchase_getTransaction");
		JSONArray parameterValues;
		try {
			// Read as text first and then parsed, so a member that is not array text ends the call
			// without a reply.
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
		
		// The reply is built in one concatenation; the three values are separated by comma and
		// space, and the callback id is placed between literal quotes.
		Purchase.IGetTransactionCallback _callback_ = new Purchase.IGetTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Transaction(transaction, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		String transactionId;
		try {
			// A missing or JSON null id position gives null instead of an exception.
			transactionId = getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter transactionId from incoming message: " + e.getMessage());
			BankPurchase_getTransaction_callCallback(_callback_);
			return;
		}
		Purchase.getTransaction(transactionId, _callback_);
	}
	/**
	 * Failure values: error simple status, invalid-argument Error and a null Transaction.
	 */
	private static void BankPurchase_getTransaction_callCallback(Purchase.IGetTransactionCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Transaction)getInvalidParamValue_Transaction());
	}
	/**
	 * Takes no arguments and asks Purchase for its unfinished item transactions. The reply's third
	 * value is that list, written as [] when the SDK passes null or an empty list.
	 */
	private static void BankPurchase_getUnfinishedItemTransactions(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		
		// Each transaction in the list goes through composeJsonString_Transaction, so null entries
		// appear as null inside the array.
		Purchase.IGetUnfinishedItemTransactionsCallback _callback_ = new Purchase.IGetUnfinishedItemTransactionsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<Transaction> transactions) {
				// Example: two transactions give [t1,t2] as the third value, where t1 and t2 are
				// their JSON forms.
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_ListTransaction(transactions, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		// There are no arguments to decode, so no invalid-parameter path precedes this call.
		Purchase.getUnfinishedItemTransactions(_callback_);
	}
	/**
	 * Same failure shape as the other list replies: error simple status, invalid-argument Error
	 * and a null list cast to the transaction list type.
	 */
	private static void BankPurchase_getUnfinishedItemTransactions_callCallback(Purchase.IGetUnfinishedItemTransactionsCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (List<Transaction>)getInvalidParamValue_List());
	}
	/**
	 * Starts the SDK from five positional arguments: a ServerMode ordinal followed by app id, app
	 * version, consumer key and consumer secret strings. There is no callback and no functions
	 * lookup, so the outcome is visible only in the log.
	 */
	private static void Ralnevan_initializeRalnevanWithStandardParameters(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
			// The environment arrives as an enum ordinal: 0 selects ServerMode.values()[0], while
			// a negative value or one at or past the constant count throws and ends the handler.
			serverEnvironment = getFromJsonArray_ServerMode(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter serverEnvironment from incoming message: " + e.getMessage());
			return;
		}
		String appId;
		try {
			// String positions that hold JSON null are accepted as null and passed to initialize.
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
		// The host Activity goes first, followed by the decoded values in the same order they were
		// read.
		Ralnevan.initialize(host, serverEnvironment, appId, appVersion, consumerKey, consumerSecret);
	}
	
	/**
	 * Takes no arguments and replies with status, Error and the vendor id string, which
	 * composeJsonString_String quotes and escapes.
	 */
	private static void Ralnevan_getRalnevanVendorId(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		
		// The id slot is always a quoted string when the SDK passes non-null text.
		RalnevanImpl.IGetRalnevanVendorIdCallback _callback_ = new RalnevanImpl.IGetRalnevanVendorIdCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String mvid) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_String(mvid, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		// The reply is sent only when RalnevanImpl invokes the callback.
		RalnevanImpl.getRalnevanVendorId(_callback_);
	}
	/**
	 * Failure shape with an empty id string: error simple status, invalid-argument Error and "".
	 */
	private static void Ralnevan_getRalnevanVendorId_callCallback(RalnevanImpl.IGetRalnevanVendorIdCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_String());
	}
	/**
	 * Same pattern as Ralnevan_getRalnevanVendorId. The result is the SDK version string.
	 */
	private static void Ralnevan_getSDKVersion(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
		// Takes no arguments and replies with status, Error and the SDK version string; the reply
		// is built the same way as the vendor id reply.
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
		
		// The version string goes through composeJsonString_String and arrives at the page as one
		// quoted JSON string.
		RalnevanImpl.IGetSDKVersionCallback _callback_ = new RalnevanImpl.IGetSDKVersionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String sdkVersion) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_String(sdkVersion, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		// No arguments are decoded, so the only way to reply is through this call's callback.
		RalnevanImpl.getSDKVersion(_callback_);
	}
	/**
	 * Failure shape: error simple status, invalid-argument Error and an empty version string.
	 */
	private static void Ralnevan_getSDKVersion_callCallback(RalnevanImpl.IGetSDKVersionCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_String());
	}
	/**
	 * Takes no arguments and replies with status, Error and the current user, serialised by
	 * composeJsonString_User or written as null when the SDK passes none.
	 */
	private static void People_getCurrentUser(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		
		// The user is written in its tunnel form or plain JSON form according to
		// needsUnwrappingHelp.
		People.IGetCurrentUserCallback _callback_ = new People.IGetCurrentUserCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_User(user, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		// The callback id index was fixed above from functions or the last position; with
		// parameterValues ["cb2"] it is 0.
		People.getCurrentUser(_callback_);
	}
	/**
	 * Failure values: error simple status, invalid-argument Error and a null User.
	 */
	private static void People_getCurrentUser_callCallback(People.IGetCurrentUserCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (User)getInvalidParamValue_User());
	}
	/**
	 * Fetches one user by the id string at position 0 through People.getUser and replies with
	 * status, Error and that user.
	 */
	private static void People_getUserForId(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_User(user, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		String userId;
		try {
			// A JSON null or missing id becomes null and is passed on as is.
			userId = getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + e.getMessage());
			People_getUserForId_callCallback(_callback_);
			return;
		}
		// The tunnel method name and the People method name differ, so the dispatcher key
		// People_getUserForId leads here.
		People.getUser(userId, _callback_);
	}
	/**
	 * Failure values: error simple status, invalid-argument Error and a null User.
	 */
	private static void People_getUserForId_callCallback(People.IGetUserCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (User)getInvalidParamValue_User());
	}
	/**
	 * Fetches several users by the id list at position 0 through People.getUsers and replies with
	 * status, Error and the user list.
	 */
	private static void People_getUsersForIds(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<User> users) {
				// The user list is written through composeJsonString_ListUser, so a null or empty
				// list appears as [].
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_ListUser(users, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		List<String> userIds;
		try {
			// A JSON null at position 0 fails in the list reader and gets the invalid-parameter
			// reply.
			userIds = getFromJsonArray_ListString(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter userIds from incoming message: " + e.getMessage());
			People_getUsersForIds_callCallback(_callback_);
			return;
		}
		// The decoded list and the callback are the only arguments.
		People.getUsers(userIds, _callback_);
	}
	/**
	 * Failure values: error simple status, invalid-argument Error and a null list, written as [].
	 */
	private static void People_getUsersForIds_callCallback(People.IGetUsersCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (List<User>)getInvalidParamValue_List());
	}
	/**
	 * Checks the text at position 0 for profanity and replies with status, Error and the boolean
	 * textIsValid, written as true or false.
	 */
	private static void Profanity_checkProfanity(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
				// composeJsonString_boolean writes the bare words true or false, which are valid
				// JSON literals.
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())   + ", " + composeJsonString_boolean(textIsValid, tunnelClient.needsUnwrappingHelp())  + "],"
						+ "\"callback\": \"" + parameterValues.optString(i,"-1") + "\"}");
			}
		};
		String text;
		try {
			// A JSON null text is passed to the check as null.
			text = getFromJsonArray_String(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter text from incoming message: " + e.getMessage());
			Profanity_checkProfanity_callCallback(_callback_);
			return;
		}
		// The reply is sent only when the Profanity callback fires.
		Profanity.checkProfanity(text, _callback_);
	}
	/**
	 * The boolean placeholder is false, so a decoding failure gives the page error status together
	 * with textIsValid false.
	 */
	private static void Profanity_checkProfanity_callCallback(Profanity.ICheckProfanityCallback _callback_) {
		 _callback_.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_boolean());
	}

	/**
	 * Decodes nine arguments in order: a User, the message, an int badge, sound, collapseKey,
	 * style, iconUrl, and the extra key and extra value lists. It stops at the first failure with
	 * the invalid-parameter reply. Without functions the callback id is the tenth element, at
	 * index 9.
	 */
	private static void RemoteNotification_sendToUser(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "RemoteNotification_sendToUser");
		JSONArray parameterValues = null;
		try {
			parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
		} catch(JSONException e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
			return;
		}
		// The -1 start value is always overwritten by one of the two branches below, unless the
		// method returns first.
		int tmpCallbackIndex = -1;
		String functions = null;
		functions = incomingMsg.optString("functions");
		if (!"".equals(functions)) {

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
		// Final alias captured by the anonymous callback below.
		final JSONArray _parameterValues_ = parameterValues;
		// Reply: simple status, Error and the response object, or null when the SDK passes none.
		RemoteNotification.ISendToUserCallback callback = new RemoteNotification.ISendToUserCallback() {
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, RemoteNotificationResponse response) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_RemoteNotificationResponse(response, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		User user = null;
		try {
			// The User is rebuilt from the page's object with its prefixed keys stripped; a
			// non-object at position 0 fails.
			user = getFromJsonArray_User(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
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
			// The badge follows the usual int rules: fractions are truncated and numeric text is
			// converted.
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
			// The two extra lists are read independently from positions 7 and 8; a JSON null in
			// either fails, because the list reader requires an array.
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
		
		// All nine values are passed in the same order they were read, followed by the callback.
		RemoteNotification.sendToUser(user, message, badge, sound, collapseKey, style, iconUrl, extraKeys, extraValues, callback);
	}
	
	/**
	 * Failure values: error simple status, invalid-argument Error and a null
	 * RemoteNotificationResponse, since that class name differs from Error's.
	 */
	private static void RemoteNotification_sendToUser_callCallback(RemoteNotification.ISendToUserCallback callback) {
		callback.onComplete(
			getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
			(RemoteNotificationResponse)getInvalidParamValue_RemoteNotificationResponse()
		);
	}
	
	/**
	 * Takes no arguments and replies with status, Error and a boolean saying whether remote
	 * notifications are enabled.
	 */
	private static void RemoteNotification_getRemoteNotificationsEnabled(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		if (!"".equals(functions)) {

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
		final JSONArray _parameterValues_ = parameterValues;
		// The boolean slot is written as a bare true or false.
		RemoteNotification.IGetRemoteNotificationsEnabledCallback callback = new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean canBeNotified) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_boolean(canBeNotified, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		
		// With no arguments to decode, this call is made for every message that gets past the
		// array and functions parsing.
		RemoteNotification.getRemoteNotificationsEnabled(callback);
	}
	
	/**
	 * Failure shape: error simple status, invalid-argument Error and false.
	 */
	private static void RemoteNotification_getRemoteNotificationsEnabled_callCallback(RemoteNotification.IGetRemoteNotificationsEnabledCallback callback) {
		callback.onComplete(
			getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(),
			getInvalidParamValue_boolean()
		);
	}
	
	/**
	 * Sets the remote notification switch from the boolean at position 0 and replies with status
	 * and Error only.
	 */
	private static void RemoteNotification_setRemoteNotificationsEnabled(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		if (!"".equals(functions)) {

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
		final JSONArray _parameterValues_ = parameterValues;
		// Two-value reply: simple status ordinal and Error text.
		RemoteNotification.ISetRemoteNotificationsEnabledCallback callback = new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		boolean enabled = false;
		try {
			// getBoolean accepts JSON true or false and also those words as strings in any letter
			// case; a number such as 1 throws and triggers the invalid-parameter reply.
			enabled = getFromJsonArray_boolean(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter enabled from incoming message: " + e.getMessage());
			RemoteNotification_setRemoteNotificationsEnabled_callCallback(callback);
			return;
		}
		
		// Only reached with a successfully decoded boolean; the default false above is never
		// passed on its own.
		RemoteNotification.setRemoteNotificationsEnabled(enabled, callback);
	}
	
	/**
	 * Two-value failure shape: error simple status and invalid-argument Error.
	 */
	private static void RemoteNotification_setRemoteNotificationsEnabled_callCallback(RemoteNotification.ISetRemoteNotificationsEnabledCallback callback) {
		callback.onComplete(
			getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * Takes no arguments and starts a login through Service with the host Activity; the reply has
	 * a cancelable status and an Error.
	 */
	private static void SocialService_executeLogin(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		if (!"".equals(functions)) {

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
		final JSONArray _parameterValues_ = parameterValues;
		// Cancelable status ordinal first, then Error.
		Service.IExecuteLoginCallback callback = new Service.IExecuteLoginCallback() {
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_CancelableAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		
		// The Activity and callback are handed over; the result arrives later through the
		// callback.
		Service.executeLogin(host, callback);
	}
	
	/**
	 * Failure shape: error cancelable status and invalid-argument Error.
	 */
	private static void SocialService_executeLogin_callCallback(Service.IExecuteLoginCallback callback) {
		callback.onComplete(
			getInvalidParamValue_CancelableAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * Reads key and value string lists from positions 0 and 1 and starts a login with them and the
	 * host Activity. Without functions the callback id is at position 2.
	 */
	private static void SocialService_executeLoginWithParams(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		if (!"".equals(functions)) {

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
		final JSONArray _parameterValues_ = parameterValues;
		// Same two-value reply as the parameterless login.
		Service.IExecuteLoginWithParamsCallback callback = new Service.IExecuteLoginWithParamsCallback() {
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_CancelableAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		List<String> keys = null;
		try {
			// A JSON null key list fails here rather than being passed on as null.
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
		
		// Keys and values go over as two separate lists, in the order read.
		Service.executeLoginWithParams(host, keys, values, callback);
	}
	
	/**
	 * Failure shape: error cancelable status and invalid-argument Error.
	 */
	private static void SocialService_executeLoginWithParams_callCallback(Service.IExecuteLoginWithParamsCallback callback) {
		callback.onComplete(
			getInvalidParamValue_CancelableAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * Takes no arguments and logs out through Service with the host Activity; the reply has a
	 * simple status and an Error.
	 */
	private static void SocialService_executeLogout(final RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
		if (!"".equals(functions)) {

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
		final JSONArray _parameterValues_ = parameterValues;
		// Simple status here, unlike the login handlers' cancelable one.
		Service.IExecuteLogoutCallback callback = new Service.IExecuteLogoutCallback() {
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + _parameterValues_.optString(callbackIndex, "-1") + "\"}");
			}
		};
		
		// The result reaches the page only when Service invokes the callback.
		Service.executeLogout(host, callback);
	}
	
	/**
	 * Failure shape: error simple status and invalid-argument Error.
	 */
	private static void SocialService_executeLogout_callCallback(Service.IExecuteLogoutCallback callback) {
		callback.onComplete(
			getInvalidParamValue_SimpleAPIStatus(),
			(com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error()
		);
	}
	
	/**
	 * Opens the profile of the User decoded from position 0. No callback is built, so neither
	 * success nor a decoding failure is reported to the page.
	 */
	private static void SocialService_openUserProfile(RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
			// A non-object at position 0 ends the call after a log line.
			user = getFromJsonArray_User(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
			return;
		}
		
		// The host Activity and the decoded user are the only arguments.
		Service.openUserProfile(host, user);
	}
	
	/**
	 * Ignores the message contents and shows the community UI on the host Activity; no reply is
	 * sent.
	 */
	private static void SocialService_showCommunityUI(RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_showCommunityUI");

		
		Service.showCommunityUI(host);
	}
	
	/**
	 * Shows the community button at a Gravity given as an enum ordinal at position 0, with a theme
	 * string at 1. It sends no reply, so decoding failures are only logged.
	 */
	private static void SocialService_showCommunityButton(RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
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
			// Example: 0 selects Service.Gravity.values()[0]; a value outside the constant range
			// or a non-integer such as 1.5 throws.
			gravity = getFromJsonArray_Gravity(parameterValues, 0);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter gravity from incoming message: " + e.getMessage());
			return;
		}
		String theme = null;
		try {
			// A JSON null theme is passed on as null.
			theme = getFromJsonArray_String(parameterValues, 1);
		} catch (Exception e) {
			MLog.e("MBJSAPITunnel", "Failed to get parameter theme from incoming message: " + e.getMessage());
			return;
		}
		
		// Called only after both positions decode.
		Service.showCommunityButton(host, gravity, theme);
	}
	
	/**
	 * Ignores the message and hides the community button; no reply is sent.
	 */
	private static void SocialService_hideCommunityButton(RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_hideCommunityButton");

		
		Service.hideCommunityButton(host);
	}
	
	/**
	 * Ignores the message and opens the bank dialog on the host Activity; no reply is sent.
	 */
	private static void SocialService_openBankDialog(RalnevanTunnelClient tunnelClient, Activity host, final JSONObject incomingMsg) {
		MLog.v("MBJSAPITunnel", "SocialService_openBankDialog");

		
		Service.openBankDialog(host);
	}
	

    // API Methods
    private static void SocialService_showBalanceButton(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        // Shows the balance button at an x, y, width and height rectangle read as ints from
        // positions 0 to 3, then replies with status and Error. Without functions the callback id
        // is at position 4.
        MLog.v("MBJSAPITunnel", "SocialService_showBalanceButton");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        // isEmpty on the optString result also covers a missing functions member, because
        // optString returns an empty string then.
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        // Copied into a final local so the anonymous callback can capture the index assigned in
        // two branches.
        final int i = callbackIndex;

        // Two-value reply: simple status ordinal and Error text.
        Service.IShowBalanceButtonCallback _callback_ = new Service.IShowBalanceButtonCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())
                        + "],\"callback\": \"" + _paramsJson.optString(i, "-1") + "\"}");
            }
        };

        // Parameter 0: x: int
        int x;
        try {
            // Each int follows the usual getInt rules: fractions are truncated and numeric text is
            // converted.
            x = getFromJsonArray_int(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter x from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_showBalanceButton_callCallback(_callback_);
            return;
        }

        // Parameter 1: y: int
        int y;
        try {
            y = getFromJsonArray_int(_paramsJson, 1);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter y from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_showBalanceButton_callCallback(_callback_);
            return;
        }

        // Parameter 2: width: int
        int width;
        try {
            width = getFromJsonArray_int(_paramsJson, 2);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter width from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_showBalanceButton_callCallback(_callback_);
            return;
        }

        // Parameter 3: height: int
        int height;
        try {
            height = getFromJsonArray_int(_paramsJson, 3);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter height from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_showBalanceButton_callCallback(_callback_);
            return;
        }

        // The four ints are passed as read; no range or sign checks are applied in this handler.
        com.ralnevan.global.android.social.common.Service.showBalanceButton(host, x, y, width, height, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void SocialService_showBalanceButton_callCallback(Service.IShowBalanceButtonCallback callback) {
        // Two-value failure shape: error simple status and invalid-argument Error.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error()
        );
    }

    /**
     * Ignores the message and hides the balance button; no reply is sent.
     */
    private static void SocialService_hideBalanceButton(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "SocialService_hideBalanceButton");

        com.ralnevan.global.android.social.common.Service.hideBalanceButton(host);
    }

    /**
     * Reads an imageHeight int at position 0 and asks Service for balance details. The reply has
     * six values: status, Error, an int imageWidth and three strings for the currency name,
     * currency icon URL and balance image URL.
     */
    private static void SocialService_getCurrentBalanceDetails(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "SocialService_getCurrentBalanceDetails");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        final int i = callbackIndex;

        // Each of the three strings is quoted separately, and imageWidth is written as a bare
        // number.
        Service.IGetCurrentBalanceDetailsCallback _callback_ = new Service.IGetCurrentBalanceDetailsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, int imageWidth, String currencyName, String currencyIconUrl, String balanceImageUrl) {
                // Example with width 64 and three texts n, i and b: [S, null, 64, "n", "i", "b"],
                // where S is the status ordinal and null stands for the absent Error.
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_int(imageWidth, tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_String(currencyName, tunnelClient.needsUnwrappingHelp())
                        + ", "
                        + MBJSAPITunnel.composeJsonString_String(currencyIconUrl, tunnelClient.needsUnwrappingHelp())
                        + ", "
                        + MBJSAPITunnel.composeJsonString_String(balanceImageUrl, tunnelClient.needsUnwrappingHelp())
                        + "],\"callback\": \"" + _paramsJson.optString(i, "-1") + "\"}");
            }
        };

        // Parameter 0: imageHeight: int
        int imageHeight;
        try {
            // Without functions the callback id follows at position 1.
            imageHeight = getFromJsonArray_int(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter imageHeight from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_getCurrentBalanceDetails_callCallback(_callback_);
            return;
        }

        // The reply is sent only when Service invokes the callback.
        com.ralnevan.global.android.social.common.Service.getCurrentBalanceDetails(imageHeight, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void SocialService_getCurrentBalanceDetails_callCallback(Service.IGetCurrentBalanceDetailsCallback callback) {
        // Placeholders: 0 for imageWidth and empty strings for the three texts, each written as ""
        // in the reply.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_int(),
            getInvalidParamValue_String(),
            getInvalidParamValue_String(),
            getInvalidParamValue_String()
        );
    }

    /**
     * Reads key and value string lists from positions 0 and 1 and shows promotions on the host
     * Activity. The reply uses a dismissable status, written by its ordinal like the other status
     * types.
     */
    private static void SocialService_showPromotions(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "SocialService_showPromotions");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        final int i = callbackIndex;

        // Two-value reply: dismissable status ordinal and Error text.
        Service.IShowPromotionsCallback _callback_ = new Service.IShowPromotionsCallback() {
            @Override
            public void onComplete(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // composeJsonString_DismissableAPIStatus is used here because the callback
                // receives a dismissable status, not a simple one.
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_DismissableAPIStatus(status,
                        tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())
                        + "],\"callback\": \"" + _paramsJson.optString(i, "-1") + "\"}");
            }
        };

        // Parameter 0: keys: java.util.List<String>
        List<String> keys;
        try {
            // A JSON null at either list position fails and gets the invalid-parameter reply.
            keys = getFromJsonArray_ListString(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter keys from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_showPromotions_callCallback(_callback_);
            return;
        }

        // Parameter 1: values: java.util.List<String>
        List<String> values;
        try {
            values = getFromJsonArray_ListString(_paramsJson, 1);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter values from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_showPromotions_callCallback(_callback_);
            return;
        }

        // Host Activity, both lists and the callback, in that order.
        com.ralnevan.global.android.social.common.Service.showPromotions(host, keys, values, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void SocialService_showPromotions_callCallback(Service.IShowPromotionsCallback callback) {
        // Failure shape: error dismissable status and invalid-argument Error.
        callback.onComplete(
            getInvalidParamValue_DismissableAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error()
        );
    }


    /**
     * Fetches one leaderboard by the id string at position 0 and replies with status, Error and
     * the GameLeaderboard.
     */
    private static void GameLeaderboard_getLeaderboardForId(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "GameLeaderboard_getLeaderboardForId");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        final int i = callbackIndex;

        // The leaderboard slot is written in tunnel or plain JSON form according to
        // needsUnwrappingHelp, or as null.
        Leaderboard.IGetLeaderboardCallback _callback_ = new Leaderboard.IGetLeaderboardCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, GameLeaderboard leaderboard) {
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_GameLeaderboard(leaderboard,
                        tunnelClient.needsUnwrappingHelp()) + "],\"callback\": \"" + _paramsJson.optString(i, "-1")
                        + "\"}");
            }
        };

        // Parameter 0: leaderboardId: String
        String leaderboardId;
        try {
            // A JSON null or missing id becomes null and is still passed to
            // Leaderboard.getLeaderboard.
            leaderboardId = getFromJsonArray_String(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboardId from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getLeaderboardForId_callCallback(_callback_);
            return;
        }

        // The reply goes out only when the Leaderboard callback fires.
        com.ralnevan.global.android.social.common.Leaderboard.getLeaderboard(leaderboardId, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getLeaderboardForId_callCallback(Leaderboard.IGetLeaderboardCallback callback) {
        // Failure values: error simple status, invalid-argument Error and a null GameLeaderboard,
        // because that class name differs from Error's.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            (GameLeaderboard) getInvalidParamValue_GameLeaderboard()
        );
    }

    /**
     * Fetches several leaderboards by the id list at position 0 and replies with status, Error and
     * the list.
     */
    private static void GameLeaderboard_getLeaderboardsForIds(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "GameLeaderboard_getLeaderboardsForIds");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        final int i = callbackIndex;

        // The list is written through composeJsonString_ListGameLeaderboard, so a null or empty
        // list appears as [].
        Leaderboard.IGetLeaderboardsCallback _callback_ = new Leaderboard.IGetLeaderboardsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, java.util.List<GameLeaderboard> leaderboards) {
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_ListGameLeaderboard(leaderboards,
                        tunnelClient.needsUnwrappingHelp()) + "],\"callback\": \"" + _paramsJson.optString(i, "-1")
                        + "\"}");
            }
        };

        // Parameter 0: leaderboardIds: java.util.List<String>
        List<String> leaderboardIds;
        try {
            // A JSON null at position 0 fails in the list reader.
            leaderboardIds = getFromJsonArray_ListString(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboardIds from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getLeaderboardsForIds_callCallback(_callback_);
            return;
        }

        com.ralnevan.global.android.social.common.Leaderboard.getLeaderboards(leaderboardIds, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getLeaderboardsForIds_callCallback(Leaderboard.IGetLeaderboardsCallback callback) {
        // Failure values: error simple status, invalid-argument Error and a null list, written as
        // [].
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_List()
        );
    }

    /**
     * Takes no arguments and asks for all leaderboards; the reply has status, Error and the
     * leaderboard list.
     */
    private static void GameLeaderboard_getAllLeaderboards(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "GameLeaderboard_getAllLeaderboards");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        final int i = callbackIndex;

        // Same reply shape as getLeaderboardsForIds.
        Leaderboard.IGetAllLeaderboardsCallback _callback_ = new Leaderboard.IGetAllLeaderboardsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, java.util.List<GameLeaderboard> leaderboards) {
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_ListGameLeaderboard(leaderboards,
                        tunnelClient.needsUnwrappingHelp()) + "],\"callback\": \"" + _paramsJson.optString(i, "-1")
                        + "\"}");
            }
        };

        // No arguments are decoded, so this call is reached whenever the array and functions
        // parsing succeed.
        com.ralnevan.global.android.social.common.Leaderboard.getAllLeaderboards(_callback_);

    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getAllLeaderboards_callCallback(Leaderboard.IGetAllLeaderboardsCallback callback) {
        // Failure shape: error simple status, invalid-argument Error and a null list.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_List()
        );
    }

    /**
     * Reads a GameLeaderboard object at 0, an int count at 1 and an int startIndex at 2, and asks
     * for scores; the reply carries the score list.
     */
    private static void GameLeaderboard_getScoresForLeaderboard(final RalnevanTunnelClient tunnelClient, Activity host, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "GameLeaderboard_getScoresForLeaderboard");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = _paramsJson.length() - 1;
        }

        final int i = callbackIndex;

        // The score list is written through composeJsonString_ListScore; a null or empty list
        // appears as [].
        Leaderboard.IGetScoresCallback _callback_ = new Leaderboard.IGetScoresCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<Score> scores) {
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "
                        + MBJSAPITunnel.composeJsonString_ListScore(scores, tunnelClient.needsUnwrappingHelp())
                        + "],\"callback\": \"" + _paramsJson.optString(i, "-1") + "\"}");
            }
        };

        // Parameter 0: leaderboard: com.ralnevan.global.android.data.GameLeaderboard
        GameLeaderboard leaderboard;
        try {
            // The leaderboard is rebuilt from the page's object with its prefixed keys stripped; a
            // non-object fails.
            leaderboard = getFromJsonArray_GameLeaderboard(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getScoresForLeaderboard_callCallback(_callback_);
            return;
        }

        // Parameter 1: count: int
        int count;
        try {
            // count and startIndex follow the usual int rules and are passed on without range
            // checks.
            count = getFromJsonArray_int(_paramsJson, 1);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter count from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getScoresForLeaderboard_callCallback(_callback_);
            return;
        }

        // Parameter 2: startIndex: int
        int startIndex;
        try {
            startIndex = getFromJsonArray_int(_paramsJson, 2);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter startIndex from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getScoresForLeaderboard_callCallback(_callback_);
            return;
        }

        // Leaderboard, count, startIndex and callback, in the order read.
        com.ralnevan.global.android.social.common.Leaderboard.getScores(leaderboard, count, startIndex, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getScoresForLeaderboard_callCallback(Leaderboard.IGetScoresCallback callback) {
        // Failure values: error simple status, invalid-argument Error and a null list.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_List()
        );
    }
    /**
     * Reads a GameLeaderboard object at position 0 and a User object at 1 and asks for that user's
     * score. The reply carries status, Error and one Score.
     */
    private static void GameLeaderboard_getScoreForLeaderboard(final RalnevanTunnelClient tunnelClient, final Activity host, JSONObject incomingMsg){
		
        MLog.v("MBJSAPITunnel", "GameLeaderboard_getScoreForLeaderboard");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        String functions = incomingMsg.optString("functions");
        // The -1 start value is overwritten by one of the branches below unless the method returns
        // first.
        int callbackIndex = -1;
        if (!"".equals(functions)) {
            try{
                callbackIndex = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = parameterValues.length() - 1;
        }
		final int i = callbackIndex;
		
		// The reply is built in one concatenation, with the Score written through
		// composeJsonString_Score or as null.
		com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback onComplete = new com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback(){
            public void onComplete(	SimpleAPIStatus status,     com.ralnevan.global.android.lang.Error error,    Score score){
                tunnelClient.receiveMessage( "{" + "\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Score(score, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + parameterValues.optString(i, "-1") + "\"" + "}");
            }
        };
		// A second final name for the same callback object: the failure paths use this one and the
		// SDK call uses onComplete, but both run the same reply code.
		final com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback _callback_ = onComplete;
		
		
		GameLeaderboard leaderboard;
		try{
	        leaderboard = getFromJsonArray_GameLeaderboard(parameterValues, 0);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    GameLeaderboard_getScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		User user;
		try{
	        // A non-object at position 1 fails and gets the invalid-parameter reply; the
	        // leaderboard read before it is discarded.
	        user = getFromJsonArray_User(parameterValues, 1);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
		    GameLeaderboard_getScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		
		
		// Called only after both objects decode.
		com.ralnevan.global.android.social.common.Leaderboard.getScore(leaderboard,user,onComplete);
		
		
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Score, since Score's
	 * class name differs from Error's.
	 */
	private static void GameLeaderboard_getScoreForLeaderboard_callCallback(com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback callback){
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Score)getInvalidParamValue_Score());
	}
	/**
	 * Reads a GameLeaderboard at position 0 and a double score value at 1 and submits it as the
	 * current user's score. The reply carries status, Error and the resulting Score.
	 */
	private static void GameLeaderboard_updateCurrentUserScoreForLeaderboard(final RalnevanTunnelClient tunnelClient, final Activity host, JSONObject incomingMsg){
		
        MLog.v("MBJSAPITunnel", "GameLeaderboard_updateCurrentUserScoreForLeaderboard");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        String functions = incomingMsg.optString("functions");
        int callbackIndex = -1;
        if (!"".equals(functions)) {
            try{
                callbackIndex = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = parameterValues.length() - 1;
        }
		final int i = callbackIndex;
		
		// The same callback object is reached through two names, onComplete and _callback_.
		com.ralnevan.global.android.social.common.Leaderboard.IUpdateCurrentUserScoreCallback onComplete = new com.ralnevan.global.android.social.common.Leaderboard.IUpdateCurrentUserScoreCallback(){
            public void onComplete(	SimpleAPIStatus status,    com.ralnevan.global.android.lang.Error error,     Score score){
                tunnelClient.receiveMessage( "{" + "\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Score(score, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + parameterValues.optString(i, "-1") + "\"" + "}");
            }
        };
		final com.ralnevan.global.android.social.common.Leaderboard.IUpdateCurrentUserScoreCallback _callback_ = onComplete;
		
		
		GameLeaderboard leaderboard;
		try{
	        leaderboard = getFromJsonArray_GameLeaderboard(parameterValues, 0);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    GameLeaderboard_updateCurrentUserScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		double value;
		try{
	        // getDouble accepts integers and fractions alike, e.g. 150 gives 150.0, and also
	        // converts numeric text; non-numeric values throw.
	        value = getFromJsonArray_double(parameterValues, 1);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter value from incoming message: " + e.getMessage());
		    GameLeaderboard_updateCurrentUserScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		
		
		// Leaderboard, value and callback are passed in the order read.
		com.ralnevan.global.android.social.common.Leaderboard.updateCurrentUserScore(leaderboard,value,onComplete);
		
		
	}

	/**
	 * Failure values: error simple status, invalid-argument Error and a null Score.
	 */
	private static void GameLeaderboard_updateCurrentUserScoreForLeaderboard_callCallback(com.ralnevan.global.android.social.common.Leaderboard.IUpdateCurrentUserScoreCallback callback){
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Score)getInvalidParamValue_Score());
	}
	/**
	 * Deletes the current user's score on the GameLeaderboard decoded from position 0. The reply
	 * has status and Error only.
	 */
	private static void GameLeaderboard_deleteCurrentUserScoreForLeaderboard(final RalnevanTunnelClient tunnelClient, final Activity host, JSONObject incomingMsg){
		
        MLog.v("MBJSAPITunnel", "GameLeaderboard_deleteCurrentUserScoreForLeaderboard");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        String functions = incomingMsg.optString("functions");
        int callbackIndex = -1;
        if (!"".equals(functions)) {
            try{
                callbackIndex = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = parameterValues.length() - 1;
        }
		final int i = callbackIndex;
		
		// Two-value reply; without functions the callback id is at position 1.
		com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback onComplete = new com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback(){
            public void onComplete(	SimpleAPIStatus status,     com.ralnevan.global.android.lang.Error error){
                tunnelClient.receiveMessage( "{" + "\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + parameterValues.optString(i, "-1") + "\"" + "}");
            }
        };
		final com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback _callback_ = onComplete;
		
		
		GameLeaderboard leaderboard;
		try{
	        // A non-object at position 0 fails and gets the invalid-parameter reply.
	        leaderboard = getFromJsonArray_GameLeaderboard(parameterValues, 0);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    GameLeaderboard_deleteCurrentUserScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		
		
		// Only the leaderboard and the callback are needed.
		com.ralnevan.global.android.social.common.Leaderboard.deleteCurrentUserScore(leaderboard,onComplete);
		
		
	}

	/**
	 * Two-value failure shape: error simple status and invalid-argument Error.
	 */
	private static void GameLeaderboard_deleteCurrentUserScoreForLeaderboard_callCallback(com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback callback){
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error());
	}
	/**
	 * Status used in the failure replies of every handler with a simple status;
	 * composeJsonString_SimpleAPIStatus writes it as its ordinal.
	 */
	private static SimpleAPIStatus getInvalidParamValue_SimpleAPIStatus(){
		return SimpleAPIStatus.error;
	} 

	
	/**
	 * Status used in the failure replies of handlers whose callbacks take a cancelable status.
	 */
	private static CancelableAPIStatus getInvalidParamValue_CancelableAPIStatus(){
		return CancelableAPIStatus.error;
	} 


	
	/**
	 * Status used in the failure reply of the promotions handler, the one handler here with a
	 * dismissable status.
	 */
	private static DismissableAPIStatus getInvalidParamValue_DismissableAPIStatus(){
		return DismissableAPIStatus.error;
	} 


	/**
	 * Placeholder for boolean results; the page sees false next to the error status.
	 */
	private static boolean getInvalidParamValue_boolean(){
		return false;
	}
	/**
	 * Placeholder for int results, written as 0.
	 */
	private static int getInvalidParamValue_int() {
		return 0;
	}
	/**
	 * Placeholder for string results; composeJsonString_String writes it as "".
	 */
	private static String getInvalidParamValue_String() {
		return "";
	}
	/**
	 * Raw null list; every list writer used in replies turns a null list into [].
	 */
	private static List getInvalidParamValue_List(){
		return null;
	}
	/**
	 * Null placeholder for JSONObject values.
	 */
	private static JSONObject getInvalidParamValue_JSONObject(){
		return null;
	}

    /**
     * Yields an Error only when the compared class names match. BillingItem's name differs from
     * Error's, so this returns null.
     */
    private static Object getInvalidParamValue_BillingItem(){
		return BillingItem.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * Compares Error's class name with itself, which always matches, so each call builds a new
	 * Error carrying COMMON_APIMETHOD_INVALID_ARGUMENT. The return type is Object, which is why
	 * call sites cast it.
	 */
	private static Object getInvalidParamValue_Error(){
		return com.ralnevan.global.android.lang.Error.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so this returns null and the leaderboard slot of a failure reply
	 * shows null.
	 */
	private static Object getInvalidParamValue_GameLeaderboard(){
		return GameLeaderboard.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so this returns null for the item slot.
	 */
	private static Object getInvalidParamValue_ItemData(){
		return ItemData.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so this returns null.
	 */
	private static Object getInvalidParamValue_RemoteNotificationPayload(){
		return RemoteNotificationPayload.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so the response slot of a failure reply is null.
	 */
	private static Object getInvalidParamValue_RemoteNotificationResponse(){
		return RemoteNotificationResponse.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so the score slot of a failure reply is null.
	 */
	private static Object getInvalidParamValue_Score(){
		return Score.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so the transaction slot of a failure reply is null.
	 */
	private static Object getInvalidParamValue_Transaction(){
		return Transaction.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	/**
	 * The class names differ, so the user slot of a failure reply is null.
	 */
	private static Object getInvalidParamValue_User(){
		return User.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	
    // Strips the "__\u0ca0" prefix from keys of objects coming in through the tunnel.
    protected static JSONObject sanitizeIncomingJsonObject(JSONObject jsonObject) {
        // names() returns a new array of the current keys, so removing and re-adding keys inside
        // the loop does not disturb the walk. It is null for an object with no members, which is
        // returned as is.
        JSONArray keys = jsonObject.names();
        if (keys == null) {
            return jsonObject;
        }
        try {
            // Computed from the literal itself, so the substring below removes exactly the prefix
            // characters that startsWith matched.
            int prefixLength = "__\u0ca0".length();
            int len = keys.length();
            // Example: a key made of the prefix followed by id is removed and its value re-added
            // under id; if the object already had a plain id key, put replaces that value. Keys
            // without the prefix are left alone, and only one leading prefix is stripped per key.
            for (int i = len - 1; i >= 0; i--) {
                String key = keys.getString(i);
                if (key.startsWith("__\u0ca0")) {
                    // remove returns the stored value, so it can be re-added under the shortened
                    // key without a separate lookup.
                    Object value = jsonObject.remove(key);
                    key = key.substring(prefixLength);
                    jsonObject.put(key, value);
                }
            }
        } catch (JSONException e) {
            // When a step throws midway, keys renamed so far stay renamed and the partly changed
            // object is still returned below.
            MLog.e("MBJSAPITunnel", "Failed to sanitize incoming JSON object.");
        }
        return jsonObject;
    }


    
    /**
     * Object readers: the element must be a JSON object. It is sanitized and then loaded into a
     * new instance through updateWithJsonObjectFromTunnel.
     */
    protected static BillingItem getFromJsonArray_BillingItem(JSONArray array, int index) throws JSONException {
    	
        // get throws JSONException for an index past the end, so a missing object argument fails
        // rather than coming back as null.
        Object obj = array.get(index);
        BillingItem o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            // The key renaming also changes the element inside the caller's array, because
            // getJSONObject returns that same stored object, not a copy.
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new BillingItem();
	        // The new instance is filled only from the sanitized members of the page's object.
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps as the other object readers, producing an Error from the page's object.
     */
    protected static com.ralnevan.global.android.lang.Error getFromJsonArray_Error(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        com.ralnevan.global.android.lang.Error o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new com.ralnevan.global.android.lang.Error();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing a GameLeaderboard; the leaderboard handlers use it for their position
     * 0 argument.
     */
    protected static GameLeaderboard getFromJsonArray_GameLeaderboard(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        GameLeaderboard o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new GameLeaderboard();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing an ItemData for the create-transaction handlers.
     */
    protected static ItemData getFromJsonArray_ItemData(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        ItemData o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new ItemData();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing a RemoteNotificationPayload.
     */
    protected static RemoteNotificationPayload getFromJsonArray_RemoteNotificationPayload(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        RemoteNotificationPayload o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new RemoteNotificationPayload();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing a RemoteNotificationResponse.
     */
    protected static RemoteNotificationResponse getFromJsonArray_RemoteNotificationResponse(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        RemoteNotificationResponse o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new RemoteNotificationResponse();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing a Score.
     */
    protected static Score getFromJsonArray_Score(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        Score o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new Score();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing a Transaction for the open, close, continue and cancel handlers.
     */
    protected static Transaction getFromJsonArray_Transaction(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        Transaction o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new Transaction();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
    /**
     * Same steps, producing a User for the profile, score and send-to-user handlers.
     */
    protected static User getFromJsonArray_User(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        User o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new User();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }

    /**
     * Enum readers take the constant's ordinal as a JSON integer. Example: 1 selects values()[1],
     * while -1 or a number equal to the constant count throws. 1.5 or the string "1" is not an
     * Integer, so the cast fails and is rethrown as a plain Exception naming the class found.
     */
    protected static SimpleAPIStatus getFromJsonArray_SimpleAPIStatus(JSONArray array,int index) throws Exception{
    	try{
    		// The cast needs the parsed element to be exactly an Integer; a JSON null element is a
    		// different type and fails the cast too.
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= SimpleAPIStatus.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return SimpleAPIStatus.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    // array.get runs again only to name the type in the message; it succeeds, since the
    	    // same index was just read.
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    }
    
    
    /**
     * Same ordinal rule as the SimpleAPIStatus reader, over DismissableAPIStatus constants.
     */
    protected static DismissableAPIStatus getFromJsonArray_DismissableAPIStatus(JSONArray array,int index) throws Exception{

    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= DismissableAPIStatus.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return DismissableAPIStatus.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
    }
    
    
    /**
     * Same ordinal rule, over CancelableAPIStatus constants.
     */
    protected static CancelableAPIStatus getFromJsonArray_CancelableAPIStatus(JSONArray array,int index) throws Exception{
    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= CancelableAPIStatus.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return CancelableAPIStatus.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
	}
    
    
    /**
     * Same ordinal rule, over ServerMode constants; the initialize handler uses it for position 0.
     */
    protected static ServerMode getFromJsonArray_ServerMode(JSONArray array,int index) throws Exception{
    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= ServerMode.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return ServerMode.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
	}
    
    
    /**
     * Same ordinal rule, over Service.Gravity constants; the community button handler uses it for
     * position 0.
     */
    protected static Service.Gravity getFromJsonArray_Gravity(JSONArray array,int index) throws Exception{
    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= Service.Gravity.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return Service.Gravity.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
	}
    

    /**
     * Delegates to getBoolean, which accepts JSON booleans and the words true and false as
     * strings, and throws for anything else or a missing index.
     */
    protected static boolean getFromJsonArray_boolean(JSONArray array,int index) throws JSONException{
        return array.getBoolean(index);
    }
    
    


    /**
     * Delegates to getInt: numbers with fractions are truncated, e.g. 2.9 gives 2, numeric text is
     * converted, and a missing index or non-numeric value throws.
     */
    protected static int getFromJsonArray_int(JSONArray input, int index) throws JSONException {
        return input.getInt(index);
    }

    /**
     * List readers require an array at the given index. Each element is converted in order, and
     * the first element that fails throws, so no partial list is returned.
     */
    protected static List<Boolean> getFromJsonArray_ListBoolean(JSONArray input, int index) throws JSONException {
        List<Boolean> output = null;
        // get never hands back a Java null here, since JSON null is stored as JSONObject.NULL; a
        // JSON null element therefore reaches getJSONArray, which throws.
        Object inputListAsObject = input.get(index);
        if (inputListAsObject == null) {
            output = null;
        } else {
            JSONArray inputBooleans = input.getJSONArray(index);
            output = new ArrayList<Boolean>();
            for (int i = 0; i < inputBooleans.length(); i++) {
                boolean curItem = inputBooleans.getBoolean(i);
                output.add(curItem);
            }
        }
        return output;
    }

    /**
     * Same list steps as the boolean reader, with each element converted by getInt, so fractional
     * elements are truncated.
     */
    protected static List<Integer> getFromJsonArray_ListInteger(JSONArray input, int index) throws JSONException {
        List<Integer> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            JSONArray inputIntegers = input.getJSONArray(index);
            output = new ArrayList<Integer>();
            for (int i = 0; i < inputIntegers.length(); i++) {
                int curItem = inputIntegers.getInt(i);
                output.add(curItem);
            }
        }
        return output;
    }

    /**
     * Delegates to getDouble: integers become doubles, e.g. 3 gives 3.0, and a missing index
     * throws.
     */
    protected static double getFromJsonArray_double(JSONArray input, int index) throws JSONException {
        return input.getDouble(index);
    }

    /**
     * Same list steps, with each element converted by getDouble.
     */
    protected static List<Double> getFromJsonArray_ListDouble(JSONArray input, int index) throws JSONException {
        List<Double> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            JSONArray inputDoubles = input.getJSONArray(index);
            output = new ArrayList<Double>();
            for (int i = 0; i < inputDoubles.length(); i++) {
                double curItem = inputDoubles.getDouble(i);
                output.add(curItem);
            }
        }
        return output;
    }

    /**
     * Returns the stored object without key sanitizing, unlike the typed object readers above.
     */
    protected static JSONObject getFromJsonArray_JSONObject(JSONArray input, int index) throws JSONException {
        return input.getJSONObject(index);
    }

    /**
     * Same list steps; each element must itself be an object and is returned without key
     * sanitizing.
     */
    protected static List<JSONObject> getFromJsonArray_ListJSONObject(JSONArray input, int index) throws JSONException {
        List<JSONObject> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            JSONArray inputJSONObjects = input.getJSONArray(index);
            output = new ArrayList<JSONObject>();
            for (int i = 0; i < inputJSONObjects.length(); i++) {
                JSONObject curItem = inputJSONObjects.getJSONObject(i);
                output.add(curItem);
            }
        }
        return output;
    }

    /**
     * isNull is true both for JSON null and for an index past the end, so both give null instead
     * of an exception; this is why string arguments never fail for being missing.
     */
    protected static String getFromJsonArray_String(JSONArray input, int index) throws JSONException {
        return input.isNull(index) ? null : input.getString(index);
    }

    /**
     * Unlike the string reader, a JSON null or missing index here fails, because the element must
     * be an array.
     */
    protected static List<String> getFromJsonArray_ListString(JSONArray input, int index) throws JSONException {
        List<String> output = null;
        // A missing index throws from get before getJSONArray is reached.
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            JSONArray inputStrings = input.getJSONArray(index);
            output = new ArrayList<String>();
            for (int i = 0; i < inputStrings.length(); i++) {
                String curItem = inputStrings.getString(i);
                output.add(curItem);
            }
        }
        return output;
    }

    /**
     * Object writers: null input returns null, which callers concatenate as the literal null.
     * Otherwise needsUnwrappingHelp picks the object's own tunnel string form over its plain
     * toJson text.
     */
    protected static String composeJsonString_BillingItem(BillingItem input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Example: two items give [a,b]. Each item is appended with a comma after it, then
     * deleteCharAt drops the final comma before the bracket. A null or empty list gives []; a null
     * element appends the text null, since the element writer returns null and StringBuilder
     * writes null for a null String.
     */
    protected static String composeJsonString_ListBillingItem(List<BillingItem> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (BillingItem curItem : input) {
                String jsonItemString = composeJsonString_BillingItem(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            // Only reached with at least one element, so the last character is always the comma
            // just appended.
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice as the other object writers; every reply passes its Error
     * through here.
     */
    protected static String composeJsonString_Error(final com.ralnevan.global.android.lang.Error input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps as the BillingItem list writer, with Error elements.
     */
    protected static String composeJsonString_ListError(final List<com.ralnevan.global.android.lang.Error> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (com.ralnevan.global.android.lang.Error curItem : input) {
                String jsonItemString = composeJsonString_Error(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for GameLeaderboard.
     */
    protected static String composeJsonString_GameLeaderboard(final GameLeaderboard input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for GameLeaderboard elements; used by the leaderboard list replies.
     */
    protected static String composeJsonString_ListGameLeaderboard(final List<GameLeaderboard> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (GameLeaderboard curItem : input) {
                String jsonItemString = composeJsonString_GameLeaderboard(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for ItemData.
     */
    protected static String composeJsonString_ItemData(final ItemData input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for ItemData elements; used by the inventory list reply.
     */
    protected static String composeJsonString_ListItemData(final List<ItemData> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (ItemData curItem : input) {
                String jsonItemString = composeJsonString_ItemData(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for RemoteNotificationPayload.
     */
    protected static String composeJsonString_RemoteNotificationPayload(final RemoteNotificationPayload input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for RemoteNotificationPayload elements.
     */
    protected static String composeJsonString_ListRemoteNotificationPayload(final List<RemoteNotificationPayload> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (RemoteNotificationPayload curItem : input) {
                String jsonItemString = composeJsonString_RemoteNotificationPayload(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for RemoteNotificationResponse; used by the send-to-user
     * reply.
     */
    protected static String composeJsonString_RemoteNotificationResponse(final RemoteNotificationResponse input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for RemoteNotificationResponse elements.
     */
    protected static String composeJsonString_ListRemoteNotificationResponse(final List<RemoteNotificationResponse> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (RemoteNotificationResponse curItem : input) {
                String jsonItemString = composeJsonString_RemoteNotificationResponse(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for Score; used by the single-score replies.
     */
    protected static String composeJsonString_Score(final Score input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for Score elements; used by the score list reply.
     */
    protected static String composeJsonString_ListScore(final List<Score> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (Score curItem : input) {
                String jsonItemString = composeJsonString_Score(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for Transaction; used by every bank reply that returns one
     * transaction.
     */
    protected static String composeJsonString_Transaction(final Transaction input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for Transaction elements; used by the unfinished transactions reply.
     */
    protected static String composeJsonString_ListTransaction(final List<Transaction> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (Transaction curItem : input) {
                String jsonItemString = composeJsonString_Transaction(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Same null rule and form choice, for User.
     */
    protected static String composeJsonString_User(final User input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    /**
     * Same list steps, for User elements; used by the multi-user reply.
     */
    protected static String composeJsonString_ListUser(final List<User> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (User curItem : input) {
                String jsonItemString = composeJsonString_User(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Statuses go out as their ordinal, matching the ordinal-based readers on the way in, so
     * reordering the enum's constants changes the numbers the page sees. needsUnwrappingHelp does
     * not affect the result.
     */
    protected static String composeJsonString_SimpleAPIStatus(final SimpleAPIStatus input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    /**
     * Ordinal form for dismissable statuses; null input returns null.
     */
    protected static String composeJsonString_DismissableAPIStatus(final DismissableAPIStatus input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    /**
     * Ordinal form for cancelable statuses; null input returns null.
     */
    protected static String composeJsonString_CancelableAPIStatus(final CancelableAPIStatus input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    /**
     * Ordinal form for ServerMode, the counterpart of getFromJsonArray_ServerMode.
     */
    protected static String composeJsonString_ServerMode(final ServerMode input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    /**
     * Ordinal form for Service.Gravity, the counterpart of getFromJsonArray_Gravity.
     */
    protected static String composeJsonString_Gravity(final Service.Gravity input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    /**
     * JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
     * characters, e.g. the text a"b becomes "a\"b".
     */
    protected static String composeJsonString_String(String input, boolean needsUnwrappingHelp) {
        return JSONObject.quote(input);
    }

    /**
     * Same list steps as the object list writers; each element is quoted and escaped on its own,
     * so ["x","y"] comes out as ["x","y"].
     */
    protected static String composeJsonString_ListString(List<String> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (String curItem : input) {
                String jsonItemString = composeJsonString_String(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Writes the bare words true or false.
     */
    protected static String composeJsonString_boolean(boolean input, boolean neesUnwrappingHelp) {
        return String.valueOf(input);
    }

    /**
     * Same list steps; each element is unboxed and written as true or false.
     */
    protected static String composeJsonString_ListBoolean(List<Boolean> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (boolean curItem : input) {
                String jsonItemString = composeJsonString_boolean(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Written as a bare JSON number, e.g. 42 gives 42.
     */
    protected static String composeJsonString_int(int input, boolean needsUnwrappingHelp) {
        return String.valueOf(input);
    }

    /**
     * Same list steps; each element is unboxed and written as a bare number.
     */
    protected static String composeJsonString_ListInteger(List<Integer> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (int curItem : input) {
                String jsonItemString = composeJsonString_int(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * String.valueOf gives Java's form, e.g. 2.5 gives 2.5 and ten billion gives 1.0E10, both read
     * as numbers by a JSON parser.
     */
    protected static String composeJsonString_double(double input, boolean needsUnwrappingHelp) {
        return String.valueOf(input);
    }

    /**
     * Same list steps; each element is unboxed and written in Java's double form.
     */
    protected static String composeJsonString_ListDouble(List<Double> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (double curItem : input) {
                String jsonItemString = composeJsonString_double(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * Uses the object's own toString, with no tunnel form and no sanitizing.
     */
    protected static String composeJsonString_JSONObject(JSONObject input, boolean needsUnwrappingHelp) {
        return input == null ? null : input.toString();
    }

    /**
     * Unlike the other list writers, JSONArray builds the text here, so an empty list gives []
     * through the same path as a full one. The input must be non-null, since size() is called on
     * it directly.
     */
    protected static String composeJsonString_ListJSONObject(List<JSONObject> input, boolean needsUnwrappingHelp) {
        // A JSONArray writes a null entry as "null" in its toString().
        JSONArray output = new JSONArray();
        for (int i = 0; i < input.size(); i++) {
            output.put(input.get(i));
        }
        return output.toString();
    }
    // Shared tunnel format for in and out values
    // "interface" -> The objects name, to be used by the Ralnevan Launcher
    // "method"    -> The method name, to be used by the Ralnevan Launcher.
    // "parameterValues" -> An array of values into the specific type, as should be
    //                      passed to the method
    public static void Notification_registerObserver_withMessage(final RalnevanTunnelClient tunnelClient, Activity webviewActivity, JSONObject jsonMsg) {
        // Registers an observer for the notification named at position 0 under the page-chosen
        // identifier at position 1. There is no callback id; instead each later notification is
        // pushed to the page as its own message.
        JSONArray parameterValues = null;
        try {
            parameterValues = new JSONArray(jsonMsg.getString("parameterValues"));
        } catch (JSONException je) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters for incoming message: " + je.getMessage());
            return;
        }

        // An array shorter than two elements ends the call with only a log line; elements past the
        // second are ignored.
        if (parameterValues.length() == 0 || parameterValues.length() < 2) {
            MLog.e("MBJSAPITunnel", "Notifications registerObserver Invalid number of Parameters");
            return;
        }

        String tmp_shortName = "";
        String tmp_identifier = "";
        try {
            // Both values are read before anything is registered, so a failure on either leaves
            // the map and the notification center unchanged.
            tmp_shortName = parameterValues.getString(0);
            tmp_identifier = parameterValues.getString(1);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }
        final String shortName = tmp_shortName;
        final String identifier = tmp_identifier;

        if (identifier == null) {
            MLog.e("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        MLog.d("MBJSAPITunnel", "Notification_registerObserver_withMessage shortName=" + shortName + " identifier=" + identifier);
        // Verify the class actually exists in native
        Notification n = Notification.__private.notification(shortName);
        if (n == null) {
            MLog.e("MBJSAPITunnel", "JS Tried to observe a notifiction that doesn't exist in native! " + shortName);
            return;
        }

        // The observer captures shortName and identifier, so each pushed message tells the page
        // which registration it belongs to. The pushed message holds members interface
        // Notification, method postNotification and parameterValues [shortName, identifier,
        // notification JSON], and has no callback member.
        Observer outObserver = NotificationCenter.__private.getInstance().addObserver(shortName, new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification n) {
                // A fresh message object is built for each notification, so repeated notifications
                // never share state.
                JSONObject outMsg = new JSONObject();
                try {
                    outMsg.put("interface", "Notification");
                    outMsg.put("method", "postNotification");
                    JSONArray parameterValues = new JSONArray();
                    parameterValues.put(shortName);
                    parameterValues.put(identifier);
                    parameterValues.put(n.toJson());
                    outMsg.put("parameterValues", parameterValues);

                    // tunnelClient here is the client captured at registration time.
                    tunnelClient.receiveMessage(outMsg.toString());
                } catch (JSONException e) {
                    MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
                    return;
                }
            }
        });

        // The put happens after the new observer is already added to the notification center, so
        // for a moment both the old and new observers of a repeated identifier are registered.
        Observer previous;
        synchronized (_notificationObservers) {
            // Identifiers must be unique. A repeated identifier overwrites the stored observer,
            // and the earlier one is removed from the notification center below.
            previous = _notificationObservers.put(identifier, outObserver);
        }
        // The replaced observer is removed outside the synchronized block, so the map lock is
        // never held across the notification center call.
        if (previous != null) {
            NotificationCenter.__private.getInstance().removeObserver(previous);
        }
    }

    /**
     * Removes the observer stored under the identifier at position 1. shortName is used only to
     * check that the notification exists and for the log line, so any existing notification name
     * with the right identifier removes that identifier's observer.
     */
    public static void Notification_deregisterObserver_withMessage(final RalnevanTunnelClient tunnelClient, Activity webviewActivity, JSONObject jsonMsg) {
        JSONArray parameterValues = null;
        try {
            parameterValues = new JSONArray(jsonMsg.getString("parameterValues"));
        } catch (JSONException je) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters for incoming message: " + je.getMessage());
            return;
        }

        // Fewer than two parameters ends the call with a log line and leaves the map untouched.
        if (parameterValues.length() == 0 || parameterValues.length() < 2) {
            MLog.e("MBJSAPITunnel", "Notifications deregisterObserver Invalid number of Parameters");
            return;
        }

        final String shortName;
        final String identifier;
        try {
            shortName = parameterValues.getString(0);
            identifier = parameterValues.getString(1);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }

        if (identifier == null) {
            MLog.e("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        MLog.d("MBJSAPITunnel", "Notification_deregisterObserver_withMessage shortName=" + shortName + " identifier=" + identifier);
        // If the named notification does not exist, the call returns before the map is touched, so
        // the identifier's observer stays registered.
        Notification n = Notification.__private.notification(shortName);
        if (n == null) {
            MLog.e("MBJSAPITunnel", "JS Tried to stop observing a notifiction that doesn't exist in native! " + shortName);
            return;
        }

        Observer o;
        // The removal is done under the same lock as the put in register.
        synchronized (_notificationObservers) {
            o = _notificationObservers.remove(identifier);
        }
        // o is null when the identifier was never registered or was already removed; that null is
        // what removeObserver receives then.
        NotificationCenter.__private.getInstance().removeObserver(o);
    }

    /**
     * Builds the notification named at position 0 from the object at position 1 and posts it to
     * the native notification center. No reply is sent to the page.
     */
    public static void Notification_post_withMessage(RalnevanTunnelClient tunnelClient, Activity webviewActivity, JSONObject jsonMsg) {
        JSONArray parameterValues = null;
        try {
            parameterValues = new JSONArray(jsonMsg.getString("parameterValues"));
        } catch (JSONException je) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters for incoming message: " + je.getMessage());
            return;
        }

        // Fewer than two parameters ends the call with a log line and nothing is posted.
        if (parameterValues.length() == 0 || parameterValues.length() < 2) {
            MLog.e("MBJSAPITunnel", "Notifications post Invalid number of Parameters");
            return;
        }

        // When position 0 cannot be read as text, the name stays empty and the lookup below runs
        // with it, so the failure ends in the not-exist log line.
        String notificationName = "";
        try {
            notificationName = parameterValues.getString(0);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
        }
        MLog.d("MBJSAPITunnel", "Notification_post_withMessage: classname=" + notificationName);
        // The lookup result decides whether anything is posted; an unknown name only logs.
        Notification n = Notification.__private.notification(notificationName);
        if (n != null) {
            JSONObject njson;
            try {
                // getJSONObject fails when position 1 is not an object; the notification is then
                // neither initialised nor posted.
                njson = parameterValues.getJSONObject(1);
                n.initWithJson(njson);
                // Posted only after initWithJson returns without throwing, so observers never
                // receive a half-initialised notification from this path.
                NotificationCenter.__private.getInstance().postNotification(n);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            }
        } else {
            MLog.e("MBJSAPITunnel", "JS Tried to post a notifiction that doesn't exist in native! " + notificationName);
        }
    }
}
