/*
 * Static helpers that turn user lookups, friend listings and invitations into OAuth v1 HTTP calls
 * and hand the outcome to People callbacks. Each public method checks its input, builds an
 * HttpRequest (a fields query for reads, a form body for invitations), gets a client from the
 * factory, points it at a URL from RalnevanRequestHelper and sends it. An anonymous
 * RalnevanJsonHttpResponseHandler then turns the JSON into User or MBUUser objects for the
 * callback. The requested profile fields come from appendDefaultFields and are flattened into one
 * comma list by concatKeysWithCommas. The only shared state is the log tag, so calls do not depend
 * on each other's order.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.MBUUser.Field;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WWPeople
{
    /**
     * Log tag for the request failures and debug output of the methods below.
     */
    private static final String TAG = WWPeople.class.getSimpleName();
    
    /**
     * Looks up several users by id in one request. A null list throws before anything else. An
     * empty list reports success with an empty list straight away, before this method returns and
     * without creating a client. In every other case, failures, including a bad client
     * configuration, arrive through the callback rather than as exceptions.
     */
    public static void getUsers(List<String> userIds, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.IGetUsersCallback callback) throws InvalidParameterException
    {
        if (userIds == null)
        {
            throw new InvalidParameterException();
        }
        if (userIds.isEmpty())
        {
            callback.onComplete(SimpleAPIStatus.success, null, new ArrayList<User>());
        }
        else
        {

            HttpRequest req = new HttpRequest();

            {
                // Passing null asks for the default profile fields only.
                Field[] fieldList = appendDefaultFields(null);
                if (fieldList != null)
                {
                    // Sent as one comma-separated value, for example "nickname,id". The order
                    // follows the HashSet in appendDefaultFields, not the order in which the
                    // fields were added.
                    req.addQueryParam("fields", concatKeysWithCommas(fieldList));
                }
            }

            RalnevanHttpClient client;
            try
            {
                client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            }
            catch (InvalidCredentialsConfigurationException e1)
            {
                // A client that cannot be configured is reported as INVALID_CONFIGURATION, and the
                // return keeps the request from being sent.
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e1), null);
                return;
            }

            // The ids go into the URL itself, joined by commas, so ["12", "34"] becomes "12,34".
            String strUserIds = TextUtils.join(",", userIds);
            String getUserRequestUrl = RalnevanRequestHelper.getGetUserRequestUrl(bootServer, appKey, strUserIds);
            client.setBaseURL(getUserRequestUrl);
            client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
                
                @Override
                public void onSuccess(JSONObject response)
                {
                    // A success callback with no body is still treated as a failure and reported
                    // as SERVER_ERROR.
                    if (response == null)
                    {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_ERROR), null);
                    }
                    else
                    {
                        List<User> users = new ArrayList<User>();
                        
                        //  a response with "totalResults" and "entry" holds a list of users
                        //  otherwise the response itself is a single user
                        if (response.has("totalResults") && response.has("entry"))
                        {
                            // One bad entry fails the whole call. The users parsed so far are
                            // dropped, PARSE_ERROR is reported, and the return keeps the success
                            // callback below from also running.
                            try {
                                JSONArray usersJson = response.getJSONArray("entry");
                                int totalUsers = usersJson.length();
                                for (int i = 0; i < totalUsers; i++)
                                {
                                    JSONObject jsonUser = usersJson.getJSONObject(i);
                                    User user = User.createFromJson(jsonUser);
                                    users.add(user);
                                }
                            } catch (JSONException e) {
                                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.PARSE_ERROR, e), null);
                                return;
                            }
                        }
                        else //  single user
                        {
                            User user = User.createFromJson(response);
                            users.add(user);
                        }
   
                        // Reached for both response shapes; for a single-user response the list
                        // holds exactly one user.
                        callback.onComplete(SimpleAPIStatus.success, null, users);
                    }
                }
                
                @Override
                public void onError(Error error, JSONObject responseJson)
                {
                    // Server or transport errors are passed on unchanged with a null user list.
                    MLog.e(TAG, "getUsers request failure", error);
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }
    }
    
    /**
     * Fetches the signed-in user's profile with the default fields. Unlike getUsers, a
     * client-configuration failure is thrown to the caller as
     * InvalidCredentialsConfigurationException, so the callback is not called in that case.
     */
    public static void getCurrentUser(IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.IGetCurrentUserCallback callback) throws InvalidCredentialsConfigurationException
    {
        final RalnevanHttpClient client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        final HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        
        {
            Field[] fieldList = appendDefaultFields((Field[])null);
            if (fieldList != null)
            {
                req.addQueryParam("fields", concatKeysWithCommas(fieldList));
            }
        }

        String getCurrentUserUrl = RalnevanRequestHelper.getGetCurrentUserRequestUrl(bootServer, appKey);
        client.setBaseURL(getCurrentUserUrl);
        
        MLog.d(TAG, "getCurrentUser url:" + getCurrentUserUrl);
        
        client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response)
            {
                MLog.d(TAG, "getCurrentUser response from server:" + response);
                // The response is handed to User.createFromJson as it is; unlike getUsers, there
                // is no list-shaped form to check for.
                User user = User.createFromJson(response);
                callback.onComplete(SimpleAPIStatus.success, null, user);
            }
            
            @Override
            public void onError(Error error, JSONObject response)
            {
                MLog.e(TAG, "getCurrentUser request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }


    /**
     * Pages through a user's friends (count and startIndex go to the server as given). The users
     * are built as MBUUser, so their e-mail and hasApp are kept for the friend picker. A null
     * userId throws before anything is sent; every other outcome reaches the callback.
     */
    public static void getFriends(String userId, int count, int startIndex, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.IGetFriendsCallback callback) throws InvalidParameterException
    {
        getFriends(userId, count, startIndex, null, clientFactory, bootServer, appKey, callback);
    }

    /** All of a user's friends: count 0 leaves the page size to the server, from the first friend. */
    public static void getFriends(String userId, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.IGetFriendsCallback callback) throws InvalidParameterException
    {
        getFriends(userId, 0, 1, null, clientFactory, bootServer, appKey, callback);
    }

    /** Pages through the friends who have the game (filterBy=hasApp). */
    public static void getFriendsWithGame(String userId, int count, int startIndex, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.IGetFriendsCallback callback) throws InvalidParameterException
    {
        getFriends(userId, count, startIndex, Field.HAS_APP.getKey(), clientFactory, bootServer, appKey, callback);
    }

    /**
     * Shared by all three friend queries. A null userId throws; every other outcome reaches the
     * callback, which also receives a start index and a total count for paging. Friends are
     * requested with the default fields plus EMAIL. When filterBy is set it is sent to the server
     * as a filter; getFriendsWithGame passes the HAS_APP key.
     */
    private static void getFriends(String userId, int count, final int startIndex, String filterBy, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.IGetFriendsCallback callback) throws InvalidParameterException
    {
        if (userId == null)
        {
            throw new InvalidParameterException();
        }
        HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        req.addQueryParam("fields", concatKeysWithCommas(appendDefaultFields(new Field[] { Field.EMAIL })));
        // count and startIndex are sent as decimal strings, for example count=20 and
        // startIndex=21.
        req.addQueryParam("count", "" + count);
        req.addQueryParam("startIndex", "" + startIndex);
        if (filterBy != null)
        {
            req.addQueryParam("filterBy", filterBy);
        }

        RalnevanHttpClient client;
        try
        {
            client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        }
        catch (InvalidCredentialsConfigurationException e1)
        {
            // The paging values are 0 and 0 whenever there is no result.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e1), null, 0, 0);
            return;
        }
        client.setBaseURL(RalnevanRequestHelper.getGetFriendsRequestUrl(bootServer, appKey, userId));
        client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response)
            {
                List<User> users = new ArrayList<User>();
                // optJSONArray and optJSONObject return null instead of throwing. So a reply
                // without "entry" gives an empty success, and entries that are not objects are
                // skipped rather than failing the call.
                JSONArray usersJson = response.optJSONArray("entry");
                if (usersJson != null)
                {
                    for (int i = 0; i < usersJson.length(); i++)
                    {
                        JSONObject jsonUser = usersJson.optJSONObject(i);
                        if (jsonUser != null)
                        {
                            users.add(MBUUser.createFromJson(jsonUser));
                        }
                    }
                }
                // The paging values fall back when the server omits them. For example, a request
                // with startIndex 1 answered by three entries and no metadata reports startIndex 1
                // and total 3.
                callback.onComplete(SimpleAPIStatus.success, null, users, response.optInt("startIndex", startIndex), response.optInt("totalResults", users.size()));
            }

            @Override
            public void onError(Error error, JSONObject responseJson)
            {
                MLog.e(TAG, "getFriends request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            }
        });
    }

    /**
     * Asks the server to invite the user (POST invitations with user_id); the server decides
     * whether an invitation can go out. A null userId throws before anything is sent.
     */
    public static void sendFriendInviteToUserIfPossible(String userId, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.__private.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException
    {
        sendFriendInvite("user_id", userId, clientFactory, bootServer, appKey, callback);
    }

    /** The same invitation, to an e-mail address (POST invitations with email). */
    public static void sendFriendInviteToEmailIfPossible(String email, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.__private.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException
    {
        sendFriendInvite("email", email, clientFactory, bootServer, appKey, callback);
    }

    /**
     * Shared by both invitation methods: field is the form key ("user_id" or "email") and value is
     * its content. A null value throws, and a client failure is reported as INVALID_CONFIGURATION.
     */
    private static void sendFriendInvite(String field, String value, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final People.__private.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException
    {
        if (value == null)
        {
            throw new InvalidParameterException();
        }
        RalnevanHttpClient client;
        try
        {
            client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        }
        catch (InvalidCredentialsConfigurationException e1)
        {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e1));
            return;
        }
        HttpRequest req = new HttpRequest();
        req.setMethod("POST");
        FormEntity body = new FormEntity();
        body.setField(field, value);
        req.setBody(body);
        // The user-id invitation also uses this URL; only the form key tells the server which kind
        // of invitation it is.
        client.setBaseURL(RalnevanRequestHelper.getSendFriendInviteToEmailRequestUrl(bootServer, appKey));
        client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response)
            {
                // Any success response counts; its body is not read.
                callback.onComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public void onError(Error error, JSONObject responseJson)
            {
                MLog.e(TAG, "sendFriendInviteToUserIfPossible request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }

    /**
     * Builds the profile field list from the fixed defaults plus any extras. A HashSet drops
     * repeats, so the second HAS_APP add and any extra equal to a default appear only once. The
     * array's order follows the set's hashing, not the order of the adds. It never returns null; a
     * null argument just means no extras.
     */
    private static Field[] appendDefaultFields(Field[] additionalFields)
    {
        HashSet<Field> fields = new HashSet<Field>();
        
        fields.add(Field.ID);
        fields.add(Field.USER_ID);
        fields.add(Field.NICKNAME);
        fields.add(Field.HAS_APP);
        fields.add(Field.THUMBNAIL_URL);
        fields.add(Field.DISPLAY_NAME);
        fields.add(Field.HAS_APP);
        fields.add(Field.AGE_RESTRICTED);
        fields.add(Field.AGE);

        if (additionalFields != null)
        {
            for (Field field : additionalFields)
            {
                fields.add(field);
            }
        }

        return fields.toArray(new Field[fields.size()]);
    }

    /**
     * Joins the fields' keys into one comma-separated string and sends the "user_id" key (in any
     * letter case) as "id". Each key gets a trailing comma, and the last comma is cut off
     * afterwards. For example, "nickname" and "user_id" give "nickname,id," and then
     * "nickname,id". An empty array gives an empty string.
     */
    private static String concatKeysWithCommas(Field[] fields)
    {
        String keyList = "";

        for (int i = 0; i < fields.length; i++)
        {
            String appendKey = fields[i].getKey();

            // the "user_id" key is sent as "id"
            if(appendKey.equalsIgnoreCase("user_id"))
            {
              appendKey = "id";
            }

            keyList = keyList.concat(appendKey + ",");

        }

        // The guard keeps lastIndexOf from returning -1 on an empty string, which would make
        // substring throw.
        if (!keyList.equals(""))
        {
            keyList = keyList.substring(0, keyList.lastIndexOf(","));
        }

        return keyList;
    }
}
