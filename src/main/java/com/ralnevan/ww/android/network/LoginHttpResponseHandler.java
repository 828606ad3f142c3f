/*
 * Handles the server's reply to a login request. On success it builds a SessionData from the
 * "profile", "messages" and "facebook" keys, fills the shared Credentials from the response, saves
 * them through CacheManager, and passes session, credentials and cookie store to the callback. Any
 * throwable along that path goes to onError as PARSE_ERROR. onError clears the cache for every
 * error except NETWORK_UNAVAILABLE and turns an "error" value of 503 into
 * TOO_MANY_FAILED_LOGIN_ATTEMPTS before calling the callback.
 */
package com.ralnevan.ww.android.network;

import android.content.Context;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginHttpResponseHandler extends RalnevanJsonHttpResponseHandler {
	
    public interface ILoginHttpReponseHandler {
    	void onLoggedIn(SessionData data, Credentials credentials, CookieStore cookieStore);

    	void onError(Error error, JSONObject content);
    }
	
    private Context context;
    private ILoginHttpReponseHandler callback;
    private Credentials credentials;
    private CookieStore cookieStore;

    public LoginHttpResponseHandler(Context context, Credentials credentials, CookieStore cookieStore, ILoginHttpReponseHandler callback) {
    	this.context = context;
        this.credentials = credentials;
        this.cookieStore = cookieStore;
        this.callback = callback;
	}

    @Override
    public final void onSuccess(JSONObject response) {
        MLog.n("RalnevanJsonHttpResponseHandler", "login response from server received");
        
        try {
            JSONObject profile = response.optJSONObject("profile");
            // A "lite" profile with a non-empty gamertag stores that gamertag as the guest
            // nickname before the full user is parsed.
            if (profile != null && profile.optBoolean("lite", false)) {
            	String gamertag = profile.optString("gamertag");
            	if (gamertag != null && gamertag.length() > 0) {
            		MBUUser.saveGuestUserNickname(context, gamertag);
            	}
            }

            // getJSONObject throws when "profile" is absent, which lands in the catch below and is
            // reported as PARSE_ERROR.
            MBUUser user = MBUUser.createFromJson(response.getJSONObject("profile"));
            credentials.setFromJSON(response);
            // Credentials are cached before the session is fully built. If a later step throws,
            // onError sees PARSE_ERROR rather than NETWORK_UNAVAILABLE and empties the cache
            // again.
            CacheManager.saveCache(context, credentials);
            SessionData _data = new SessionData();

            JSONArray messageArray = response.optJSONArray("messages");
            if ( messageArray != null ) {
                // Array entries that are not objects come back null from optJSONObject and are
                // skipped.
                for (int i =0, l = messageArray.length(); i < l; i++) {
                    JSONObject msg = messageArray.optJSONObject(i);
                    if ( msg != null ) {
                        _data.messages.add(SystemMessage.fromJSON(msg));
                    }
                }
            }
            _data.user = user;
            JSONObject fbjson = response.optJSONObject("facebook");
            if ( fbjson != null ) {
                SessionData.FacebookData fbdata = SessionData.FacebookData.fromJson(fbjson);
                _data.facebookData = fbdata;
            }
            // The callback runs inside the try, so an exception thrown by onLoggedIn is also
            // reported through onError as PARSE_ERROR.
            callback.onLoggedIn(_data, credentials, cookieStore);
    	} catch (Throwable e) {
            // An empty object makes optInt("error") return 0 in onError, so the 503 remapping
            // never applies to parse failures.
            onError(new Error(ErrorMap.PARSE_ERROR, e), new JSONObject());
    	}
    }

	@Override
	public final void onError(Error error, JSONObject response) {
        if (error.getCode() != ErrorMap.NETWORK_UNAVAILABLE.getCode()) {
            CacheManager.ensureCacheEmpty(context);
        }
    	
    	// optInt yields 0 when "error" is missing or not numeric, which leaves the incoming error
    	// unchanged.
    	int code = response.optInt("error");
        if (code == 503) {
            error = new Error(ErrorMap.TOO_MANY_FAILED_LOGIN_ATTEMPTS);
        }

        callback.onError(error, response);
	}

}
