/*
 * Fetches game catalog data with an OAuth v2 client. getGamesJSON downloads the full "games" array
 * and pages it on the client, and getGame fetches one game by appending its app key to the games
 * URL. Both turn JSON into Game objects through setFromJson and report through the caller's
 * callback. A credentials failure is reported at once as an invalid-session error, and malformed
 * JSON is reported as an unexpected server response.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.data.Game;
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

public class WWGames {

  public static void getGamesJSON(final int numGames, final int offset,
      IRalnevanHttpClientFactory httpFactory, String bootServer, String clientId,
      final CommonGames.IGetGamesJSONCallback callback) {
    try {
      RalnevanHttpClient client = httpFactory.newClient(RalnevanHttpClient.OAUTH_V2);
      client.setBaseURL(RalnevanRequestHelper.getGamesUrl(bootServer, clientId));
      HttpRequest getGamesRequest = new HttpRequest();
      getGamesRequest.setMethod("GET");
      client.sendRequest(getGamesRequest, new RalnevanJsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject jsonResponse) {
          MLog.d("WWGames", "Server Response: "
              + (jsonResponse != null ? jsonResponse.toString() : ""));
          ArrayList<Game> games = new ArrayList<Game>();
          try {
            JSONArray collection = jsonResponse.getJSONArray("games");
            int numItems = collection.length();
            // The server returns the whole list, so paging takes indices from offset up to
            // offset+numGames, capped at the array length; with 10 games, offset 8 and numGames 5,
            // only indices 8 and 9 are returned.
            for (int i = offset; i < numItems && i < (offset + numGames); i++) {
              JSONObject currItem = collection.getJSONObject(i);
              Game game = new Game();
              game.setFromJson(currItem);
              games.add(game);
            }
            // The count passed is the number actually collected, which may be smaller than
            // numGames or zero.
            callback.onComplete(SimpleAPIStatus.success, null, games, offset, games.size());
          } catch (JSONException e) {
            // Any JSON failure inside the loop discards the games already parsed and reports an
            // error with a null list.
            callback.onComplete(SimpleAPIStatus.error,
                new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null, 0, 0);
          }
        }

        @Override
        public void onError(Error error, JSONObject jsonError) {
          // Server errors are passed through unchanged, with a null list and zero paging values.
          callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
        }

      });
    } catch (InvalidCredentialsConfigurationException e) {
      // This error does not carry the caught exception, and no request is sent.
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null, 0, 0);
    }
  }

  public static void getGame(String gameAppKey, IRalnevanHttpClientFactory httpFactory,
      String bootServer, String clientId, final CommonGames.IGetGameCallback callback) {
    try {
      RalnevanHttpClient client = httpFactory.newClient(RalnevanHttpClient.OAUTH_V2);
      client
          .setBaseURL(RalnevanRequestHelper.getGamesUrl(bootServer, clientId) + "/" + gameAppKey);
      HttpRequest getGamesRequest = new HttpRequest();
      getGamesRequest.setMethod("GET");
      client.sendRequest(getGamesRequest, new RalnevanJsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject jsonResponse) {
          MLog.d("WWGames", "Server Response: "
              + (jsonResponse != null ? jsonResponse.toString() : ""));
          try {
            // The single game must sit under a "game" object; otherwise the JSONException path
            // reports an unexpected response.
            JSONObject gameData = jsonResponse.getJSONObject("game");
            Game game = new Game();
            game.setFromJson(gameData);
            callback.onComplete(SimpleAPIStatus.success, null, game);
          } catch (JSONException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(
                ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
          }
        }

        @Override
        public void onError(Error error, JSONObject jsonError) {
          callback.onComplete(SimpleAPIStatus.error, error, null);
        }

      });
    } catch (InvalidCredentialsConfigurationException e) {
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null);
    }
  }
}
