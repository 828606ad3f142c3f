package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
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
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between the tunnel and the Ralnevan API. Each handler decodes a message's
 * "parameterValues" array, calls the API, and sends the result back through
 * tunnelClient.receiveMessage, tagged with the caller's callback id.
 */
@SuppressLint("DefaultLocale")
public class MBJSAPITunnel
{
    /**
     * Expects parameterValues [leaderboard, user, ..., callbackId]. A malformed parameter still
     * gets a reply, but a message whose parameterValues or functions cannot be parsed is dropped
     * with no reply.
     */
    private static void GameLeaderboard_getScoreForLeaderboard(final RalnevanTunnelClient tunnelClient, final Activity webView, JSONObject incomingMsg){
		
        MLog.v("MBJSAPITunnel", "GameLeaderboard_getScoreForLeaderboard");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(incomingMsg.getString("parameterValues"));
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        // The "functions" entry, when present, is a JSON array whose first element is the index in
        // parameterValues that holds the callback id. Without it, the id is taken to be the last
        // parameter. For example, with three parameters and no functions entry, index 2 is used.
        String functions = incomingMsg.optString("functions");
        int callbackIndex = -1;
        if (!"".equals(functions)) {
            try{
                // A first element that is missing or not numeric gives -1. The reply then carries
                // callback "-1", because optString falls back to that for any index out of range.
                callbackIndex = new JSONArray(functions).optInt(0, -1);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
        } else {
            callbackIndex = parameterValues.length() - 1;
        }
		final int i = callbackIndex;
		
		com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback onComplete = new com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback(){
            public void onComplete(	SimpleAPIStatus status,     com.ralnevan.global.android.lang.Error error,    Score score){
                // The reply's parameterValues follow the onComplete argument order: status, error,
                // score. The callback id is placed between quotes exactly as it was read, with no
                // escaping.
                tunnelClient.receiveMessage( "{" + "\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Score(score, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + parameterValues.optString(i, "-1") + "\"" + "}");
            }
        };
		final com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback _callback_ = onComplete;
		
		
		GameLeaderboard leaderboard;
		// Leaderboard is read before user, at indexes 0 and 1. The first bad one answers the
		// callback with the invalid-parameter values and stops, so the API is never called.
		try{
	        leaderboard = getFromJsonArray_GameLeaderboard(parameterValues, 0);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    GameLeaderboard_getScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		User user;
		try{
	        user = getFromJsonArray_User(parameterValues, 1);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
		    GameLeaderboard_getScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		
		
		com.ralnevan.global.android.social.common.Leaderboard.getScore(leaderboard,user,onComplete);
		
		
	}

	/**
	 * Answers with SimpleAPIStatus.error, an invalid-argument Error and a null Score.
	 */
	private static void GameLeaderboard_getScoreForLeaderboard_callCallback(com.ralnevan.global.android.social.common.Leaderboard.IGetScoreCallback callback){
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Score)getInvalidParamValue_Score());
	}
	/**
	 * Same message layout as getScoreForLeaderboard, but index 1 holds the numeric score value
	 * instead of a user.
	 */
	private static void GameLeaderboard_updateCurrentUserScoreForLeaderboard(final RalnevanTunnelClient tunnelClient, final Activity webView, JSONObject incomingMsg){
		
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
	        value = getFromJsonArray_double(parameterValues, 1);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter value from incoming message: " + e.getMessage());
		    GameLeaderboard_updateCurrentUserScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		
		
		com.ralnevan.global.android.social.common.Leaderboard.updateCurrentUserScore(leaderboard,value,onComplete);
		
		
	}

	private static void GameLeaderboard_updateCurrentUserScoreForLeaderboard_callCallback(com.ralnevan.global.android.social.common.Leaderboard.IUpdateCurrentUserScoreCallback callback){
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error(), (Score)getInvalidParamValue_Score());
	}
	/**
	 * Only index 0, the leaderboard, is read. The callback id defaults to index 1 when there is no
	 * functions entry, and the reply carries no score.
	 */
	private static void GameLeaderboard_deleteCurrentUserScoreForLeaderboard(final RalnevanTunnelClient tunnelClient, final Activity webView, JSONObject incomingMsg){
		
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
		
		com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback onComplete = new com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback(){
            public void onComplete(	SimpleAPIStatus status,     com.ralnevan.global.android.lang.Error error){
                tunnelClient.receiveMessage( "{" + "\"parameterValues\": [" + composeJsonString_SimpleAPIStatus(status, tunnelClient.needsUnwrappingHelp()) + ", " + composeJsonString_Error(error, tunnelClient.needsUnwrappingHelp()) + "]," + "\"callback\": \"" + parameterValues.optString(i, "-1") + "\"" + "}");
            }
        };
		final com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback _callback_ = onComplete;
		
		
		GameLeaderboard leaderboard;
		try{
	        leaderboard = getFromJsonArray_GameLeaderboard(parameterValues, 0);
	    } catch (Exception e) {
	        MLog.e("MBJSAPITunnel", "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    GameLeaderboard_deleteCurrentUserScoreForLeaderboard_callCallback(_callback_);
	        return;
	    }
		
		
		
		com.ralnevan.global.android.social.common.Leaderboard.deleteCurrentUserScore(leaderboard,onComplete);
		
		
	}

	private static void GameLeaderboard_deleteCurrentUserScoreForLeaderboard_callCallback(com.ralnevan.global.android.social.common.Leaderboard.IDeleteCurrentUserScoreCallback callback){
		callback.onComplete(getInvalidParamValue_SimpleAPIStatus(), (com.ralnevan.global.android.lang.Error)getInvalidParamValue_Error());
	}
	private static SimpleAPIStatus getInvalidParamValue_SimpleAPIStatus(){
		return SimpleAPIStatus.error;
	} 

	
	private static CancelableAPIStatus getInvalidParamValue_CancelableAPIStatus(){
		return CancelableAPIStatus.error;
	} 


	
	private static DismissableAPIStatus getInvalidParamValue_DismissableAPIStatus(){
		return DismissableAPIStatus.error;
	} 


	private static boolean getInvalidParamValue_boolean(){
		return false;
	}
	private static int getInvalidParamValue_int() {
		return 0;
	}
	private static String getInvalidParamValue_String() {
		return "";
	}
	private static List getInvalidParamValue_List(){
		return null;
	}
	private static JSONObject getInvalidParamValue_JSONObject(){
		return null;
	}

    /**
     * These helpers compare a class name with Error's. Only getInvalidParamValue_Error can match,
     * so it is the only one returning an invalid-argument Error. The others always return null.
     */
    private static Object getInvalidParamValue_BillingItem(){
		return BillingItem.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_Error(){
		return com.ralnevan.global.android.lang.Error.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_GameLeaderboard(){
		return GameLeaderboard.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_ItemData(){
		return ItemData.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_RemoteNotificationPayload(){
		return RemoteNotificationPayload.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_RemoteNotificationResponse(){
		return RemoteNotificationResponse.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_Score(){
		return Score.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_Transaction(){
		return Transaction.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	private static Object getInvalidParamValue_User(){
		return User.class.getName().equals(com.ralnevan.global.android.lang.Error.class.getName()) ? new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT) : null ;
	} 

	
    // Strips the "__\u0ca0" prefix from keys of objects coming in through the tunnel.
    protected static JSONObject sanitizeIncomingJsonObject(JSONObject jsonObject) {
        // names() is a snapshot taken before any renaming, so the keys added inside the loop are
        // not visited again. It is null when the object has no keys, and the object is then
        // returned as it is.
        JSONArray keys = jsonObject.names();
        if (keys == null) {
            return jsonObject;
        }
        try {
            int prefixLength = "__\u0ca0".length();
            int len = keys.length();
            for (int i = len - 1; i >= 0; i--) {
                String key = keys.getString(i);
                if (key.startsWith("__\u0ca0")) {
                    // Remove and re-put moves the value under the shortened key. If that key
                    // already exists, its value is overwritten by the prefixed one.
                    Object value = jsonObject.remove(key);
                    key = key.substring(prefixLength);
                    jsonObject.put(key, value);
                }
            }
        } catch (JSONException e) {
            // A failure part way leaves the keys handled so far renamed. The object is still
            // returned.
            MLog.e("MBJSAPITunnel", "Failed to sanitize incoming JSON object.");
        }
        return jsonObject;
    }


    
    /**
     * Object parameters share one pattern. A missing index makes get throw JSONException. A JSON
     * null is stored as JSONObject.NULL, not Java null, so it reaches getJSONObject, which throws
     * because it is not an object. Callers turn either exception into the invalid-parameter reply.
     */
    protected static BillingItem getFromJsonArray_BillingItem(JSONArray array, int index) throws JSONException {
    	
        Object obj = array.get(index);
        BillingItem o = null;
        if (obj == null) {
        	o = null;
        } else {
        	JSONObject jsonObject = array.getJSONObject(index);
            // Prefixed keys are restored to plain names before the model reads them in
            // updateWithJsonObjectFromTunnel.
            jsonObject = sanitizeIncomingJsonObject(jsonObject);
            o = new BillingItem();
	        o.updateWithJsonObjectFromTunnel(jsonObject);
        }
        return o;
    }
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
     * Enum parameters travel as ordinals, so reordering an enum's constants changes what each
     * number means on the wire. Valid values run from 0 to values().length - 1. With three
     * constants, 3 or -1 is rejected with "Invalid value".
     */
    protected static SimpleAPIStatus getFromJsonArray_SimpleAPIStatus(JSONArray array,int index) throws Exception{
    	try{
    		// The cast demands a Java Integer. A number parsed as Long or Double, such as 1.0 or
    		// one beyond int range, fails with ClassCastException and is reported as "Expected
    		// integer".
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= SimpleAPIStatus.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return (SimpleAPIStatus)SimpleAPIStatus.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    // get is called again only to name the type that was received. It throws the same way
    	    // as before if the index is missing.
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    }
    
    
    protected static DismissableAPIStatus getFromJsonArray_DismissableAPIStatus(JSONArray array,int index) throws Exception{

    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= DismissableAPIStatus.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return (DismissableAPIStatus)DismissableAPIStatus.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
    }
    
    
    protected static CancelableAPIStatus getFromJsonArray_CancelableAPIStatus(JSONArray array,int index) throws Exception{
    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= CancelableAPIStatus.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return (CancelableAPIStatus)CancelableAPIStatus.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
	}
    
    
    /**
     * Same ordinal decoding as getFromJsonArray_SimpleAPIStatus, applied to ServerMode.
     */
    protected static ServerMode getFromJsonArray_ServerMode(JSONArray array,int index) throws Exception{
    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= ServerMode.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return (ServerMode)ServerMode.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
	}
    
    
    /**
     * Same ordinal decoding, applied to Service.Gravity.
     */
    protected static Service.Gravity getFromJsonArray_Gravity(JSONArray array,int index) throws Exception{
    	try{
    		Integer valueIndex = (Integer)array.get(index);	
			if(valueIndex < 0 || valueIndex >= Service.Gravity.values().length) {
			    throw new Exception("Invalid value, " + valueIndex);
            }
			return (Service.Gravity)Service.Gravity.values()[valueIndex];	
    	}catch(ClassCastException cce){
    	    throw new Exception("Expected integer, got " + array.get(index).getClass().getCanonicalName());
    	}
    	
	}
    

    protected static boolean getFromJsonArray_boolean(JSONArray array,int index) throws JSONException{
        return array.getBoolean(index);
    }
    
    
}
