package com.ralnevan.global.android.social.common;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccountParams;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactoryFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;

/**
 * Thin wrapper that forwards every call unchanged to one CommonSessionHandler, so callers in this
 * package see only the SessionHandler callback types.
 */
@PrivateAPI
public class SessionHandler {

    /**
     * Interface for a logout callback.
     */
    @PrivateAPI
    public interface IOnLogoutCallback extends CommonSessionHandler.IOnLogoutCallback {
    }

    /**
     * Interface for a login callback.
     */
    @PrivateAPI
    public interface IOnLoginCallback extends CommonSessionHandler.IOnLoginCallback {
    }

    /**
     * Callback for when the method loginWithSocialAccount is complete
     */
    @PrivateAPI
    public interface ILoginWithSocialAccountCallback extends CommonSessionHandler.ILoginWithSocialAccountCallback
    {
    }

    /**
     * Callback for when the method loginWithExistingSession is complete
     */
    @PrivateAPI
    public interface ILoginWithExistingSessionCallback extends CommonSessionHandler.ILoginWithExistingSessionCallback
    {
    }

    /**
     * Callback for when the method loginWithUsernameAndPassword is complete
     */
    @PrivateAPI
    public interface ILoginWithUsernameAndPasswordCallback extends CommonSessionHandler.ILoginWithUsernameAndPasswordCallback {
    }

    /**
     * Callback for when a new user is registered.
     */
    @PrivateAPI
    public interface IRegisterNewUserCallback extends CommonSessionHandler.IRegisterNewUserCallback {
    }

    /**
     * Callback for when a new user is registered with a social account.
     */
    @PrivateAPI
    public interface IRegisterNewUserWithSocialAccountCallback extends CommonSessionHandler.IRegisterNewUserWithSocialAccountCallback
    {
    }


    /**
     * Callback for when a new guest user is registered.
     */
    @PrivateAPI
    public interface IRegisterNewGuestUserCallback extends CommonSessionHandler.IRegisterNewGuestUserCallback
    {
    }

    /**
     * Specifies an interface for a handler for a response to a forgotten password request.
     *
     */
    @PrivateAPI
    public interface IForgotPasswordCallback extends CommonSessionHandler.IForgotPasswordCallback
    {
    }

    /**
     * Set once in the constructor; every public method forwards to it, so all login state and the
     * login/logout callback lists live here.
     */
    private CommonSessionHandler sessionHandler;
    /**
     * Constructor
     *
     * @param context the application context
     * @param credentials the definition used for authenticating requests
     * @param httpClientFactoryFactory the http client factory
     * @param appConfig the platform config
     * @param analyticsSessionId the analytics session id
     * @param sdkVersion Ralnevan SDK version
     * @param onLoginCallbacks the on login callback list
     * @param onLogoutCallbacks the on logout callback list
     * @throws InvalidConfigurationException if it's an invalid configuration
     */
    public SessionHandler(Context context,
                   Credentials credentials,
                   IRalnevanHttpClientFactoryFactory httpClientFactoryFactory,
                   AppConfig appConfig,
                   String analyticsSessionId,
                   String sdkVersion,
                   List<CommonSessionHandler.IOnLoginCallback> onLoginCallbacks,
                   List<CommonSessionHandler.IOnLogoutCallback> onLogoutCallbacks) throws InvalidConfigurationException
    {
        // Any InvalidConfigurationException thrown by CommonSessionHandler surfaces from this
        // constructor, and then no instance exists.
        sessionHandler = new CommonSessionHandler(context,
                credentials,
                httpClientFactoryFactory,
                appConfig,
                analyticsSessionId,
                sdkVersion,
                onLoginCallbacks,
                onLogoutCallbacks);
    }
    /**
     * Login with a user name and password.
     *
     * @param username a String value of a specified user name
     * @param password a String value of a specified password
     * @param callback user defined interface for login
     */
    public void loginWithUsernameAndPassword(final String username, final String password,
            final ILoginWithUsernameAndPasswordCallback callback)
    {
        // Each callback interface in this class extends its CommonSessionHandler counterpart and
        // adds nothing, so it can be passed straight through.
        this.sessionHandler.loginWithUsernameAndPassword(username, password, callback);
    }


    /**
     * Login with a social account.
     *
     * @param socialAccountParams the social account whose credentials to use for the login
     * @param email the email address of the account
     * @param bootServer the boot server
     * @param appKey the application key
     * @param callback user defined interface for login
     */
    public void loginWithSocialAccount(final SocialAccountParams socialAccountParams,
                                       final String email,
                                       final String bootServer,
                                       final String appKey,
                                       final ILoginWithSocialAccountCallback callback)
    {
        // The arguments are passed in the same order as received, with no checks or defaults here.
        this.sessionHandler.loginWithSocialAccount(socialAccountParams,
            email,
            bootServer,
            appKey,
            callback);
    }

    /**
     * Requests a password reset for an account.
     *
     * @param emailAddress the email address associated with an account
     * @param callback user defined interface for forgot password
     */
    public void forgotPassword(final String emailAddress, final IForgotPasswordCallback callback)
    {
        this.sessionHandler.forgotPassword(emailAddress, callback);
    }

    /**
     * Logout of the Ralnevan system and unauthenticate the current active user
     */
    public void logout()
    {
        // The logout callbacks handed to the constructor belong to the wrapped handler; this class
        // keeps no copy of them.
        this.sessionHandler.logout();
    }

    /**
     * Registers a new <em>Ralnevan</em> user
     *
     * @param userInfo MBUUser info to register for the new user
     * @param onLoginResponseHandler the SessionHandler.IRegisterNewUserCallback user defined handler for user registration
     */
    public void registerNewUser(final MBUUser userInfo,
                                final IRegisterNewUserCallback onLoginResponseHandler)
    {
        this.sessionHandler.registerNewUser(userInfo, onLoginResponseHandler);
    }

    /**
     * Registers a new <em>Ralnevan</em> user with a 3rd party social account
     *
     * @param userInfo MBUUser info to register for the new user
     * @param socialAccountParams the social account params to use for created the new social account
     * @param onLoginResponseHandler the SessionHandler.IRegisterNewUserWithSocialAccountCallback user defined handler for user registration with social network user
     */
    public void registerNewUserWithSocialAccount(final MBUUser userInfo,
                                                 final SocialAccountParams socialAccountParams,
                                                 final IRegisterNewUserWithSocialAccountCallback onLoginResponseHandler)
    {
        this.sessionHandler.registerNewUserWithSocialAccount(userInfo, socialAccountParams, onLoginResponseHandler);
    }

    /**
     * Registers a new <em>Ralnevan</em> guest user
     *
     * @param onLoginResponseHandler the SessionHandler.IRegisterNewGuestUserCallback user defined handler for user registration
     */
    public void registerNewGuestUser(final IRegisterNewGuestUserCallback onLoginResponseHandler)
    {
        // Guest registration takes no user data; only the callback is forwarded.
        this.sessionHandler.registerNewGuestUser(onLoginResponseHandler);
    }

    /**
     * Tries to log in with an existing session.
     *
     * @param responseHandler the user defined interface for existing login
     */
    public void tryLoginWithExistingSession(final ILoginWithExistingSessionCallback responseHandler)
    {
        // Whether a stored session exists is decided entirely by the wrapped handler; this method
        // only forwards the callback.
        this.sessionHandler.tryLoginWithExistingSession(responseHandler);
    }

    /**
     * Checks a gamer tag through the wrapped handler. An InvalidCredentialsConfigurationException
     * propagates to the caller instead of reaching the callback.
     */
    public void validateGamerTag(final String gamertag,
                                 final IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler callback)
        throws InvalidCredentialsConfigurationException
    {
        this.sessionHandler.validateGamerTag(gamertag, callback);
    }

    /**
     * Checks an email address through the wrapped handler. It throws
     * InvalidCredentialsConfigurationException in the same way as validateGamerTag.
     */
    public void validateEmail(final String email,
                              final IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler callback)
        throws InvalidCredentialsConfigurationException
    {
        this.sessionHandler.validateEmail(email, callback);
    }
}
