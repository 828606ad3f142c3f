/*
 * Lets the signed-in user change their profile picture, profile text and account settings through
 * PUT requests, and reports each outcome through a callback. For the picture,
 * presentProfileImagePicker opens the avatar picker and waits for a local broadcast carrying the
 * chosen path. updatePhoto then either deletes the old photo or uploads the file, and saveUserIcon
 * stores the resulting URL in the user's badge field. saveAccountProfile and saveAccountSettings
 * each send one PUT to the user's update URL. All flows read the session's user, cast to MBUUser,
 * and change its cached fields only after a JSON object success response.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.PhotoUploadClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class USUserSettings
{
    protected static final String TAG = null;

    /**
     * On success this receives a null error, true and the saved URL. On the failure paths it
     * receives an Error, false and null.
     */
    public interface IPresentProfileImagePickerCallback
    {
        public void onComplete(Error error, boolean imageUpdated, String avatarUrl);
    }

    public static void presentProfileImagePicker(final Activity activity, final IPresentProfileImagePickerCallback callback)
    {
        // The picker is opened before the receiver is registered on the
        // "ACTION_SHOW_AVATAR_PICKER" action.
        USAvatarPickerActivity.openAvatarPicker(activity, null);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The receiver removes itself on the first broadcast it gets, so each call handles
                // exactly one picker result.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

                // This key matches USUserProfileTabActivity.RESULT_EXTRA_URL.
                String path = intent.getStringExtra("RESULT_EXTRA_URL");
                updatePhoto(activity, path, callback);
            }
        }, new IntentFilter("ACTION_SHOW_AVATAR_PICKER"));
    }

    private static void updatePhoto(
            final Activity activity,
            final String path,
            final IPresentProfileImagePickerCallback callback)
    {
        // One handler serves both the delete and the upload, so its callbacks must cope with
        // either response.
        RalnevanJsonHttpResponseHandler responseHandler = new RalnevanJsonHttpResponseHandler() {

            @Override
            public void onSuccess(String newUrl) {
                String url = newUrl;
                if(newUrl.startsWith("{")) {
                    url = path;
                    ((MBUUser)RalnevanImpl.__private.getSession().getUser()).setPhotoUrl("");
                }
                saveUserIcon(url, callback);
            }

            @Override
            public void onSuccess(JSONObject object) {
                // Only the old-photo delete of a server avatar answers here; the avatar is then
                // saved as the user's icon.
                saveUserIcon(path, callback);
            }

            // A transport failure is reported as NETWORK_UNAVAILABLE with the throwable attached
            // as the cause.
            public void onFailure(Throwable error) {
                callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE, error), false, null);
            };

            @Override public void onError(Error error, JSONObject response) {
                callback.onComplete(error, false, null);
            }
        };

        try {
            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            // The photo client uses the secure URL, unlike saveUserIcon, which uses the
            // update-user URL.
            String url = RalnevanRequestHelper.getSecureUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey());
            client.setBaseURL(url);

            File f = new File(path);
            PhotoUploadClient uploadClient = new PhotoUploadClient(
                    client,
                    RalnevanImpl.__private.getSession().getUser().getId(),
                    f,
                    responseHandler);

            // A path outside the app's files directory, such as an http avatar URL, only triggers
            // deleteOldPhoto; its JSON object answer then saves that path. A local file under the
            // files directory is uploaded, and the returned string leads to saveUserIcon.
            if(!path.startsWith(activity.getFilesDir().getAbsolutePath())) {
                uploadClient.deleteOldPhoto(responseHandler);
            } else {
                uploadClient.upload();
            }
        } catch (InvalidCredentialsConfigurationException e) {
            // Here a credentials problem is reported as NETWORK_UNAVAILABLE, whereas saveUserIcon
            // reports it as RALNEVAN_NOT_INITIALIZED.
            callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), false, null);
        }
    }

    /**
     * Sends PUT base + "/" + user id with the badge field set to url. Only a JSON object reply
     * updates the cached photo URL and reports success.
     */
    private static void saveUserIcon(final String url, final IPresentProfileImagePickerCallback onComplete) {
        try {
            final MBUUser user = (MBUUser)RalnevanImpl.__private.getSession().getUser();
            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String urlBase = RalnevanRequestHelper.getUpdateUserUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey());
            client.setBaseURL(urlBase);

            HttpRequest req = new HttpRequest();
            req.setMethod("PUT");
            // For a user id "42" the request path is "/42", appended to the update-user base URL.
            req.setPath("/" + user.getId());

            FormEntity body = new FormEntity();
            body.setField(MBUUser.Field.BADGE_ID.getKey(), url);
            req.setBody(body);

            client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
                @Override public void onSuccess(JSONObject response) {
                    MLog.d("RalnevanJsonHttpResponseHandler", "Success! Response: " + response.toString());
                    user.setPhotoUrl(url);
                    // imageUpdated is passed as true on success, along with the saved URL.
                    onComplete.onComplete(null, true, url);
                }

                // A top-level array is not the expected reply, so it is reported as
                // SERVER_UNEXPECTED_RESPONSE and nothing is cached.
                @Override public void onSuccess(JSONArray response) {
                    onComplete.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), false, null);
                }

                @Override public void onError(Error error, JSONObject response) {
                    onComplete.onComplete(error, false, null);
                }

                @Override public void onFailure(Throwable e) {
                    // The superclass handling runs first; the reported Error carries no cause.
                    super.onFailure(e);
                    onComplete.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), false, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            onComplete.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), false, null);
        }
    }

    /**
     * Serializable, like ISaveAccountSettingsCallback.
     */
    public interface ISaveAccountProfileCallback extends Serializable
    {
        public void onComplete(
                Error error,
                User user);
    }

    /**
     * Sends first name, last name and about-me text in one PUT to the user's update URL. On a JSON
     * object reply it updates the cached user and passes that user back with a null error.
     */
    public static void saveAccountProfile(
            final String firstName,
            final String lastName,
            final String aboutMe,
            final ISaveAccountProfileCallback callback)
    {
        try {
            final MBUUser user = (MBUUser) RalnevanImpl.__private.getSession().getUser();

            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String urlBase = RalnevanRequestHelper.getUpdateUserUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey());
            client.setBaseURL(urlBase);

            HttpRequest req = new HttpRequest();
            req.setMethod("PUT");
            req.setPath("/" + user.getId());

            FormEntity body = new FormEntity();
            // Null arguments are sent as empty strings, so omitting a field clears it on the
            // server rather than leaving it unchanged.
            body.setField(MBUUser.Field.FIRST_NAME.getKey(), firstName == null ? "" : firstName);
            body.setField(MBUUser.Field.LAST_NAME.getKey(), lastName == null ? "" : lastName);
            body.setField(MBUUser.Field.ABOUT_ME.getKey(), aboutMe == null ? "" : aboutMe);
            req.setBody(body);

            client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
                @Override public void onSuccess(JSONObject response) {
                    MLog.d("RalnevanJsonHttpResponseHandler", "Success! Response: " + response.toString());
                    // The cached user gets the arguments as given, so a null argument stays null
                    // in memory even though "" was sent.
                    user.setAboutMe(aboutMe);
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    callback.onComplete(null, user);
                }

                @Override public void onSuccess(JSONArray response) {
                    callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                }

                @Override public void onError(Error error, JSONObject response) {
                    callback.onComplete(error, null);
                }

                @Override public void onFailure(Throwable e) {
                    callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "Invalid credentials creating client");
            // A credentials error when building the client is reported as RALNEVAN_NOT_INITIALIZED
            // with a null user.
            callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
        }
    }

    public interface ISaveAccountSettingsCallback extends Serializable
    {
        public void onComplete(
                Error error,
                User user);
    }

    /**
     * Sends email, opt-in and password changes in one PUT. Email and password are included only
     * when there is something to change, and opt_in is always sent.
     */
    public static void saveAccountSettings(
            final String emailAddress,
            final String password,
            final boolean allowOptIn,
            final boolean isFacebookConnected,
            final ISaveAccountSettingsCallback callback)
    {
        // The user is fetched before the try, so only client creation errors are turned into a
        // callback.
        final MBUUser user = (MBUUser)RalnevanImpl.__private.getSession().getUser();

        try {
            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String urlBase = RalnevanRequestHelper.getUpdateUserUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey());
            client.setBaseURL(urlBase);

            HttpRequest req = new HttpRequest();
            req.setMethod("PUT");

            req.setPath("/" + user.getId());

            FormEntity body = new FormEntity();
            // Email is sent only if it is non-empty and differs from the cached one. For example,
            // re-entering the current address leaves it out of the body.
            boolean changeEmail = (emailAddress != null && emailAddress.length() > 0
                                && !emailAddress.equals(user.getEmail()));
            if (changeEmail)
            {
                body.setField("email", emailAddress == null ? "" : emailAddress);
            }
            // Sent as the string "true" or "false".
            body.setField("opt_in", String.valueOf(allowOptIn));
            // A null or empty password is left out entirely, so the password stays unchanged.
            // Otherwise it is also sent as its confirmation.
            if (password != null && password.length() > 0)
            {
                body.setField("password", password);
                body.setField("password_confirmation", password);
            }
            req.setBody(body);

            MLog.d(TAG,"Sending account settings request");

            client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
                @Override public void onSuccess(JSONObject response) {
                    // The cached email and password change only when a non-empty value was given.
                    if (emailAddress != null && emailAddress.length() > 0)
                    {
                        user.setEmail(emailAddress);
                    }
                    user.setOptIn(allowOptIn);
                    if (password != null && password.length() > 0)
                    {
                        user.setPassword(password);
                    }
                    callback.onComplete(null, user);
                }

                @Override public void onSuccess(JSONArray response) {
                    callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                }

                @Override public void onError(Error error, JSONObject response) {
                    callback.onComplete(error, null);
                }

                // This override takes the throwable and the response content, unlike the
                // single-argument onFailure overrides elsewhere in this class.
                @Override public void onFailure(Throwable error, String content) {
                    callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
                }

            });

        } catch (InvalidCredentialsConfigurationException e) {
            // The reported error is RALNEVAN_NOT_INITIALIZED with a null user, as in
            // saveAccountProfile.
            callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
        }
    }
}
