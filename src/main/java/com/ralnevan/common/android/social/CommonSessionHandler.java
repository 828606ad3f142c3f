/*
 * Subclasses WWSessionHandler and adds only a constructor that passes every argument to the
 * superclass, together with callback interfaces for login, registration, logout and password
 * reset. Most login and registration callbacks extend IOnLoginCallback without new methods. Each
 * of them reports a CancelableAPIStatus, an error, session data, credentials and a cookie store.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactoryFactory;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.WWSessionHandler;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

public class CommonSessionHandler extends WWSessionHandler {
	
	@PrivateAPI
	public interface ILoginWithUsernameAndPasswordCallback extends IOnLoginCallback {
        
    }

	@PrivateAPI
	public interface ILoginWithExistingSessionCallback extends IOnLoginCallback {
        
    }

	/**
	 * Besides onComplete, implementations must also handle onNeedsRalnevanAccount.
	 */
	@PrivateAPI
	public interface ILoginWithSocialAccountCallback extends IOnLoginCallback {
        /**
         * Called when a social login needs a Ralnevan account. userData carries what is known so
         * registration can continue.
         */
        void onNeedsRalnevanAccount(final Error error, final UserData userData);
    }
	
	/**
	 * Has the same arguments as IOnLoginCallback plus the raw JSONObject response, but it is not a
	 * subtype of it, so the two cannot stand in for each other.
	 */
	@PrivateAPI
    public interface IPrivateOnLoginCallback {
        public void onComplete(final CancelableAPIStatus status, final Error error, final SessionData sessionData, final Credentials credentials, final CookieStore cookieStore, final JSONObject response);
    }
	
	@PrivateAPI
	public interface IOnLoginCallback {
        public void onComplete(final CancelableAPIStatus status, final Error error, final SessionData sessionData, final Credentials credentials, final CookieStore cookieStore);
    }
	
	@PrivateAPI
    public interface IOnLogoutCallback {
        /**
         * Takes no arguments, so logout listeners learn only that a logout happened.
         */
        public void onComplete();
    }
	
	@PrivateAPI
	public interface IRegisterNewUserCallback extends IOnLoginCallback {

    }

	@PrivateAPI
    public interface IRegisterNewUserWithSocialAccountCallback extends IOnLoginCallback {
        
    }

	@PrivateAPI
    public interface IRegisterNewGuestUserCallback extends IOnLoginCallback {
        
    }
	
	@PrivateAPI
	public interface IForgotPasswordCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error);
	}
	
	/**
	 * The lists of login and logout callbacks go straight to WWSessionHandler. Any
	 * InvalidConfigurationException from the superclass constructor reaches the caller, since
	 * nothing here catches it.
	 */
	public CommonSessionHandler(final Context applicationContext, final Credentials credentials, final IRalnevanHttpClientFactoryFactory moHTTPClientFactoryFactory, final AppConfig appConfig, String analyticsSessionId, String sdkVersion, final List<IOnLoginCallback> onLoginCallbacks, final List<IOnLogoutCallback> onLogoutCallbacks) throws InvalidConfigurationException {
		super(applicationContext, credentials, moHTTPClientFactoryFactory, appConfig, analyticsSessionId, sdkVersion, onLoginCallbacks, onLogoutCallbacks);
	}
	
}
