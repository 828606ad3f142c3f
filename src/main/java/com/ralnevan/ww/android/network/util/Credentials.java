/*
 * Keeps one process-wide set of login tokens and user identity. It is read from the private
 * "session" SharedPreferences on the first getInstance call, and written back only when save is
 * called. Login code fills it from a server response with setFromJSON and empties it with
 * clearLoginTokens or clearTokens; until save runs, those changes live only in memory. The
 * consumer key, consumer secret and verifier are never read from or written to preferences, so
 * they hold their "" defaults until set in the running process. The has* checks treat null and ""
 * alike as missing.
 */
package com.ralnevan.ww.android.network.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.us.android.data.MBUUser;

import java.io.Serializable;

import org.json.JSONObject;

public class Credentials implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * Unlike the other fields it starts as null; getInstance replaces it with the stored value, or
     * "" when none is stored.
     */
    private String cookie;
    private String consumerKey = "";
    private String consumerSecret = "";
    private String authToken = "";
    private String oauthToken = "";
    private String oauthTokenSecret = "";
    private String oauthVerifier = "";
    private String tokenv2 = "";
    private String userId = "";
    private String userNickname = ""; 

    /**
     * Created by the first getInstance call; every later call returns it and ignores the Context
     * it is given.
     */
    private static Credentials instance;

    public static Credentials getInstance(Context context) {
        if (instance == null) {
            instance = new Credentials();
            // These keys match the ones save writes, so a saved session is restored on the next
            // process start.
            SharedPreferences pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            instance.setAuthToken(pref.getString("auth_token", ""));
            instance.setCookie(pref.getString("cookie", ""));
            instance.setOAuthToken(pref.getString("oauth_token", ""));
            instance.setOAuthTokenSecret(pref.getString("oauth_secret", ""));
            instance.setOAuth2Token(pref.getString("oauth2_token", ""));
            instance.setUserId(pref.getString("user_id", ""));
            instance.setUserNickname(pref.getString("nickname", ""));
        }
        return instance;
    }

    /**
     * Writes the seven persisted fields under the same keys getInstance reads; commit blocks until
     * the write has finished.
     */
    public void save(Context context) {
        SharedPreferences pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("auth_token", authToken);
        editor.putString("cookie", cookie);
        editor.putString("oauth_token", oauthToken);
        editor.putString("oauth_secret", oauthTokenSecret);
        editor.putString("oauth2_token", tokenv2);
        editor.putString("user_id", userId);
        editor.putString("nickname", userNickname);
        editor.commit();
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String key) {
        this.consumerKey = key;
    }

    /**
     * True only for a non-null, non-empty key; both null and "" count as absent.
     */
    public boolean hasConsumerKey() {
        return ((consumerKey != null) && (consumerKey.length() > 0));
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String secret) {
        this.consumerSecret = secret;
    }

    public boolean hasConsumerSecret() {
        return ((consumerSecret != null) && (consumerSecret.length() > 0));
    }

    public boolean hasOAuthToken() {
        return ((getOAuthToken() != null) && (getOAuthToken().length() > 0));
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public void setOAuthToken(String token) {
        this.oauthToken = token;
    }

    public String getOAuthTokenSecret() {
        return oauthTokenSecret;
    }

    public void setOAuthTokenSecret(String secret) {
        this.oauthTokenSecret = secret;
    }

    public String getOAuth2Token() {
        return tokenv2;
    }

    public void setOAuth2Token(String token) {
        this.tokenv2 = token;
    }

    /**
     * Same rule as the other has* checks: null and "" both give false.
     */
    public boolean hasAuthToken() {
        return ((getAuthToken() != null) && (getAuthToken().length() > 0));
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String auth_token) {
        this.authToken = auth_token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * Takes the tokens of a login response, and the user's id and nickname from its profile; keys
     * the response lacks become "".
     */
    public void setFromJSON(JSONObject json) {
        authToken = json.optString("auth_token");
        oauthToken = json.optString("oauth_token");
        oauthTokenSecret = json.optString("oauth_secret");
        tokenv2 = json.optString("oauth2_token");
        // A response without a profile object leaves userId and userNickname as they were, while
        // the four tokens above are still overwritten.
        JSONObject profile = json.optJSONObject("profile");
        if (profile != null) {
            MBUUser user = MBUUser.createFromJson(profile);
            userId = user.getId();
            userNickname = user.getNickname();
        }
    }

    /**
     * Drops the tokens of the current login and its cookie; the long-lived auth token stays, so an
     * existing session can log in again with it.
     */
    public void clearLoginTokens() {
        oauthToken = "";
        oauthTokenSecret = "";
        tokenv2 = "";
        cookie = "";
    }

    /** Drops every token and the user, as on logout. */
    public void clearTokens() {
        clearLoginTokens();
        // Runs after clearLoginTokens, so together all seven persisted fields end up as ""; the
        // consumer key, secret and verifier are left alone.
        authToken = "";
        userId = "";
        userNickname = "";
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies each field; every field is an immutable String, so the copy and
            // the original change independently. Since the class implements Cloneable, the catch
            // cannot be reached.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void setOAuthVerifier(String oauthVerifier) {
        this.oauthVerifier = oauthVerifier;
    }

    public String getOAuthVerifier() {
        return oauthVerifier;
    }

}
