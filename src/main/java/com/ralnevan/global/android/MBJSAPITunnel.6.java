package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes JSON messages from a web page to SDK calls and sends each result back through
 * RalnevanTunnelClient.receiveMessage. The reply is a JSON object with a "parameterValues" array and
 * the "callback" id the page supplied. Every handler follows the same order: read parameterValues,
 * find the callback slot, build the reply callback, read typed arguments, then call the SDK.
 */
@SuppressLint("DefaultLocale")
public class MBJSAPITunnel {

    // API Methods
    private static void SocialService_showBalanceButton(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
        // Shows the balance button at x, y with the given width and height. By default it expects
        // parameterValues like [x, y, width, height, callbackId] and replies with [status, error].
        MLog.v("MBJSAPITunnel", "SocialService_showBalanceButton");

        // get the 'parameterValues' member from JSON packet
        // note that it will be an array
        String _params;
        JSONArray _paramsJson;
        // If parameterValues is missing or is not a JSON array, the handler returns here without
        // any reply, because no callback id is known yet to address one.
        try {
            _params = _message.getString("parameterValues");
            _paramsJson = new JSONArray(_params);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // the callback index comes from 'functions' if present, otherwise it is the last parameter
        int callbackIndex;
        // optString gives "" when "functions" is absent, which selects the default of the last
        // parameter.
        String _callbackIndex = _message.optString("functions");
        if (!_callbackIndex.isEmpty()) {
            try {
                // Only the first entry of "functions" is used. An empty array or a non-numeric
                // first entry gives -1, and the reply then carries callback "-1".
                callbackIndex = new JSONArray(_callbackIndex).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            // An empty parameterValues gives -1 here, so the reply carries callback "-1". Example:
            // ["10","20","100","40","cb7"] gives index 4 and callback "cb7".
            callbackIndex = _paramsJson.length() - 1;
        }

        // The anonymous callback can only capture final or effectively final locals, so the index
        // is copied into a final variable.
        final int i = callbackIndex;

        // Built before any argument is parsed so that every parse failure below can still answer
        // the page through this same callback.
        Service.IShowBalanceButtonCallback _callback_ = new Service.IShowBalanceButtonCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Values are listed in the order of onComplete's parameters. The callback id is
                // the string at position i of parameterValues, and optString falls back to "-1"
                // when i is out of range.
                tunnelClient.receiveMessage("{\"parameterValues\": ["
                        + MBJSAPITunnel.composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp())
                        + ", " + MBJSAPITunnel.composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp())
                        + "],\"callback\": \"" + _paramsJson.optString(i, "-1") + "\"}");
            }
        };

        // Parameter 0: x: int
        int x;
        try {
            // Any exception thrown while reading an argument is reported as invalid parameters and
            // ends the call.
            x = getFromJsonArray_int(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter x from incoming message: " + e.getMessage());
            // The page still gets exactly one reply, carrying the invalid-parameter values, and
            // the SDK call is skipped.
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

        // Only reached when all four integers were read. The SDK reports its result through
        // _callback_, which forwards it to the page.
        com.ralnevan.global.android.social.common.Service.showBalanceButton(webView, x, y, width, height, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void SocialService_showBalanceButton_callCallback(Service.IShowBalanceButtonCallback callback) {
        // Goes through the same callback as a real result, so the page sees a reply of the normal
        // shape, holding the invalid-parameter status and error.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error()
        );
    }

    /**
     * Takes no parameters and sends no reply; the message content is ignored.
     */
    private static void SocialService_hideBalanceButton(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
        MLog.v("MBJSAPITunnel", "SocialService_hideBalanceButton");

        com.ralnevan.global.android.social.common.Service.hideBalanceButton(webView);
    }

    /**
     * Fetches balance display details for the requested image height. By default it expects
     * [imageHeight, callbackId] and replies with six values: status, error, imageWidth,
     * currencyName, currencyIconUrl, balanceImageUrl.
     */
    private static void SocialService_getCurrentBalanceDetails(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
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

        Service.IGetCurrentBalanceDetailsCallback _callback_ = new Service.IGetCurrentBalanceDetailsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, int imageWidth, String currencyName, String currencyIconUrl, String balanceImageUrl) {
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
            imageHeight = getFromJsonArray_int(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter imageHeight from incoming message: " + e.getMessage());
            MBJSAPITunnel.SocialService_getCurrentBalanceDetails_callCallback(_callback_);
            return;
        }

        com.ralnevan.global.android.social.common.Service.getCurrentBalanceDetails(imageHeight, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void SocialService_getCurrentBalanceDetails_callCallback(Service.IGetCurrentBalanceDetailsCallback callback) {
        // Every result slot is filled with its invalid-parameter placeholder, so the reply still
        // has six entries in the usual order.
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
     * Shows promotions for the keys and values lists at positions 0 and 1. The status in the reply
     * is a DismissableAPIStatus rather than a SimpleAPIStatus.
     */
    private static void SocialService_showPromotions(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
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

        Service.IShowPromotionsCallback _callback_ = new Service.IShowPromotionsCallback() {
            @Override
            public void onComplete(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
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

        // keys and values are passed as two separate lists, in that order.
        com.ralnevan.global.android.social.common.Service.showPromotions(webView, keys, values, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void SocialService_showPromotions_callCallback(Service.IShowPromotionsCallback callback) {
        callback.onComplete(
            getInvalidParamValue_DismissableAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error()
        );
    }


    /**
     * Looks up one leaderboard by the id string at position 0 and replies with [status, error,
     * leaderboard].
     */
    private static void GameLeaderboard_getLeaderboardForId(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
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
            leaderboardId = getFromJsonArray_String(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboardId from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getLeaderboardForId_callCallback(_callback_);
            return;
        }

        com.ralnevan.global.android.social.common.Leaderboard.getLeaderboard(leaderboardId, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getLeaderboardForId_callCallback(Leaderboard.IGetLeaderboardCallback callback) {
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            (GameLeaderboard) getInvalidParamValue_GameLeaderboard()
        );
    }

    /**
     * Works like the single lookup, but takes a list of ids at position 0 and replies with a list
     * of leaderboards.
     */
    private static void GameLeaderboard_getLeaderboardsForIds(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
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
        // The list slot gets the generic list placeholder, which is shared with the other
        // list-returning handlers.
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_List()
        );
    }

    /**
     * Takes no arguments, so by default the callback id is the only entry. Example:
     * parameterValues ["cb3"] gives index 0 and callback "cb3".
     */
    private static void GameLeaderboard_getAllLeaderboards(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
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

        // Called without reading any argument, so the only early exits are a malformed
        // parameterValues or "functions".
        com.ralnevan.global.android.social.common.Leaderboard.getAllLeaderboards(_callback_);

    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getAllLeaderboards_callCallback(Leaderboard.IGetAllLeaderboardsCallback callback) {
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_List()
        );
    }

    /**
     * Pages through scores. By default it expects [leaderboard, count, startIndex, callbackId],
     * where the leaderboard is decoded from the JSON value at position 0.
     */
    private static void GameLeaderboard_getScoresForLeaderboard(final RalnevanTunnelClient tunnelClient, Activity webView, JSONObject _message) {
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
            // A failure to decode the leaderboard stops the call before count and startIndex are
            // read.
            leaderboard = getFromJsonArray_GameLeaderboard(_paramsJson, 0);
        } catch (Exception e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            MBJSAPITunnel.GameLeaderboard_getScoresForLeaderboard_callCallback(_callback_);
            return;
        }

        // Parameter 1: count: int
        int count;
        try {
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

        // count and startIndex are passed on exactly as read, with no range check here.
        com.ralnevan.global.android.social.common.Leaderboard.getScores(leaderboard, count, startIndex, _callback_);
    }

    // reports invalid parameters back through the callback
    private static void GameLeaderboard_getScoresForLeaderboard_callCallback(Leaderboard.IGetScoresCallback callback) {
        callback.onComplete(
            getInvalidParamValue_SimpleAPIStatus(),
            (com.ralnevan.global.android.lang.Error) getInvalidParamValue_Error(),
            getInvalidParamValue_List()
        );
    }
}
