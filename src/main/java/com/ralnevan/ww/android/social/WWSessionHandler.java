/*
 * Runs session operations one at a time through a queue: username, social and cached-token login,
 * user and guest registration, password reset and logout. Each public entry point for these wraps
 * the work in a Runnable command and hands it to runCommandIfTop, which appends it to
 * responseHandlers and runs it only when nothing else is queued. Every completion path of a
 * command calls finishCommandAndExecuteNext, which drops it and starts the new head. Requests are
 * built by __private.createLoginHttpRequest and sent through clients from newClient, each with its
 * own cookie store. Login responses pass through sendLoginRequest, which registers the session and
 * notifies the shared login callbacks; registerSession and the validate methods bypass the queue.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonSessionHandler.IForgotPasswordCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.ILoginWithExistingSessionCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.ILoginWithSocialAccountCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.ILoginWithUsernameAndPasswordCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IOnLoginCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IOnLogoutCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IPrivateOnLoginCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IRegisterNewGuestUserCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IRegisterNewUserCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IRegisterNewUserWithSocialAccountCallback;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccountParams;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.SamsungDistribution;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactoryFactory;
import com.ralnevan.ww.android.network.LoginHttpResponseHandler;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormEntity;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands read and replace the shared credentials field and notify the copied callback lists, so
 * all queued work must run on the one queue below for these to stay consistent.
 */
public class WWSessionHandler
{
    private final static String TAG = "WWSessionHandler";

    /**
     * Read on every newClient call, so replacing it through the setter only affects clients
     * created afterwards.
     */
    private IRalnevanHttpClientFactoryFactory clientFactoryFactory;
    private Context context;
    private AppConfig appConfig;
    /**
     * Passed to the client factory with each new client; it is never read in any other way here.
     */
    private String analyticsSessionId;
    /**
     * Read once in the constructor and sent as the "id" field of every login and registration
     * request.
     */
    private String deviceId;
    private String sdkVersion;
    /**
     * Private copies of the caller's lists, filled in the constructor, so later changes to the
     * caller's lists have no effect here.
     */
    private List<IOnLoginCallback> loginCallbacks;
    private List<IOnLogoutCallback> logoutCallbacks;
    /**
     * The command queue: index 0 is the command currently running and the rest wait in arrival
     * order. Only the synchronized methods runCommandIfTop and finishCommandAndExecuteNext touch
     * it.
     */
    private ArrayList<Runnable> responseHandlers = new ArrayList<Runnable>();
    /**
     * A clone of the constructor argument; loginWithExistingSessionCommand may replace it with
     * credentials loaded from the cache, and newClient reads whatever it holds at that moment.
     */
    private Credentials credentials;

    /**
     * Queued login with a username or email plus password; it finishes from the wrapping callback,
     * which fires once sendLoginRequest reports the outcome.
     */
    private class loginWithUsernameAndPasswordCommand implements Runnable
    {

        String username;
        String password;
        ILoginWithUsernameAndPasswordCallback handler;

        public loginWithUsernameAndPasswordCommand(String username, String password,
                ILoginWithUsernameAndPasswordCallback callback)
        {
            this.username = username;
            this.password = password;
            this.handler = callback;
        }

        @Override
        public void run()
        {
            // Stale login tokens are cleared before the request so the response handler stores
            // fresh ones.
            credentials.clearLoginTokens();
            // Wraps the caller's callback so the queue advances in the finally block even if the
            // caller's code throws.
            ILoginWithUsernameAndPasswordCallback callback = new ILoginWithUsernameAndPasswordCallback()
            {
                @Override
                public void onComplete(final CancelableAPIStatus status, final Error error,
                        final SessionData data, final Credentials cred, final CookieStore cookieStore)
                {
                    try
                    {
                        handler.onComplete(status, error, data, cred, cookieStore);
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(loginWithUsernameAndPasswordCommand.this);
                    }
                }
            };
            MLog.d(TAG, "Login with Username: " + username + " - appKey: " + appConfig.getAppKey());
            final FormEntity body = new FormEntity();
            if (username.contains("@"))
            {
                body.setField("email", username);
            }
            else
            {
                body.setField("gamertag", username);
            }
            body.setField("password", password);
            // Passing true puts the timezone, device, OS, id and locale fields into this same form
            // body next to the credentials.
            HttpRequest request = __private.createLoginHttpRequest(true, body, deviceId);
            request.setMethod("POST");
            // createPrivateLoginCallback drops the JSON payload, which this login path does not
            // need.
            sendLoginRequest(request, __private.createPrivateLoginCallback(callback));
        }
    }

    /**
     * Queued registration of a new account from an MBUUser; the shared register handler reports
     * the result and finishes this command.
     */
    private class registerNewUserCommand implements Runnable
    {
        MBUUser user;
        IRegisterNewUserCallback handler;

        public registerNewUserCommand(MBUUser user, IRegisterNewUserCallback callback)
        {
            this.user = user;
            this.handler = callback;
        }

        @Override
        public void run()
        {
            LoginHttpResponseHandler.ILoginHttpReponseHandler responseHandler = newRegisterLoginHttpResponseHandler(
                    handler, this);
            // The form carries the user fields from getFormEntityFromUserParams plus the device
            // fields added by createLoginHttpRequest.
            HttpRequest request = __private.createLoginHttpRequest(true, getFormEntityFromUserParams(user),
                    deviceId);
            request.setMethod("POST");
            // A fresh cookie store per registration, so cookies from earlier requests are not sent
            // and the response's cookies reach the callback in isolation.
            CookieStore cookieStore = new BasicCookieStore();
            RalnevanHttpClient client;
            try
            {
                client = newClient(cookieStore);
                String url = RalnevanRequestHelper.getRegistrationUrl(appConfig.getBootServer(),
                        appConfig.getAppKey());
                client.setBaseURL(url);
                client.sendRequest(
                        request,
                        new LoginHttpResponseHandler(context, credentials,
                                cookieStore, responseHandler)
                );
            }
            catch (InvalidCredentialsConfigurationException e)
            {
                // On a configuration failure the caller's callback gets an error, and the queue
                // is advanced.
                try
                {
                    MLog.e(TAG, e.getMessage(), e);
                    handler.onComplete(CancelableAPIStatus.error,
                            new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null);
                }
                finally
                {
                    finishCommandAndExecuteNext(this);
                }
            }
        }
    }

    /**
     * Same as registerNewUserCommand, but the social account identifiers are added as query
     * parameters while the user fields stay in the form body.
     */
    private class registerNewUserWithSocialAccountCommand implements Runnable
    {
        MBUUser user;
        SocialAccountParams params;
        IRegisterNewUserWithSocialAccountCallback handler;

        public registerNewUserWithSocialAccountCommand(MBUUser user, SocialAccountParams params,
                IRegisterNewUserWithSocialAccountCallback onLoginResponseHandler)
        {
            this.user = user;
            this.params = params;
            this.handler = onLoginResponseHandler;
        }

        @Override
        public void run()
        {
            LoginHttpResponseHandler.ILoginHttpReponseHandler responseHandler = newRegisterLoginHttpResponseHandler(
                    handler, this);
            HttpRequest request = __private.createLoginHttpRequest(true,
                    getFormEntityFromUserParams(user),
                    deviceId);
            request.setMethod("POST");
            // addSocialParams changes the request in place and returns it, so the reassignment
            // keeps the same object.
            request = addSocialParams(request, params);
            CookieStore cookieStore = new BasicCookieStore();
            RalnevanHttpClient client;
            try
            {
                client = newClient(cookieStore);
                String url = RalnevanRequestHelper.getRegistrationUrl(appConfig.getBootServer(),
                        appConfig.getAppKey());
                client.setBaseURL(url);
                client.sendRequest(
                        request,
                        new LoginHttpResponseHandler(context, credentials,
                                cookieStore, responseHandler)
                );
            }
            catch (InvalidCredentialsConfigurationException e)
            {
                // On a client configuration failure no request is sent, so the error is reported
                // here and the queue moves on at once.
                try
                {
                    MLog.e(TAG, e.getMessage(), e);
                    handler.onComplete(CancelableAPIStatus.error,
                            new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null);
                }
                finally
                {
                    finishCommandAndExecuteNext(this);
                }
            }
        }
    }

    /**
     * Queued registration of a guest account with a generated password that is saved locally only
     * after the server accepts it.
     */
    private class registerNewGuestUserCommand implements Runnable
    {
        /**
         * Set during run and read by the success callback; until then it stays null, which the
         * save check skips.
         */
        private String password = null;
        IRegisterNewGuestUserCallback handler;

        public registerNewGuestUserCommand(IRegisterNewGuestUserCallback callback)
        {
            this.handler = callback;
        }

        /**
         * Writes two lowercase hex digits per byte, high nibble first. For b = 0x3C the first pass
         * gives 3 and then 12 ('c'), so "3c". For a negative byte such as -1 the sign-extended int
         * is shifted unsigned and masked to 15, giving "ff". The do-while runs exactly twice: it
         * continues when two_halfs is 0 and stops when it is 1.
         */
        private String _convertToHex(byte[] data)
        {
            StringBuilder buf = new StringBuilder();
            for (byte b : data)
            {
                int halfbyte = b >>> 4 & 0x0f;
                int two_halfs = 0;

                do
                {
                    buf.append(((halfbyte >= 0) && (halfbyte <= 9)) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                    halfbyte = b & 0x0F;
                }
                while (two_halfs++ < 1);

            }
            return buf.toString();
        }

        /**
         * ISO-8859-1 encodes each char as one byte (unmappable ones become '?'), so text.length()
         * covers the whole byte array. The 20-byte digest becomes 40 hex characters.
         */
        public String _SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
        {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return _convertToHex(sha1hash);
        }

        /**
         * The input joins the platform ANDROID_ID string, the current time in milliseconds and 32
         * hex characters from 16 random bytes. Its SHA-1 hex form is then cut to maxLength; a
         * maxLength above 40 would make substring throw.
         */
        private String _generatePassword(int maxLength) throws NoSuchAlgorithmException, UnsupportedEncodingException
        {
            String input = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            input += System.currentTimeMillis();
            // random bytes keep the password from being derived from device id and time alone
            byte[] randomBytes = new byte[16];
            new SecureRandom().nextBytes(randomBytes);
            input += _convertToHex(randomBytes);
            return _SHA1(input).substring(0, maxLength);
        }

        @Override
        public void run()
        {
            // Unlike sendLoginRequest, this handler calls the caller's handler first and then the
            // shared login callbacks, and it finishes the command itself.
            LoginHttpResponseHandler.ILoginHttpReponseHandler responseHandler = new LoginHttpResponseHandler.ILoginHttpReponseHandler()
            {
                @Override
                public void onLoggedIn(final SessionData data, final Credentials credentials,
                        final CookieStore cookieStore)
                {
                    try
                    {
                        // The password is stored only once the account exists, so a failed
                        // registration leaves nothing saved.
                        if (password != null && password.length() > 0)
                        {
                            MBUUser.saveGuestUserPassword(context, password);
                        }
                        handler.onComplete(CancelableAPIStatus.success, null, data, credentials, cookieStore);
                        for (IOnLoginCallback callback : loginCallbacks)
                        {
                            callback.onComplete(CancelableAPIStatus.success, null, data, credentials,
                                    cookieStore);
                        }
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(registerNewGuestUserCommand.this);
                    }
                }

                @Override
                public void onError(final Error error, final JSONObject json)
                {
                    try
                    {
                        handler.onComplete(CancelableAPIStatus.error, error, null, null, null);
                        for (IOnLoginCallback callback : loginCallbacks)
                        {
                            callback.onComplete(CancelableAPIStatus.error, error, null, null, null);
                        }
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(registerNewGuestUserCommand.this);
                    }
                }

            };
            // Passing false puts the device fields in the query string, because the body is the
            // JSON user object built below.
            HttpRequest request = __private.createLoginHttpRequest(false, null, deviceId);
            JSONObject params = new JSONObject();
            final JSONObject user = new JSONObject();
            try
            {
                // With 16 the password is the first 16 of the 40 hex characters of the hash.
                password = _generatePassword(16);
                params.put("password", password);
                params.put("password_confirmation", password);
                params.put("lite", true);
                params.put("age_restricted", false);
                // The body has the shape
                // {"user":{"password":…,"password_confirmation":…,"lite":true,"age_restricted":false}}.
                user.put("user", params);
                request.setBody(new JsonEntity(user.toString()));
                request.setMethod("POST");
                CookieStore cookieStore = new BasicCookieStore();
                RalnevanHttpClient client;
                try
                {
                    client = newClient(cookieStore);
                    String url = RalnevanRequestHelper.getRegistrationUrl(appConfig.getBootServer(),
                            appConfig.getAppKey());
                    client.setBaseURL(url);

                    client.sendRequest(
                            request,
                            new LoginHttpResponseHandler(context, credentials,
                                    cookieStore, responseHandler)
                    );
                }
                catch (InvalidCredentialsConfigurationException e)
                {
                    try
                    {
                        MLog.e(TAG, e.getMessage(), e);
                        handler.onComplete(CancelableAPIStatus.error,
                                new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null);
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(this);
                    }
                }
            }
            catch (Exception e)
            {
                try
                {
                    MLog.e(TAG, e.getMessage(), e);
                }
                finally
                {
                    finishCommandAndExecuteNext(this);
                }
            }
        }
    }

    /**
     * Queued attempt to resume a session from a stored auth token, first from the in-memory
     * credentials and then from the cache.
     */
    private class loginWithExistingSessionCommand implements Runnable
    {
        ILoginWithExistingSessionCallback handler;

        public loginWithExistingSessionCommand(ILoginWithExistingSessionCallback callback)
        {
            handler = callback;
        }

        @Override
        public void run()
        {
            // Funnels both outcomes, the network result and the immediate no-token error, through
            // one place that finishes the command.
            ILoginWithExistingSessionCallback responseHandler = new ILoginWithExistingSessionCallback()
            {
                @Override
                public void onComplete(final CancelableAPIStatus status, final Error error,
                        final SessionData data, final Credentials credentials,
                        final CookieStore cookieStore)
                {
                    try
                    {
                        handler.onComplete(status, error, data, credentials, cookieStore);
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(loginWithExistingSessionCommand.this);
                    }
                }
            };
            boolean success;
            if (credentials.hasAuthToken())
            {
                success = true;
            }
            else
            {
                // A cached copy replaces the credentials field, so later requests from this
                // handler are built with it.
                Credentials cred = CacheManager.loadCache(context);
                if (cred != null)
                {
                    credentials = cred;
                }
                success = credentials.hasAuthToken();
            }

            credentials.clearLoginTokens();
            if (success)
            {
                loginWithExistingSession(credentials.getAuthToken(), responseHandler);
            }
            else
            {
                // Without a token no request is made; the error goes through the wrapper, so the
                // queue still advances synchronously.
                responseHandler.onComplete(
                        CancelableAPIStatus.error,
                        new Error(ErrorMap.NO_AUTH_TOKEN),
                        null,
                        null,
                        null);
            }
        }
    }

    /**
     * Queued login with a social network token; depending on the server error it either completes
     * or reports that a new account is needed.
     */
    private class loginWithSocialAccountCommand implements Runnable
    {

        SocialAccountParams params;
        String email;
        ILoginWithSocialAccountCallback handler;

        public loginWithSocialAccountCommand(SocialAccountParams params, String email,
                ILoginWithSocialAccountCallback callback)
        {
            this.params = params;
            this.email = email;
            this.handler = callback;
        }

        @Override
        public void run()
        {
            // Both callback paths finish the command, so exactly one of onComplete or
            // onNeedsRalnevanAccount may be invoked per response.
            ILoginWithSocialAccountCallback callback = new ILoginWithSocialAccountCallback()
            {
                @Override
                public void onComplete(final CancelableAPIStatus status, final Error error,
                        final SessionData data, final Credentials cred, final CookieStore cookieStore)
                {
                    try
                    {
                        handler.onComplete(status, error, data, cred, cookieStore);
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(loginWithSocialAccountCommand.this);
                    }
                }

                @Override
                public void onNeedsRalnevanAccount(final Error error, final UserData data)
                {
                    try
                    {
                        handler.onNeedsRalnevanAccount(error, data);
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(loginWithSocialAccountCommand.this);
                    }
                }
            };
            credentials.clearLoginTokens();
            MLog.d(TAG, "Login with social account");
            // Passing false sends the device fields as query parameters, alongside the social
            // parameters added next.
            HttpRequest request = __private.createLoginHttpRequest(false, null, deviceId);
            request.addQueryParam("social_token", params.getSocialToken());
            request.addQueryParam("social_id", params.getSocialId());
            request.addQueryParam("email", email);
            request.addQueryParam("social_type", params.getSocialType());

            // Uses the six-argument callback directly, rather than createPrivateLoginCallback,
            // because the error branch below needs the JSON body from the server.
            sendLoginRequest(request, new IPrivateOnLoginCallback()
            {
                @Override
                public void onComplete(CancelableAPIStatus status, Error error, SessionData data,
                        Credentials cred, CookieStore cookieStore, JSONObject jsonData)
                {
                    // Cancel is passed through like success; only other statuses are examined for
                    // the error codes below.
                    if (status != CancelableAPIStatus.success &&
                            status != CancelableAPIStatus.cancel)
                    {
                        MLog.n(TAG, "Login error with data: " + data);
                        // For code 106 the account details come from the server JSON. getString
                        // throws on the first missing key, so fields read before it stay set and
                        // later ones are left unset, and the callback still fires.
                        if (error.getCode() == 106)
                        {
                            // gather the user info returned by the server for the new account
                            UserData userdata = new UserData();
                            userdata.setEmail(email);

                            try
                            {
                                userdata.setUsername(jsonData.getString("gamertag"));
                                userdata.setPicture(jsonData.getString("photo_url"));
                                userdata.setName(jsonData.getString("fullname"));
                            }
                            catch (JSONException e)
                            {
                                MLog.e(TAG, "Insufficient data", e);
                            }

                            callback.onNeedsRalnevanAccount(error, userdata);
                        }
                        else if (error.getCode() == 117)
                        {
                            UserData userdata = new UserData();
                            userdata.setEmail(email);
                            callback.onNeedsRalnevanAccount(error, userdata);
                        }
                        else
                        {
                            callback.onComplete(status, error, data, cred, cookieStore);
                        }
                    }
                    else
                    {
                        callback.onComplete(status, error, data, cred, cookieStore);
                    }
                }
            });
        }

    }

    /**
     * Queued password-reset request for an email address; success or failure is reported with a
     * SimpleAPIStatus.
     */
    private class forgotPasswordCommand implements Runnable
    {
        String email;
        IForgotPasswordCallback handler;

        public forgotPasswordCommand(String email, IForgotPasswordCallback callback)
        {
            this.email = email;
            this.handler = callback;
        }

        @Override
        public void run()
        {
            final IForgotPasswordCallback responseHandler = new IForgotPasswordCallback()
            {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error)
                {
                    try
                    {
                        handler.onComplete(status, error);
                    }
                    finally
                    {
                        finishCommandAndExecuteNext(forgotPasswordCommand.this);
                    }
                }
            };
            RalnevanHttpClient client;
            try
            {
                // A throwaway cookie store, since nothing from this response is kept.
                client = newClient(new BasicCookieStore());
                String url = RalnevanRequestHelper.getForgotPassword(appConfig.getBootServer(),
                        appConfig.getAppKey());
                client.setBaseURL(url);
                HttpRequest request = new HttpRequest();
                request.setMethod("POST");
                // The email goes as a query parameter on the POST; no body is set.
                request.addQueryParam("email", email);

                client.sendRequest(
                        request,
                        new RalnevanJsonHttpResponseHandler()
                        {
                            @Override
                            public void onSuccess(JSONObject jsonBody)
                            {
                                responseHandler.onComplete(SimpleAPIStatus.success,
                                        null);
                            }

                            @Override
                            public void onError(Error error, JSONObject jsonBody)
                            {
                                responseHandler.onComplete(SimpleAPIStatus.error, error);
                            }
                        }
                );
            }
            catch (InvalidCredentialsConfigurationException e)
            {
                try
                {
                    MLog.e(TAG, e.getMessage(), e);
                    handler.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
                }
                finally
                {
                    finishCommandAndExecuteNext(this);
                }
            }
        }
    }

    /**
     * Queued logout that runs entirely on the calling thread: tokens and cache are cleared,
     * listeners are told, and the command finishes inside its own run.
     */
    private class logoutCommand implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                credentials.clearTokens();
                // Clearing the cache as well as the in-memory tokens keeps
                // loginWithExistingSessionCommand from restoring the old token from disk.
                CacheManager.ensureCacheEmpty(context);
                for (IOnLogoutCallback callback : logoutCallbacks)
                {
                    callback.onComplete();
                }
            }
            finally
            {
                finishCommandAndExecuteNext(this);
            }
        }
    }

    /**
     * Throws InvalidConfigurationException when credentials is null or has no consumer key or
     * secret. The device id and the callback lists are set before these checks.
     */
    public WWSessionHandler(Context context,
            Credentials credentials,
            IRalnevanHttpClientFactoryFactory clientFactoryFactory,
            AppConfig appConfig,
            String analyticsSessionId,
            String sdkVersion,
            List<IOnLoginCallback> loginCallbacks,
            List<IOnLogoutCallback> logoutCallbacks) throws InvalidConfigurationException
    {
        this.context = context;
        this.clientFactoryFactory = clientFactoryFactory;
        this.appConfig = appConfig;
        this.analyticsSessionId = analyticsSessionId;
        this.sdkVersion = sdkVersion;
        this.deviceId = Platform.getAndroidId(context);

        this.loginCallbacks = new ArrayList<IOnLoginCallback>();
        this.loginCallbacks.addAll(loginCallbacks);
        this.logoutCallbacks = new ArrayList<IOnLogoutCallback>();
        this.logoutCallbacks.addAll(logoutCallbacks);

        if (credentials == null)
        {
            throw new InvalidConfigurationException("Credentials cannot be null");
        }
        else
        {
            // Cloned so later changes to the caller's Credentials object do not reach this
            // handler.
            this.credentials = (Credentials) credentials.clone();
        }

        // Checks the caller's object; the clone is assumed to carry the same key and secret.
        if (!credentials.hasConsumerKey() || !credentials.hasConsumerSecret())
        {
            throw new InvalidConfigurationException("Missing consumer key or secret");
        }
    }

    /**
     * Called from every completion path of a queued command. The command is removed by identity,
     * since no command overrides equals, and the next head is run on this thread while the lock is
     * held. Example: with [login, forgot] queued, login's callback removes login and forgot starts
     * at once.
     */
    private synchronized void finishCommandAndExecuteNext(Runnable command)
    {
        MLog.d(TAG, "Finished running command " + command.getClass().getSimpleName());
        this.responseHandlers.remove(command);
        if (this.responseHandlers.size() != 0)
        {
            MLog.d(TAG, "Running next command: "
                    + this.responseHandlers.get(0).getClass().getSimpleName());
            // A head that completes synchronously, such as logoutCommand, re-enters this method
            // through the reentrant lock and so drains the next command in the same call chain.
            this.responseHandlers.get(0).run();
        }
        else
        {
            MLog.d(TAG, "All commands finished");
        }
    }

    /**
     * Appends the command and runs it right away only if it is the sole entry. Example: calling
     * logout on an empty queue gives [logout], which runs and empties the queue, while a login
     * issued during a pending request gives size 2 and waits.
     */
    private synchronized void runCommandIfTop(Runnable command)
    {
        MLog.d(TAG, "Checking top command " + command.getClass().getSimpleName());
        this.responseHandlers.add(command);
        if (this.responseHandlers.size() > 1)
        {
            MLog.d(TAG, "Stacked command");
        }
        else
        {
            MLog.d(TAG, "Running command");
            command.run();
        }
    }

    /**
     * A stored guest nickname and password, both non-null and non-empty, make the resume fall back
     * to a username and password login through GuestUserLoginCallback; otherwise the plain resume
     * result is passed on.
     */
    public void tryLoginWithExistingSession(ILoginWithExistingSessionCallback responseHandler)
    {
        String nickname = MBUUser.loadGuestUserNickname(context);
        String password = MBUUser.loadGuestUserPassword(context);
        if (nickname != null && password != null && nickname.length() > 0 && password.length() > 0)
        {
            MLog.d(TAG, "Trying to reestablish a guest user session.");
            GuestUserLoginCallback guestResponseHandler =
                    new GuestUserLoginCallback(responseHandler, nickname, password);
            Runnable handler = new loginWithExistingSessionCommand(guestResponseHandler);
            runCommandIfTop(handler);
        }
        else
        {
            MLog.d(TAG, "Trying to reestablish a non guest user session.");
            Runnable handler = new loginWithExistingSessionCommand(responseHandler);
            runCommandIfTop(handler);
        }
    }

    /**
     * Runs inside loginWithExistingSessionCommand with the token it resolved; the token and device
     * fields travel as query parameters.
     */
    private void loginWithExistingSession(String token, ILoginWithExistingSessionCallback callback)
    {
        MLog.d(TAG, "Login with existing session - appKey: "
                + appConfig.getAppKey());

        HttpRequest request = __private.createLoginHttpRequest(false, null, deviceId);
        request.addQueryParam("auth_token", token);
        sendLoginRequest(request, __private.createPrivateLoginCallback(callback));
    }

    public void loginWithUsernameAndPassword(String username, String password,
            ILoginWithUsernameAndPasswordCallback callback)
    {
        Runnable handler = new loginWithUsernameAndPasswordCommand(username, password, callback);
        runCommandIfTop(handler);
    }

    /**
     * Only params, email and callback reach the command; the request URL is built later from
     * appConfig.
     */
    public void loginWithSocialAccount(SocialAccountParams params,
            String email,
            String bootServer,
            String appKey,
            ILoginWithSocialAccountCallback callback)
    {
        Runnable handler = new loginWithSocialAccountCommand(params, email, callback);
        runCommandIfTop(handler);
    }

    public void forgotPassword(String email, IForgotPasswordCallback callback)
    {
        Runnable handler = new forgotPasswordCommand(email, callback);
        runCommandIfTop(handler);
    }

    /**
     * Queued like the other operations, so a logout requested during a pending login runs only
     * after that login finishes.
     */
    public void logout()
    {
        Runnable handler = new logoutCommand();
        runCommandIfTop(handler);
    }

    public void registerNewUser(MBUUser user, IRegisterNewUserCallback onLoginResponseHandler)
    {
        Runnable handler = new registerNewUserCommand(user, onLoginResponseHandler);
        runCommandIfTop(handler);
    }

    public void registerNewUserWithSocialAccount(MBUUser user,
            SocialAccountParams params, IRegisterNewUserWithSocialAccountCallback onLoginResponseHandler)
    {
        Runnable handler = new registerNewUserWithSocialAccountCommand(user, params,
                onLoginResponseHandler);
        runCommandIfTop(handler);
    }

    public void registerNewGuestUser(IRegisterNewGuestUserCallback onLoginResponseHandler)
    {
        Runnable handler = new registerNewGuestUserCommand(onLoginResponseHandler);
        runCommandIfTop(handler);
    }

    /**
     * Sends a GET to the login URL using the cookie store passed in, so the cookies from a
     * just-completed login go with it. A client configuration failure is reported synchronously to
     * onFailure with empty content.
     */
    public void registerSession(
            final CookieStore cookieStore,
            final AsyncHttpResponseHandler handler)
    {
        HttpRequest request = __private.createLoginHttpRequest(false, null, deviceId);
        request.setMethod("GET");
        RalnevanHttpClient client;
        try
        {
            client = newClient(cookieStore);
            String url = RalnevanRequestHelper.getLoginRequestUrl(appConfig.getBootServer(),
                    appConfig.getAppKey());
            client.setBaseURL(url);
            client.sendRequest(
                    request,
                    new AsyncHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(final String sessionId)
                        {
                            MLog.d(TAG, "Succesfully registered for session: " + sessionId);
                            handler.onSuccess(sessionId);
                        }

                        @Override
                        public void onFailure(final Throwable error, final String content)
                        {
                            MLog.e(TAG, error.getMessage(), error);
                            handler.onFailure(error, content);
                        }
                    }
            );
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            MLog.e(TAG, e.getMessage(), e);
            handler.onFailure(e, "");
        }

    }

    /**
     * Not queued. A client configuration failure is thrown to the caller, while network and parse
     * problems arrive through the callback.
     */
    public void validateGamerTag(String gamertag,
            final IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler callback)
            throws InvalidCredentialsConfigurationException
    {
        HttpRequest req = new HttpRequest();
        req.addQueryParam("field", "gamertag");
        req.addQueryParam("value", gamertag);
        req.setMethod("POST");
        RalnevanHttpClient client = newClient(new BasicCookieStore());
        client.setBaseURL(RalnevanRequestHelper.getValidateGamerTagRequestUrl(
                appConfig.getBootServer(),
                appConfig.getAppKey()));
        client.sendRequest(
                req,
                new RalnevanJsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(JSONObject body)
                    {
                        handleJSONBody(body);
                    }

                    // Returns false only when success is false and no suggestions array is
                    // present, so the caller can fall back to the server error. Example:
                    // {"success":false,"suggestions":["a1","a2"]} calls onSuggestions with [a1,
                    // a2]. A missing "success" key reports PARSE_ERROR and still returns true.
                    private boolean handleJSONBody(JSONObject body)
                    {
                        boolean handled = true;
                        try
                        {
                            boolean success = body.getBoolean("success");
                            if (success)
                            {
                                callback.onSuccess();
                            }
                            else
                            {
                                JSONArray jsonSuggestions = body.optJSONArray("suggestions");
                                if (jsonSuggestions == null)
                                {
                                    handled = false;
                                }
                                else
                                {
                                    ArrayList<String> suggestion = new ArrayList<String>();
                                    for (int i = 0; i < jsonSuggestions.length(); i++)
                                    {
                                        suggestion.add(jsonSuggestions.getString(i));
                                    }

                                    callback.onSuggestions(suggestion);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            MLog.e("RalnevanJsonHttpResponseHandler", e.getMessage());
                            callback.onError(new Error(ErrorMap.PARSE_ERROR, e));
                        }
                        return handled;
                    }

                    @Override
                    public void onFailure(Throwable error, String content)
                    {
                        callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
                    }

                    @Override
                    public void onError(Error error, JSONObject jsonBody)
                    {
                        // The error body is parsed first, so a rejection that carries suggestions
                        // is reported as suggestions rather than as a plain error.
                        if (!handleJSONBody(jsonBody))
                        {
                            callback.onError(error);
                        }
                    }
                }
        );
    }

    /**
     * Not queued. It uses the same validation URL as validateGamerTag, with field=email, and
     * treats any successful JSON response as valid without reading the body.
     */
    public void validateEmail(final String email,
            final IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler callback)
            throws InvalidCredentialsConfigurationException
    {
        HttpRequest req = new HttpRequest();
        req.addQueryParam("field", "email");
        req.addQueryParam("value", email);
        RalnevanHttpClient client = newClient(new BasicCookieStore());
        client.setBaseURL(RalnevanRequestHelper.getValidateGamerTagRequestUrl(
                appConfig.getBootServer(),
                appConfig.getAppKey()));
        req.setMethod("POST");
        client.sendRequest(
                req,
                new RalnevanJsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(JSONObject body)
                    {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable error, String content)
                    {
                        callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
                    }

                    @Override
                    public void onError(Error error, JSONObject jsonBody)
                    {
                        callback.onError(error);
                    }
                }
        );
    }

    /**
     * Builds the registration form. The password fills both password fields, and null first or
     * last names become empty strings. Opt-in is sent as "1" or "0". An extra distribution_name
     * field is added when the distribution check on the context passes. The trailing field/value
     * pair repeats the gamertag.
     */
    private FormEntity getFormEntityFromUserParams(MBUUser user)
    {
        FormEntity userParams = new FormEntity();
        userParams.setField("user[gamertag]", user.getGamertag());
        userParams.setField("user[email]", user.getEmail());
        userParams.setField("user[password]", user.getPassword());
        userParams.setField("user[password_confirmation]", user.getPassword());
        userParams.setField("user[age_restricted]", "0");
        userParams.setField("user[motto]", "");
        userParams.setField("user[birth_date]", "1906-4-0");
        userParams.setField("user[opt_in]", user.isOptIn() ? "1" : "0");
        userParams.setField("user[first_name]", user.getFirstName() == null ? "" : user.getFirstName());
        userParams.setField("user[last_name]", user.getLastName() == null ? "" : user.getLastName());
        if (SamsungDistribution.isSamsung(context))
        {
            MLog.d(TAG, "Set distribution name for Samsung User in user data");
            userParams.setField("user[distribution_name]", "mobagegamehub-gs2");
        }
        userParams.setField("field", "gamertag");
        userParams.setField("value", user.getGamertag());
        return userParams;
    }

    /**
     * Adds the social identifiers as bracketed social_account query keys; the same request object
     * is returned.
     */
    private HttpRequest addSocialParams(HttpRequest request, SocialAccountParams params)
    {
        request.addQueryParam("social_account[social_type]", params.getSocialType());
        request.addQueryParam("social_account[social_id]", params.getSocialId());
        request.addQueryParam("social_account[social_token]", params.getSocialToken());
        return request;
    }

    /**
     * Common send path for the token, username and social logins. It uses a fresh cookie store and
     * forces POST whatever method the caller set. On success the session is registered first, then
     * the shared login callbacks and finally the caller's callback with null JSON. On error the
     * shared callbacks run first, then the caller's, with the server JSON.
     */
    private void sendLoginRequest(HttpRequest request, final IPrivateOnLoginCallback callback)
    {
        try
        {
            CookieStore cookieStore = new BasicCookieStore();
            RalnevanHttpClient client = newClient(cookieStore);
            String url = RalnevanRequestHelper.getLoginRequestUrl(appConfig.getBootServer(),
                    appConfig.getAppKey());
            client.setBaseURL(url);
            request.setMethod("POST");
            LoginHttpResponseHandler.ILoginHttpReponseHandler loginResponse = new LoginHttpResponseHandler.ILoginHttpReponseHandler()
            {
                @Override
                public void onLoggedIn(final SessionData data, final Credentials credentials,
                        final CookieStore cookieStore)
                {
                    // the login completes whether or not the session registration succeeds
                    registerSession(cookieStore, new AsyncHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(String content)
                        {
                            onComplete();
                        }

                        @Override
                        public void onFailure(Throwable error, String content)
                        {
                            MLog.e(TAG, "Couldn't register session", error);
                            onComplete();
                        }

                        public void onComplete()
                        {
                            for (IOnLoginCallback loginCallback : loginCallbacks)
                            {
                                loginCallback.onComplete(CancelableAPIStatus.success, null, data, credentials,
                                        cookieStore);
                            }
                            callback.onComplete(CancelableAPIStatus.success, null, data, credentials,
                                    cookieStore, null);
                        }
                    });
                }

                @Override
                public void onError(final Error error, final JSONObject json)
                {
                    for (IOnLoginCallback loginCallback : loginCallbacks)
                    {
                        loginCallback.onComplete(CancelableAPIStatus.error, error, null, null, null);
                    }
                    callback.onComplete(CancelableAPIStatus.error, error, null, null, null, json);
                }
            };
            // The credentials field is read here, so a replacement made earlier in the same
            // command, for example from the cache, is the one the response handler receives.
            client.sendRequest(request, new LoginHttpResponseHandler(context, credentials,
                    cookieStore, loginResponse));
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            MLog.e(TAG, e.getMessage(), e);
            // A configuration failure reaches only the caller's callback; the shared login
            // callbacks are not notified and no JSON is passed.
            callback.onComplete(CancelableAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null, null);
        }
    }

    @PrivateAPI
    public static class __private
    {
        /**
         * When isEntity is true the given form must be non-null and receives the device fields as
         * its body; otherwise they become query parameters and entity is ignored. For UTC-5
         * without daylight saving, getOffset is -18000000, which gives "offset -18000".
         */
        public static HttpRequest createLoginHttpRequest(boolean isEntity,
                FormEntity entity,
                String deviceId)
        {
            HttpRequest request = new HttpRequest();
            TimeZone tz = TimeZone.getDefault();
            // The offset is taken at the current time, so it includes today's daylight saving.
            // For UTC+9, millis = 32400000, which gives "offset 32400".
            long millis = tz.getOffset(System.currentTimeMillis());
            String timezone = "offset " + (millis / 1000);
            if (isEntity)
            {
                entity.setField("timezone", timezone);
                entity.setField("device_type", Build.MODEL);
                entity.setField("os_version", Platform.getPlatformOSVersion());
                entity.setField("id", deviceId);
                entity.setField("locale", Platform.getLocale());
                request.setBody(entity);
            }
            else
            {
                request.addQueryParam("timezone", timezone);
                request.addQueryParam("device_type", Build.MODEL);
                request.addQueryParam("os_version", Platform.getPlatformOSVersion());
                request.addQueryParam("id", deviceId);
                request.addQueryParam("locale", Platform.getLocale());
            }
            return request;
        }

        /**
         * Adapts the six-argument internal callback to the public five-argument one by dropping
         * the JSON payload.
         */
        private static IPrivateOnLoginCallback createPrivateLoginCallback(final IOnLoginCallback callback)
        {
            return new IPrivateOnLoginCallback()
            {
                @Override
                public void onComplete(CancelableAPIStatus status, Error error, SessionData data,
                        Credentials cred, CookieStore cookieStore, JSONObject jsonData)
                {
                    callback.onComplete(status, error, data, cred, cookieStore);
                }
            };
        }
    }

    public void setHttpClientFactoryFactory(IRalnevanHttpClientFactoryFactory factoryFactory)
    {
        this.clientFactoryFactory = factoryFactory;
    }

    public IRalnevanHttpClientFactoryFactory getHttpClientFactoryFactory()
    {
        return this.clientFactoryFactory;
    }

    /**
     * Builds a client from the current factory, credentials field and appConfig. Every call yields
     * a new client bound to the given cookie store. A configuration failure is logged and
     * rethrown, leaving each caller to report it through its own callback or to its own caller.
     */
    private RalnevanHttpClient newClient(CookieStore cookieStore) throws InvalidCredentialsConfigurationException
    {
        RalnevanHttpClient client;
        try
        {
            // Each client gets its own cookie store, set explicitly after creation. The
            // current credentials field is read at this moment.
            client = clientFactoryFactory.makeFactory(
                    credentials,
                    analyticsSessionId,
                    null,
                    appConfig.getAppKey(),
                    appConfig.getAppVersion(),
                    sdkVersion)
                    .newClient(RalnevanHttpClient.OAUTH_V1);
            client.setCookieStore(cookieStore);
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            MLog.e("USRegistrationHandler", e.getMessage(), e);
            throw e;
        }
        return client;
    }

    /**
     * Shared by the two user registration commands. The caller's handler is called before the
     * shared login callbacks, and the given command is finished in a finally block so the queue
     * advances even if a callback throws.
     */
    private LoginHttpResponseHandler.ILoginHttpReponseHandler newRegisterLoginHttpResponseHandler(
            final IOnLoginCallback handler, final Runnable command)
    {
        return new LoginHttpResponseHandler.ILoginHttpReponseHandler()
        {
            @Override
            public void onLoggedIn(final SessionData data, final Credentials credentials,
                    final CookieStore cookieStore)
            {
                try
                {
                    handler.onComplete(CancelableAPIStatus.success, null, data, credentials,
                            cookieStore);
                    for (IOnLoginCallback callback : loginCallbacks)
                    {
                        callback.onComplete(CancelableAPIStatus.success, null, data, credentials,
                                cookieStore);
                    }
                }
                finally
                {
                    finishCommandAndExecuteNext(command);
                }
            }

            @Override
            public void onError(final Error error, final JSONObject json)
            {
                try
                {
                    handler.onComplete(CancelableAPIStatus.error, error, null, null, null);
                    for (IOnLoginCallback callback : loginCallbacks)
                    {
                        callback.onComplete(CancelableAPIStatus.error, error, null, null, null);
                    }
                }
                finally
                {
                    finishCommandAndExecuteNext(command);
                }
            }
        };
    }

    /*
     * Falls back to a login with the stored guest nickname and password when
     * the existing session cannot be reestablished.
     */
    class GuestUserLoginCallback implements ILoginWithExistingSessionCallback
    {
        /**
         * The caller's original callback; every outcome ends up here, either directly or after the
         * fallback login.
         */
        private IOnLoginCallback responseHandler = null;
        // guest user nickname
        private String nickname = null;
        private String password = null;

        GuestUserLoginCallback(IOnLoginCallback responseHandler, String nickname, String password)
        {
            this.responseHandler = responseHandler;
            this.nickname = nickname;
            this.password = password;
        }

        @Override
        public void onComplete(final CancelableAPIStatus status, final Error error, final SessionData data, final Credentials cred, final CookieStore cookieStore)
        {
            // This runs from inside loginWithExistingSessionCommand's callback before that command
            // finishes, so the username and password login below is queued behind it and starts
            // once it is removed.
            if (status == CancelableAPIStatus.error)
            {
                MLog.d(TAG, "Failed to reestablish guest user session, try again with stored username and password.");
                loginWithUsernameAndPassword(nickname, password, new ILoginWithUsernameAndPasswordCallback()
                {
                    @Override
                    public void onComplete(final CancelableAPIStatus status, final Error error, final SessionData data, final Credentials cred, final CookieStore cookieStore)
                    {
                        // Only error code 100 removes the stored guest nickname and password;
                        // other failures keep them for the next attempt.
                        if (status == CancelableAPIStatus.error &&
                                error.getCode() == 100)
                        {
                            MLog.d(TAG, "Guest user credentials mismatch error from gserver, blow away stored credentials.");
                            WWAuth.deleteGuestUserNicknameAndPassword(context);
                        }
                        responseHandler.onComplete(status, error, data, cred, cookieStore);
                    }
                });
            }
            else
            {
                // Success and cancel are both forwarded unchanged, without trying the stored guest
                // credentials.
                responseHandler.onComplete(status, error, data, cred, cookieStore);
            }
        }
    }
}
