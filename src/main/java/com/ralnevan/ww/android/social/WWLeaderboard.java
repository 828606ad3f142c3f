/*
 * Reads and writes leaderboards and scores for one game. Each request method gets an OAuth v1
 * client from the factory, sets the HTTP method and a base URL from RalnevanRequestHelper, logs
 * the request line and sends asynchronously. Read requests also pass through _appendFields. JSON
 * replies are turned into GameLeaderboard or Score objects for the callback. A credentials
 * configuration failure from the factory is caught and reported as RALNEVAN_NOT_INITIALIZED, so
 * none of these methods throws it. Top and friends score lists share getScoresList and differ only
 * in the endpoint URL.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; TAG is its sole field.
 */
public class WWLeaderboard {
    private static final String TAG = "WWLeaderboard";
    
    /**
     * Fetches one leaderboard and parses the whole reply as a single GameLeaderboard, with no
     * check on its content.
     */
    public static void getLeaderboard(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, String leaderboardId, List<String> propertiesToReturn, final Leaderboard.IGetLeaderboardCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            _appendFields(httpRequest, propertiesToReturn);
            
            String endpoint = RalnevanRequestHelper.getLeaderboardRequestUrl(bootServer, gameId, leaderboardId);
            httpClient.setBaseURL(endpoint);
            // Here getUriRequest is used only to render the request line for the debug log. The
            // send itself relies on the base URL set on the client.
            MLog.d(TAG, "getLeaderboard url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.success, null, new GameLeaderboard(response));
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
            
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
                    null);
        }
    }

    /**
     * Fetches several leaderboards in one request. The ids are joined into one comma list inside
     * the URL, so ["a","b"] becomes "a,b".
     */
    public static void getLeaderboards(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, List<String> leaderboardIds, List<String> propertiesToReturn, final Leaderboard.IGetLeaderboardsCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            _appendFields(httpRequest, propertiesToReturn);
            
            String leaderboardIdsArrayStr = TextUtils.join(",", leaderboardIds);
            
            String endpoint = RalnevanRequestHelper.getLeaderboardsRequestUrl(bootServer, gameId, leaderboardIdsArrayStr);
            httpClient.setBaseURL(endpoint);
            MLog.d(TAG, "getLeaderboards url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
                    // The reply is either an "entry" array or, when only one board matches, that
                    // board's object itself.
                    JSONArray entries = response.optJSONArray("entry");
                    if (entries != null) {
                        for (int i = 0; i < entries.length(); i++) {
                            // Array elements that are not JSON objects are skipped rather than
                            // failing the call.
                            JSONObject responseObj = entries.optJSONObject(i);
                            if (responseObj != null) {
                                GameLeaderboard l = new GameLeaderboard(responseObj);
                                leaderboards.add(l);
                            }
                        }
                    }
                    else
                    {
                        // Although we request for /leaderboard, if there is only
                        // one record, the platform returns that record.
                        GameLeaderboard l = new GameLeaderboard(response);
                        // A single-object reply is kept only when getId() is non-empty. A reply
                        // that is not a board therefore gives an empty list, still reported as
                        // success.
                        if (l.getId().length() > 0)
                        {
                            leaderboards.add(l);
                        }
                    }
                    
                    callback.onComplete(SimpleAPIStatus.success, null, leaderboards);
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException ex) {
            callback.onComplete(SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex),
                    null);
        }
    }

    /**
     * Fetches every leaderboard of the game. Unlike getLeaderboards, it has no single-object
     * fallback: a reply without an "entry" array gives an empty list.
     */
    public static void getAllLeaderboards(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, List<String> propertiesToReturn, final Leaderboard.IGetAllLeaderboardsCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            _appendFields(httpRequest, propertiesToReturn);
            
            String endpoint = RalnevanRequestHelper.getAllLeaderboardsRequestUrl(bootServer, gameId);
            httpClient.setBaseURL(endpoint);
            MLog.d(TAG, "getAllLeaderboards url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
                    JSONArray entries = response.optJSONArray("entry");
                    if (entries != null) {
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject responseObj = entries.optJSONObject(i);
                            if (responseObj != null) {
                                GameLeaderboard l = new GameLeaderboard(responseObj);
                                leaderboards.add(l);
                            }
                        }
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, leaderboards);
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException ex) {
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
        
    }

    /**
     * Builds the top-scores URL and leaves paging and parsing to getScoresList.
     */
    public static void getTopScoresList(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, String leaderboardId, List<String> propertiesToReturn, int pageSize, int start, final Leaderboard.IGetScoresCallback callback) {
        getScoresList(httpClientFactory, RalnevanRequestHelper.getTopScoresListRequestUrl(bootServer, gameId, leaderboardId), propertiesToReturn, pageSize, start, callback);
    }

    /**
     * Fetches one page of scores from the given endpoint. pageSize and start are sent exactly as
     * given, with no range check.
     */
    private static void getScoresList(IRalnevanHttpClientFactory httpClientFactory, String endpoint, List<String> propertiesToReturn, int pageSize, int start, final Leaderboard.IGetScoresCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            _appendFields(httpRequest, propertiesToReturn);
            // For example, pageSize 20 and start 40 send count=20 and startIndex=40.
            httpRequest.addQueryParam("count", "" + pageSize);
            httpRequest.addQueryParam("startIndex", "" + start);
            
            httpClient.setBaseURL(endpoint);
            MLog.d(TAG, "getScoresList url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    List<Score> scores = new ArrayList<Score>();
                    // A reply without an "entry" array, or with non-object elements, still
                    // succeeds, with fewer or no scores.
                    JSONArray entries = response.optJSONArray("entry");
                    if (entries != null) {
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject responseObj = entries.optJSONObject(i);
                            if (responseObj != null) {
                                Score l = new Score(responseObj);
                                scores.add(l);
                            }
                        }
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, scores);
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException ex) {
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }

    /**
     * Same as getTopScoresList, limited to the current user's friends (the @friends list).
     */
    public static void getFriendsScoresList(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, String leaderboardId, List<String> propertiesToReturn, int pageSize, int start, final Leaderboard.IGetScoresCallback callback) {
        getScoresList(httpClientFactory, RalnevanRequestHelper.getFriendsScoresListRequestUrl(bootServer, gameId, leaderboardId), propertiesToReturn, pageSize, start, callback);
    }

    /**
     * Fetches one user's score on a leaderboard. The user id is built into the URL rather than
     * sent as a parameter.
     */
    public static void getScore(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, String leaderboardId, String userId, List<String> propertiesToReturn, final Leaderboard.IGetScoreCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            _appendFields(httpRequest, propertiesToReturn);
            
            String endpoint = RalnevanRequestHelper.getScoreRequestUrl(bootServer, gameId, leaderboardId, userId);
            httpClient.setBaseURL(endpoint);
            MLog.d(TAG, "getScore url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            // Only this handler is given the callback in its constructor.
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler(callback) {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.success, null, new Score(response));
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException ex) {
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
        
    }

    /**
     * Sets the current user's score with a PUT whose JSON body is {"value": v}, and asks only for
     * the "value" field back.
     */
    public static void updateCurrentUserScore(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, String leaderboardId, double v, final Leaderboard.IUpdateCurrentUserScoreCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("PUT");
            
            String endpoint = RalnevanRequestHelper.getUpdateCurrentUserScoreRequestUrl(bootServer, gameId, leaderboardId);
            httpClient.setBaseURL(endpoint);
            httpRequest.addQueryParam("fields", "value");
            // The JSON content type is set on the request before the body is attached.
            httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
            MLog.d(TAG, "updateCurrentUserScore url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            JSONObject valObj = new JSONObject();
            try {
                // JSONObject.put(String, double) rejects NaN and infinities. Such a v is reported
                // as INVALID_DATA, and nothing is sent.
                valObj.put("value", v);
                JsonEntity entity = new JsonEntity(valObj.toString());
                httpRequest.setBody(entity);
            } catch (JSONException ex) {
                callback.onComplete(SimpleAPIStatus.error,
                        new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, ex),
                        null);
                // Returning here keeps a request without a body from being sent after the error
                // has been reported.
                return;
            } catch (UnsupportedEncodingException ex) {
                callback.onComplete(SimpleAPIStatus.error,
                        new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, ex),
                        null);
                return;
            }
            
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The server's reply is parsed as the updated Score.
                    callback.onComplete(SimpleAPIStatus.success, null, new Score(response));
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException ex) {
            callback.onComplete(SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex),
                    null);
        }
    }

    /**
     * Removes the current user's score on a leaderboard. The DELETE has no body and no "fields"
     * parameter.
     */
    public static void deleteCurrentUserScore(IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, String leaderboardId, final Leaderboard.IDeleteCurrentUserScoreCallback callback) {
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("DELETE");
            
            String endpoint = RalnevanRequestHelper.getDeleteCurrentUserScoreRequestUrl(bootServer, gameId, leaderboardId);
            httpClient.setBaseURL(endpoint);
            MLog.d(TAG, "deleteCurrentUserScore url:" + httpRequest.getUriRequest(endpoint).getRequestLine());
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The reply body is ignored; the callback gets only the status and a null
                    // error.
                    callback.onComplete(SimpleAPIStatus.success, null);
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException ex) {
            callback.onComplete(SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }
    
    /**
     * The list must be non-null. An empty list adds nothing, so the server chooses the fields, and
     * ["name","value"] adds fields=name,value.
     */
    private static void _appendFields(HttpRequest httpRequest, List<String> propertiesToReturn) {
        if (propertiesToReturn.size() > 0) {
            httpRequest.addQueryParam("fields", TextUtils.join(",", propertiesToReturn));
        }
    }
    
}
