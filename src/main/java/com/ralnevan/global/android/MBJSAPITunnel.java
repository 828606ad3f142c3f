package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.util.MLog;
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
	protected final static String NAME_MANGLING_PREFIX = "__\u0CA0";
	
    private static final String TAG = "MBJSAPITunnel";
    private static final Map<String, Observer> _notificationObservers = new HashMap<String, Observer>();

    /**
     * Handles one batch from the web layer: a JSON array of message objects. Each message needs
     * "interface" and "method" strings. Messages run in array order on the calling thread.
     */
    public static void forTunnelClient(RalnevanTunnelClient tunnelClient, Activity host, String jsonString) {
        JSONArray messages = null;
        try
        {
            // If the text is not a JSON array, the whole batch is dropped with one log line and
            // nothing is sent back.
            messages = new JSONArray(jsonString);
        }
        catch(JSONException ex)
        {
            MLog.e(TAG, "Tunnel expected an array of messages!");
            return;
        }
        
        for (int i = 0; i < messages.length(); i++)
        {
            JSONObject msg = null;
            String interfaze = null;
            String method = null;
            
            // A bad entry skips only that message, and the rest of the batch still runs.
            try
            {
                msg = messages.getJSONObject(i);
                interfaze = msg.getString("interface");
                method = msg.getString("method");
            }
            catch(JSONException ex)
            {
                MLog.e(TAG, "Unable to fetch message " + i + ", or it has no interface or method!");
                continue;
            }
            
            // The routing key is "<interface>_<method>", for example "Appdata_getEntriesForKeys".
            // Matching is exact and case-sensitive.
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
            else if (interfaze.equals("Notification"))
            {
            	// Messages for the Notification interface are matched on the method alone. A
            	// Notification method other than these three is ignored, and nothing is logged.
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
            	// An unmatched message is only logged, and no callback reply is sent for it.
            	MLog.e(TAG, "No handler for " + interfaze + "." + method);
            }
        }
    }

    /**
     * Forwards a console line from the web layer. "message" is required, and "error" defaults to
     * false.
     */
    private static void Logger_log(RalnevanTunnelClient tunnelClient, Activity host, JSONObject msg)
    {
        String message = "";
        boolean error = false;

        try
        {
            message = msg.getString("message");
        }
        catch(JSONException ex)
        {
        	MLog.e(TAG, "Failed to get message.");
            // Without a message nothing is forwarded.
            return;
        }

        try
        {
            error = msg.getBoolean("error");
        }
        catch(JSONException ex)
        {
            // the error flag is optional
        }

        tunnelClient.onConsoleMessage(message, error);
    }
    
    /**
     * Analytics calls send no reply. Any unreadable argument logs and drops the event.
     */
    private static void Analytics_reportEvent(final RalnevanTunnelClient tunnelClient, final Activity host, final JSONObject msg) {
        MLog.v(TAG, "Analytics_reportEvent");
        JSONArray params = null;
        try {
            // The text of "parameterValues" is parsed as a JSON array, and each argument is taken
            // from it by position.
            params = new JSONArray(msg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e(TAG, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        
        final String eventString;
        try {
            eventString = getFromJsonArray_String(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter eventString from incoming message: " + e.getMessage());
            return;
        }

        RalnevanImpl.reportAnalyticsEvent(eventString);
    }

    /**
     * Arguments are taken by position: 0 is eventId, 1 is payload, 2 is playerState. All three are
     * required, and a missing one drops the event.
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
            playerState = getFromJsonArray_String(params, 2);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter playerState from incoming message: " + e.getMessage());
            return;
        }

        RalnevanImpl.reportGameEvent(eventId, payload, playerState);
    }

    /**
     * Takes one required argument, the error string at index 0.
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

        RalnevanImpl.reportErrorEvent(error);
    }

    /**
     * The keys are read from params[0]. The result always returns through the callback id, unless
     * "parameterValues" or "functions" cannot be parsed.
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
        String functions = msg.optString("functions");
            
        if (!"".equals(functions)) {
            try {
                // Only the first entry of "functions" is read. If that entry is missing or not a
                // number, i becomes -1, and the reply is sent with callback "-1".
                i = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e(TAG, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            // For example, with params [["a","b"], "cb7"] and no "functions", i is 1 and the reply
            // goes to "cb7". Empty params give i = -1, so the reply carries "-1".
            i = params.length() - 1;
        }
        
        // The callback is built before any arguments are read, so an argument error can still
        // answer the caller. Errors while parsing "parameterValues" or "functions" return earlier,
        // with no reply.
        Appdata.IDeleteEntriesCallback __temp_callback__ = new Appdata.IDeleteEntriesCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> deletedKeys) {
                // The reply is an object of "parameterValues" and "callback". The values follow
                // the order of onComplete's arguments: status, error, then deletedKeys.
                // JSONObject.quote escapes the id so the reply stays valid JSON. If i is out of
                // range, including -1, the id sent back is "-1".
                tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " 
                        + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(deletedKeys, tunnelClient.needsUnwrappingHelp()) + "],\"callback\": " + JSONObject.quote(params.optString(i, "-1")) + "}");
            }
        };
        // This is the same callback, held in a final variable for the failure path below.
        final Appdata.IDeleteEntriesCallback _callback_ = __temp_callback__;
        
        final List<String> theKeys;
        try {
            // The keys must be readable as a list of strings at index 0. Any exception counts as
            // an invalid parameter.
            theKeys = getFromJsonArray_ListString(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
            // Sends the invalid-parameter status, error and list back through the same callback
            // id, so the web side is not left waiting.
            Appdata_deleteEntriesForKeys_callCallback(_callback_);
            return;
        }

        // On success the same callback returns the real result to the web side.
        Appdata.deleteEntries(theKeys, __temp_callback__);
    }
    /**
     * Completes the callback with the invalid-parameter values, keeping the same argument shape as
     * a real deleteEntries result.
     */
    private static void Appdata_deleteEntriesForKeys_callCallback(Appdata.IDeleteEntriesCallback callback) {
        callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_List());
    }

    /**
     * Works like Appdata_deleteEntriesForKeys, but the reply carries both keys and values.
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

        // The callback index comes from the first entry of "functions", or else it is the last
        // parameter, as in Appdata_deleteEntriesForKeys.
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
        
        Appdata.IGetEntriesCallback __temp_callback__ = new Appdata.IGetEntriesCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keys, List<String> values) {
                // The reply lists keys and then values, in the order of onComplete's arguments. It
                // has the same envelope and "-1" fallback as the delete reply.
                tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " 
                        + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(keys, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(values, tunnelClient.needsUnwrappingHelp()) + "],\"callback\": " + JSONObject.quote(params.optString(i, "-1")) + "}");
            }
        };
        final Appdata.IGetEntriesCallback _callback_ = __temp_callback__;
        
        final List<String> theKeys;
        try {
            theKeys = getFromJsonArray_ListString(params, 0);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theKeys from incoming message: " + e.getMessage());
            // Reports an invalid-parameter result, with both lists filled with the
            // invalid-parameter list value.
            Appdata_getEntriesForKeys_callCallback(_callback_);
            return;
        }

        Appdata.getEntries(theKeys, __temp_callback__);
    }
    private static void Appdata_getEntriesForKeys_callCallback(Appdata.IGetEntriesCallback callback) {
        callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), getInvalidParamValue_List(), getInvalidParamValue_List());
    }

    /**
     * Takes the keys from params[0] and the values from params[1]. The reply lists the updated
     * keys.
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

        // The callback index is found the same way as in Appdata_deleteEntriesForKeys. With no
        // "functions", the id is expected after the keys and values, at index 2.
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
        
        // The reply envelope is the same as in Appdata_deleteEntriesForKeys, with updatedKeys as
        // the third value.
        Appdata.IUpdateEntriesCallback __temp_callback__ = new Appdata.IUpdateEntriesCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> updatedKeys) {
                tunnelClient.receiveMessage("{\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " 
                        + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", "  + composeJsonString_ListString(updatedKeys, tunnelClient.needsUnwrappingHelp()) + "],\"callback\": " + JSONObject.quote(params.optString(i, "-1")) + "}");
            }
        };
        final Appdata.IUpdateEntriesCallback _callback_ = __temp_callback__;
        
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
            // The values must sit at index 1, in the same order as the keys at index 0. If they
            // cannot be read, the call fails as invalid and Appdata.updateEntries is not called.
            theValues = getFromJsonArray_ListString(params, 1);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to get parameter theValues from incoming message: " + e.getMessage());
            // Both argument errors report through the same invalid-parameter reply, so the caller
            // cannot tell which argument failed.
            Appdata_updateEntries_callCallback(_callback_);
            return;
        }

        Appdata.updateEntries(theKeys, theValues, __temp_callback__);
    }
}
