/*
 * Wraps the two blacklist GET calls: one lists the user IDs a user has blocked, or looks up one
 * target, and the other asks whether a given target is blocked. Each method gets an OAuth v1
 * client from the factory, builds the URL from the boot server, client ID and user ID, sends the
 * request, and reports through the caller's callback. If the client cannot be created, the
 * callback gets an error at once and no request is sent. Otherwise the callback runs from the
 * response handler, with target IDs returned as strings.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.common.android.social.CommonBlacklist;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a collection of common wrappers around blacklisting related
 * Ralnevan API calls.
 * 
 */
public class WWBlacklist {

  private static final String TAG = "WWBlacklist";

  /**
   * Check the list of blacklisted users
   * 
   * @param pageSize
   *          Number of items to be returned per request
   * @param start
   *          Index of entries to be returned
   * @param callback
   *          The callback that will process the response data
   */
  public static void checkBlacklist(String userId, String targetUserId, int pageSize, int start,
      IRalnevanHttpClientFactory httpClientFactory, String bootServer, String clientId,
      final CommonBlacklist.ICheckBlacklistCallback callback) {
    RalnevanHttpClient client;
    try {
      // A credentials configuration failure is reported at once as a not-initialized error, with a
      // null list and zero paging values.
      client = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
    } catch (final InvalidCredentialsConfigurationException e) {
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
          null, 0, 0);
      return;
    }
    HttpRequest getBlacklistRequest = new HttpRequest();
    getBlacklistRequest.setMethod("GET");
    String magicurl = RalnevanRequestHelper.getCheckBlacklistRequestUrl(bootServer, clientId, userId);
    // A target ID is added as an extra path segment, for example "<blacklist url>/42", and the
    // paging values are then ignored.
    if (targetUserId != null) {
      magicurl += "/" + targetUserId;
    } else {
      // if no target user is specified, we include paging parameters in the request if
      // specified
      if (pageSize != -1) {
        getBlacklistRequest.addQueryParam("count", Integer.toString(pageSize));
      }
      if (start != -1) {
        getBlacklistRequest.addQueryParam("start", Integer.toString(start));
      }
    }
    MLog.d(TAG, "checkBlacklist url:" + magicurl);

    // The whole URL, target segment included, becomes the client's base URL, while paging travels
    // as query parameters on the request.
    client.setBaseURL(magicurl);

    client.sendRequest(getBlacklistRequest, new RalnevanJsonHttpResponseHandler() {

      @Override
      public void onSuccess(JSONObject jsonResponse) {
        MLog.d("RalnevanJsonHttpResponseHandler",
            "checkBlacklist response from server:" + jsonResponse);
        JSONArray entryResponse = null;
        ArrayList<String> userIdResults = new ArrayList<String>();
        // Two response shapes are accepted: a list under "entry", or a single object with
        // "targetId" at the top level.
        if (jsonResponse.has("entry")) {
          try {
            entryResponse = jsonResponse.getJSONArray("entry");
          } catch (JSONException e) {
            // If "entry" is not an array, the error is only logged and the callback still reports
            // success with an empty list.
            MLog.e("RalnevanJsonHttpResponseHandler",
                "checkBlacklist parsing error", e);
          }
          if (entryResponse != null) {
            for (int i = 0; i < entryResponse.length(); i++) {
              JSONObject friend;
              try {
                friend = entryResponse.getJSONObject(i);
              } catch (JSONException e) {
                // Entries that are not JSON objects are skipped, not treated as failures.
                continue;
              }
              if (friend.has("targetId")) {
                // optInt gives 0 when targetId is not an integer; the number becomes a string, so
                // 1234 becomes "1234".
                userIdResults.add(friend.optInt("targetId") + "");
              }
            }
          }
        } else if (jsonResponse.has("targetId")) {
          userIdResults.add(jsonResponse.optInt("targetId") + "");
        }

        // Both paging values default to 1 when absent, and they are passed even for a
        // single-target lookup.
        callback.onComplete(SimpleAPIStatus.success, null, userIdResults, jsonResponse.optInt(
            "startIndex", 1), jsonResponse.optInt("itemsPerPage", 1));
      }

      @Override
      public void onError(Error error, JSONObject jsonResponse) {
        MLog.e("RalnevanJsonHttpResponseHandler", "get blacklist request failure", error);
        callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
      }
    });
  }

  public static void isBlockedUser(String userId, String targetUserId,
      IRalnevanHttpClientFactory httpClientFactory, String bootServer, String clientId,
      final CommonBlacklist.IIsBlockedUserCallback callback) {
    RalnevanHttpClient client;
    try {
      client = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
    } catch (final InvalidCredentialsConfigurationException e) {
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
          false);
      return;
    }
    HttpRequest isFriendRequest = new HttpRequest();
    isFriendRequest.setMethod("GET");
    String magicurl = RalnevanRequestHelper.getIsBlockedUserRequestUrl(bootServer, clientId, userId);
    // The helper's URL holds an "@targetUserId" placeholder; targetUserId must be non-null,
    // because String.replace throws on a null replacement.
    magicurl = magicurl.replace("@targetUserId", targetUserId);
    client.setBaseURL(magicurl);
    MLog.d(TAG, "isBlockedUser url:" + magicurl);

    client.sendRequest(isFriendRequest, new RalnevanJsonHttpResponseHandler() {

      @Override
      public void onSuccess(JSONObject jsonResponse) {
        MLog.d("RalnevanJsonHttpResponseHandler",
            "isBlockedUser response from server:" + jsonResponse);
        // Any successful response that carries a targetId means blocked; a null or targetId-less
        // response means not blocked.
        boolean blocked = jsonResponse != null && jsonResponse.has("targetId");
        callback.onComplete(SimpleAPIStatus.success, null, blocked);
      }

      @Override
      public void onError(Error error, JSONObject jsonResponse) {
        MLog.e("RalnevanJsonHttpResponseHandler", "isBlockedUser failure", error);
        // False is also passed on error, so callers must check the status before trusting a false
        // result.
        callback.onComplete(SimpleAPIStatus.error, error, false);
      }
    });
  }

}
