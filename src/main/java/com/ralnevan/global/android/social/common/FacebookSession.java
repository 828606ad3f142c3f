/*
 * Declares the Facebook operations the SDK relies on: authorization driven by an activity result,
 * Graph API requests, signing in to or registering a Ralnevan account with a Facebook identity,
 * guest upgrades, friends, dialogs and logout. Each operation reports through a callback interface
 * declared beside it, so results arrive asynchronously. FacebookSessionSingleton supplies the
 * single shared instance. FacebookInitActivity drives authorization by calling
 * incActivityResultCount, then authorize, and by passing its result back through onActivityResult.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

@PrivateAPI
public interface FacebookSession {
    /**
     * FacebookInitActivity calls this before authorize, and only when it is first created rather
     * than restored from saved state.
     */
    void incActivityResultCount(Activity activity);

    /**
     * Receives each result of FacebookInitActivity, including the RESULT_CANCELED with null data
     * that the activity sends itself when it is recreated from saved state.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Takes the concrete FacebookInitActivity rather than any Activity; the request code given
     * here comes back to onActivityResult.
     */
    void authorize(FacebookInitActivity activity, int requestCode);

    @PrivateAPI
    public interface IRevokePermissionsCallback {
        public void onComplete(CancelableAPIStatus status, JSONObject jsonObject, com.ralnevan.global.android.lang.Error error);
    }
	
    void revokePermissions(Context context, IRevokePermissionsCallback delegate);

    @PrivateAPI
    public interface IGetFriendsCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<FacebookUser> friends);
    }

    void getFriends(Activity activity, int howMany, int offset, IGetFriendsCallback callback);

    @PrivateAPI
    public interface ILoginToRalnevanWithFacebookCallback {
		/**
		 * On success carries the Facebook user JSON together with the Ralnevan session data,
		 * credentials and cookies needed to continue signed in.
		 */
		public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, JSONObject user, SessionData sessionData, Credentials credentials, CookieStore cookies);
		/**
		 * Called instead of onComplete when the Facebook account has no Ralnevan account yet; user
		 * holds the Facebook profile for registration.
		 */
		public void onNeedsRalnevanAccount(com.ralnevan.global.android.lang.Error error, JSONObject user);
    }
    /**
     * Takes no Activity, unlike loginToFacebook.
     */
    void loginToRalnevanWithFacebook(ILoginToRalnevanWithFacebookCallback callback);

    void getFacebookUserDetails(Auth.IGetFacebookUserDetailsCallback delegate);

    void registerUserWithFacebook(String nickname, String firstName, String lastName, String gender,
            String location, String dob, boolean optedIn,
            final Ralnevan.__private.IRegisterUserWithFacebookCallback delegate);

    @PrivateAPI
    public interface ILoginToFacebookCallback {
        public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    void loginToFacebook(Activity activity, ILoginToFacebookCallback callback);

    @PrivateAPI
    public interface FBRequestResult {
        public void onSuccess(JSONObject result);
        public void onError(com.ralnevan.global.android.lang.Error error);
        public void onCancel();
    }

    /**
     * Short form taking only a Graph path; the other overload adds request parameters and an HTTP
     * method type from the Facebook SDK.
     */
    void request(String graphPath, FBRequestResult facebookQueryResult);

    void request(String graphPath, Bundle parameters, HttpMethod method,
            FBRequestResult facebookQueryResult);

    @PrivateAPI
    public interface ILogoutCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    void logout(ILogoutCallback callback);

    void upgradeGuestUserWithFacebook(String nickname, String firstName, String lastName,
			String location, String gender, String dob, int ageInYears,
			Auth.IUpgradeGuestUserWithFacebookCallback delegate);

    void checkGuestUserFacebookStatus(Auth.IGetFacebookUserDetailStatusCallback delegate);

    @PrivateAPI
    public interface FBQueryRequestResult {
        public void onSuccess(JSONArray result);
        public void onError(com.ralnevan.global.android.lang.Error error);
    }


    @PrivateAPI
    public interface IShowShareDialogCallback {
        public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    void showShareDialog(Activity activity, IShowShareDialogCallback callback);

    @PrivateAPI
    public interface IShowInviteDialogCallback {
        public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    void showInviteDialog(Activity activity, String message, IShowInviteDialogCallback callback);

    @PrivateAPI
    public interface IShowRequestsDialogCallback {
        public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    void showRequestsDialog(Activity activity, String message, Bundle data, IShowRequestsDialogCallback callback);

    @PrivateAPI
    public interface ILinkCurrentUserToCurrentFacebookAccountCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Reached through FacebookSessionRalnevanInterface, whose callback type extends the one
     * declared above.
     */
    void linkCurrentUserToCurrentFacebookAccount(String facebookId, String firstName, String lastName, ILinkCurrentUserToCurrentFacebookAccountCallback callback);
    
	@PrivateAPI
	public interface IIsSessionValidCallback {
		/**
		 * Reports validity as a boolean alongside the status, with no error object.
		 */
		public void onComplete(SimpleAPIStatus status, boolean isSessionValid);
	}
	void isSessionValid(IIsSessionValidCallback callback);
}
