package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.social.WWAuth;

import org.json.JSONObject;

/**
 * <p>This class resides in the Common Layer and provides the following functionality:</p>
 * 
 * <ul>
 * <li>Deleting Guest Credentials</li>
 * <li>Deleting Guest User Nickname and Password</li>
 * <li>Authorize a token</li>
 * <li>Retrieving value for number of accounts that are associated with a particular device based on deviceid.</li>
 * </ul>
 */
@PrivateAPI
public class CommonAuth {
	
	@PrivateAPI
	public interface IDeleteGuestCredentialsCallback {
        public void onComplete(final SimpleAPIStatus status, final Error error);
    }
	
	@PrivateAPI
	public interface IAuthorizeTokenCallback extends Auth.IAuthorizeTokenCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final String validationStatus);
	}
	
	@PrivateAPI
    public interface IGetNumberOfDeviceAssociatedUsersCallback {
        /**
         * The raw JSONObject response is handed over unparsed, so reading the count is up to the
         * caller.
         */
        public void onComplete(final SimpleAPIStatus status, final Error error, final JSONObject response);
    }

	/**
	 * Takes no URL or client factory, unlike the other calls in this class.
	 */
	public static void deleteGuestCredentials(IDeleteGuestCredentialsCallback callback) {
		WWAuth.deleteGuestCredentials(callback);
	}
	
	/**
	 * Runs synchronously with no callback, so it has completed when this method returns.
	 */
	public static void deleteGuestUserNicknameAndPassword(final Context applicationContext) {
		WWAuth.deleteGuestUserNicknameAndPassword(applicationContext);
	}
	
	/**
	 * Only InvalidParameterException is declared. Any other failure is reported through the
	 * callback.
	 */
	public static void authorizeToken(final String deviceToken, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IAuthorizeTokenCallback callback) throws InvalidParameterException {
		WWAuth.authorizeToken(deviceToken, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}
	
	/**
	 * Uses baseRalnevanURL and appId in place of the usual app server URL and client factory.
	 */
	public static void getNumberOfDeviceAssociatedUsers(final String deviceId, final String baseRalnevanURL, final String appId, final IGetNumberOfDeviceAssociatedUsersCallback callback) {
		WWAuth.getNumberOfDeviceAssociatedUsers(deviceId, baseRalnevanURL, appId, callback);
	}
}
