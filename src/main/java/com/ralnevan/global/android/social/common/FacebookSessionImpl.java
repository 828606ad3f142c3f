package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessTokenSource;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.widget.WebDialog;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.PlayInvInviteEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookGuestUserStatus;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccountParams;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class FacebookSessionImpl implements FacebookSession {
	
	/**
	 * Tag used to identify log messages from this class.
	 */
	public final static String TAG = FacebookSession.class.getSimpleName();
	
	/**
	 * HTTP response error code when the Ralnevan user name (e-mail address) is taken.
	 */
	public final static int ERROR_CODE_TAKEN_EMAIL_ADDRESS = 106;
	
	/**
	 * HTTP response error code when the Ralnevan user name (e-mail address) is valid.
	 */
	public final static int ERROR_CODE_NEW_EMAIL_ADDRESS = 117;

	/**
	 * The user data from a Facebook "login" request.
	 */
	private JSONObject mUserJsonData;

	/**
	 * A context used to launch logins and retrieve Android SharedPreferences.
	 */
	private Context mContext;

	/**
	 * The number of Facebook callback activities waiting for a Facebook reply,
	 * keyed by the canonical activity name.
	 */
	private HashMap<String, Integer> mPendingActivityResultCounts;
	
	/**
	 * The access token that is passed around between methods. This is needed
	 * between the successful login from Facebook and getting the token's
	 * expiration.
	 */
	private static String mAccessToken = null;
	
	/**
	 * The expiration date of the current access token, in milliseconds past
	 * the epoch. This matches up with the Date.getTime() value.
	 */
	private static long mAccessExpiresMillisecondsAfterEpoch = 0;

	/**
	 * The last time the current access token was updated (or initialized), in
	 * milliseconds past the epoch. This matches up with the Date.getTime() value.
	 */
	private static long mLastAccessUpdateMillisecondsAfterEpoch = 0;
	
	/**
	 * An object that knows how to get and set Facebook's access token and
	 * expiration time values for this class.
	 */
	private static SetterTokenCachingStrategy mTokenCachingStrategy = null;
	
	/**
	 * This application's preferences, which we use to save the Facebook token
	 * and expiration date.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * Keeps track of whether or not an operation (login, friends, dialogs, etc.)
	 * has started and not yet finished.
	 */
	private AtomicBoolean mOperationIsInProgress;
	
	/**
	 * Retains the name of the operation that is currently in progress.
	 */
	private String mNameOfOperationInProgress;
	
	/**
	 * Collection of all of the actions that need to be performed prior to the
	 * user-invoked Facebook request being performed. Things like "Does the
	 * user have a Facebook session?" are all performed prior to the operation
	 * being performed. If any one of these actions fails, the entire operation
	 * fails immediately.
	 */
	private ArrayList<PendingAction> mPendingActions;

	/**
	 * A list of permissions used for the OAuth 2.0 authorized call.
	 */
	private String[] mPermissions;

	public FacebookSessionImpl(Context app, String[] permissions) {
		mPendingActivityResultCounts = new HashMap<String, Integer>();
		mOperationIsInProgress = new AtomicBoolean(false);
		mNameOfOperationInProgress = "";
		mPendingActions = new ArrayList<PendingAction>();
		
		init(app, permissions);
	}

	private void init(Context app, String[] permissions) {
		mPermissions = permissions;
		mContext = app;
		
		// The token and expiry stored under "fb_access_token" and "fb_access_expires" seed the
		// first session. With no token stored, load() returns an empty bundle and the session
		// starts unopened.
		mPrefs = app.getSharedPreferences("FBPrefs", Context.MODE_PRIVATE);

		// Setup access token and expiration
		Facebook_setAccessTokenAndExpires(
				mPrefs.getString("fb_access_token", null),
				mPrefs.getLong("fb_access_expires", 0));

		// Output what version of the SDK we're using
		try {
		    // Reflection only logs the SDK version when com.facebook.Settings exists. Any failure,
		    // including a missing class or method, is caught and only logged, so initialization
		    // always continues.
		    @SuppressWarnings("rawtypes")
			Class facebookSettings = Class.forName("com.facebook.Settings");
		    Method getSdkVersionMethod = facebookSettings.getMethod("getSdkVersion", (Class[]) null);
		    if (null != getSdkVersionMethod) {
				String version = (String) getSdkVersionMethod.invoke(null, (Object[]) null);
				MLog.i(TAG, "Initializing for Facebook SDK " + version);
		    }
		} catch (Exception e) {
			MLog.i(TAG, "FacebookSDK version does not have com.facebook.Settings");
		}
	}

	/**
	 * Sets the Facebook access token and expiration time.
	 * 
	 * @param token The Facebook access token.
	 * @param millisecondsAfterEpoch The number of milliseconds past the epoch
	 * until the Facebook access token expires.
	 */
	private void Facebook_setAccessTokenAndExpires(String token, long millisecondsAfterEpoch) {
		mAccessToken = token;
		mAccessExpiresMillisecondsAfterEpoch = millisecondsAfterEpoch;
		// The refresh time is always "now" here, not a value read from storage. It is what the
		// session sees as the token's last refresh.
		mLastAccessUpdateMillisecondsAfterEpoch = System.currentTimeMillis();
		
		// Every token change builds a fresh active session. That session loads the values just set
		// through SetterTokenCachingStrategy.load, so the static fields must be assigned before
		// this call.
		createFacebookSession();
	}

	/**
	 * Opens the Facebook session for reading with the configured permissions,
	 * always including the e-mail permission.
	 * 
	 * @param activity The login activity that opens the session and is
	 * finished once the session is open.
	 */
	public void authorize(final FacebookInitActivity activity, int activityCode) {
		// With no permissions given, the session asks for e-mail only.
		if (null == mPermissions) {
			// We will need the user's e-mail address when we send it to the
			// Ralnevan user registration call.
			mPermissions = new String[]{"email"};
		} else {

			boolean includesEmail = false;

			ArrayList<String> permissions = new ArrayList<String>();
			// Copy over the what the client submitted in
			for (String permission : mPermissions) {
				// Matching is exact and case-sensitive, so "Email" does not count and "email" is
				// still appended.
				if (permission.equals("email")) {
					includesEmail = true;
				}
				permissions.add(permission);
			}

			// Ensure the array has the email permission
			if (!includesEmail) {
				permissions.add("email");
			}
			// The result holds the caller's permissions in their original order with "email" added
			// last if it was absent. Example: {"user_likes"} becomes {"user_likes", "email"}. A
			// larger list makes toArray allocate a new array. A list of the same size reuses the
			// existing array.
			mPermissions = permissions.toArray(mPermissions);
		}

		MLog.d(TAG, "Authorizing Facebook with permissions: " + TextUtils.join(", ", mPermissions));
		
		Session.StatusCallback statusCallback = new Session.StatusCallback() {		
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				switch (state) {
					case OPENED:
					case OPENED_TOKEN_UPDATED:
						// The session is open, so the login activity can finish.
						activity.finishIfNecessary();
						break;
					case CLOSED_LOGIN_FAILED:
						if (exception instanceof FacebookOperationCanceledException) {
							MLog.d(TAG, "Facebook auth cancel");
						} else {
							MLog.d(TAG, "Facebook auth error: " + exception);
						}
						// A login that ends without an activity result would leave the invisible
						// activity over the game.
						activity.finishIfNecessary();
						break;
				}
			}
		};
		
		Session facebookSession = Session.getActiveSession();
		// A closed session cannot be reopened, so a new one is built and made active before
		// openForRead.
		if ((null == facebookSession) || (facebookSession.isClosed())) {
			facebookSession = createFacebookSession();
		}
		
		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(statusCallback)
				 .setRequestCode(activityCode).setPermissions(Arrays.asList(mPermissions));
		facebookSession.openForRead(openRequest);
	}
	
	/**
	 * Creates a JSON result to return to the caller based on the current
	 * authorization bundle data.
	 * @return The created JsonObject. If there is no valid session, the return
	 * value will be an object with 0 items.
	 */
	protected static JSONObject createJsonResponseFromAuthorizationBundle() {
		Session facebookSession = Session.getActiveSession();
		JSONObject json = new JSONObject();
		if (null != facebookSession) {
			// With no open session the bundle may be missing, and the result is then an empty
			// object.
			Bundle bundle = facebookSession.getAuthorizationBundle();
			if (null != bundle) {
				try {
					Set<String> keys = bundle.keySet();
					for (String key : keys) {
						// Bundle values go in as they are. A value that JSON cannot hold ends the
						// loop, and the keys added so far are kept.
						json.put(key, bundle.get(key));
					}
				} catch (JSONException jsonException) {
					MLog.e(TAG, "Unable to create JSON for bundle values", jsonException);
				}
			}
		}
		return json;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	// / Facebook Authorize Calls / /

	/**
	 * Retrieves the Facebook account information for the current user.
	 * 
	 * @param onComplete A callback that will receive the result of the
	 * Facebook account information for the current user.
	 */
	private void getInitialFBUserInfo(final FBRequestResult onComplete) {
		// If we have the user data, we already have the token and everything
		if (mUserJsonData != null) {
			onComplete.onSuccess(mUserJsonData);
		} else {
			Bundle parameters = new Bundle();
			parameters.putString("fields", "picture,id,name,first_name,last_name,email,username,link,locale,timezone,gender,updated_time");
			request("me", parameters, HttpMethod.GET, new FBRequestResult() {			
				@Override
				public void onSuccess(JSONObject response) {
					MLog.n(TAG, "FB login response: " + response);

					// request() hands over an empty object when Facebook returns no graph object.
					// That case is reported as NETWORK_UNAVAILABLE after the stored token is
					// dropped.
					if (response.length() == 0) {
						// Did not get a response from FB Connect...
						Facebook_setAccessTokenAndExpires(null, 0);
						onComplete.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
					} else {
						try {
							JSONObject errorJsonObject = response.optJSONObject("error");
							if (null != errorJsonObject) {

								// The token is cleared before the message is inspected. Every
								// error body ends as FACEBOOK_INVALID_SESSION whatever the message
								// text, and the two message checks only change the log line.
								Facebook_setAccessTokenAndExpires(null, 0);
								String message = errorJsonObject.getString("message");
								if (message.indexOf("has not authorized") != -1) {
									MLog.d(TAG, "User has revoked permissions, re-authorize");
								} else if (message.indexOf("The session is invalid") != -1) {
									MLog.d(TAG, "User has logged out, re-authorize");
								}
								onComplete.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
							} else {
								MLog.d(TAG, "Login success");

								// If the e-mail is missing, fall back to username@facebook.com, or null without a username
								mUserJsonData = response;
								String email = mUserJsonData.optString("email", null);
								if (null == email || (email.trim().length() == 0)) {
									String username = mUserJsonData.optString("username", "");
									if (username.length() > 0) {
										email = username + "@facebook.com";
									} else {
										email = null;
									}
									// Putting null removes the "email" key from the JSON object.
									// doLoginToRalnevanWithFacebook then fails on getString("email")
									// with MISSING_DATA.
									mUserJsonData.put("email", email);
								}

								onComplete.onSuccess(mUserJsonData);
							}
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
							onComplete.onError(new Error(ErrorMap.PARSE_ERROR));
						}
					}
				}

				@Override
				public void onError(Error error) {
					MLog.d(TAG, "Error logging in: " + error);
					if (null != onComplete) {
						onComplete.onError(error);
					}
				}
				
				@Override
				public void onCancel() {
					if (null != onComplete) {
						onComplete.onCancel();
					}
				}
			});
		}
	}

	/**
	 * Revokes the app's Facebook permissions and then logs out.
	 * 
	 * @param context Not used.
	 * @param onComplete An callback that will receive notification that the
	 * operation has finished, and any associated errors.
	 */	
	public void revokePermissions(final Context context, final IRevokePermissionsCallback onComplete) {
		request("/me/permissions", null, HttpMethod.DELETE, new FBRequestResult() {			
			@Override
			public void onSuccess(final JSONObject response) {
				// Logout runs only after Facebook accepts the DELETE. The Facebook response is
				// passed through as the result.
				logout(new ILogoutCallback() {
					
					@Override
					public void onComplete(SimpleAPIStatus status, Error error) {
						switch (status) {
							case success:
								onComplete.onComplete(CancelableAPIStatus.success, response, null);
								break;
								
							case error:
								onComplete.onComplete(CancelableAPIStatus.error, null, error);
								break;
						}
					}
				});
			}
			
			@Override
			public void onError(Error error) {
				onComplete.onComplete(CancelableAPIStatus.error, null, error);
			}
			
			@Override
			public void onCancel() {
				onComplete.onComplete(CancelableAPIStatus.cancel, null, null);
			}
		});
	}
	
	/**
	 * Logs the current user out of their Facebook account.
	 * 
	 * @param onComplete A callback that will receive a notification that the
	 * user has logged out, or if any error occurred.
	 */
	public void logout(ILogoutCallback onComplete) {
		Session facebookSession = Session.getActiveSession();

		// Save before successful response.
		saveFacebookDataToPrefs(null, 0);
		mUserJsonData = null;
		
		if (null != facebookSession) {
			facebookSession.closeAndClearTokenInformation();
		}
		
		// Logout always reports success. No result from Facebook is awaited.
		onComplete.onComplete(SimpleAPIStatus.success, null);
	}

	/**
	 * Links a Facebook account to the current user's Ralnevan account.
	 * 
	 * @param socialId The Facebook social identifier (uid) of the account being linked.
	 * @param firstName The first name of the user.
	 * @param lastName The last name of the user.
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void linkCurrentUserToCurrentFacebookAccount(final String socialId,final String firstName, final String lastName, final ILinkCurrentUserToCurrentFacebookAccountCallback onComplete) {
		final MBUUser user = (MBUUser) RalnevanImpl.__private.getSession().getUser();
		
		if (user == null) {
			onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
		} else {
			RalnevanHttpClient client;
			try {
				client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
				
				client.setBaseURL(RalnevanRequestHelper.getUpdateUserUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey()));
	
				HttpRequest request = new HttpRequest();
				request.setMethod("PUT");
				request.setPath("/" + user.getId());
	
				// This needs an active session, and its current token is sent as the social token.
				SocialAccountParams params = new SocialAccountParams(socialId, Session.getActiveSession().getAccessToken(), "facebook");
				request.addQueryParam("social_account[social_type]", params.getSocialType());
				request.addQueryParam("social_account[social_id]", params.getSocialId());
				request.addQueryParam("social_account[social_token]", params.getSocialToken());
				
				client.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						onComplete.onComplete(SimpleAPIStatus.success, null);
						// The callback fires before the names are set on the user, so code in the
						// callback that reads the user still sees the old names.
						user.setFirstName(firstName);
						user.setLastName(lastName);
						MLog.i(TAG, "Link account success! " + response);
					}
	
					@Override
					public void onError(Error error, JSONObject response) {
						MLog.e(TAG, "Error: Failed to link accounts: " +  response.toString());
						onComplete.onComplete(SimpleAPIStatus.error, error);
					}
				});
			} catch (InvalidCredentialsConfigurationException iccex) {
				iccex.printStackTrace();
				onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, iccex));
			}
		}
	}
	
	private void _addLoginParamsToEntity(FormEntity entity) {
		// get timezone and locale
		TimeZone tz = TimeZone.getDefault();
		String locale = Locale.getDefault().toString();
		// The empty check only covers Locale.toString() returning an empty string. Any non-empty
		// value, such as "fr", is sent as is.
		if (locale.length() == 0) {
			locale = "en_US";
			MLog.e(TAG, "Unable to get default locale for this device, using " + locale + " instead");
		}
		
		// This is the zone offset at the current time, in seconds. Example: a zone at UTC+9
		// sends "offset 32400", and a zone at UTC-5 sends "offset -18000".
		entity.setField("timezone", "offset " + (tz.getOffset(System.currentTimeMillis()) / 1000));
		entity.setField("device_type", Build.MODEL);
		entity.setField("os_version", Platform.getPlatformOSVersion());
		entity.setField("id", Platform.getAndroidId(RalnevanImpl.__private.getContext()));
		entity.setField("locale", locale);
	}
	
	private void _upgradeGuestUser(final String gamertag,
								   final int optIn,
								   final String facebookAccessToken,
								   final String facebookId,
								   final String email,
								   final String firstName,
								   final String lastName,
								   final String birthday,
								   final Auth.IUpgradeGuestUserWithFacebookCallback onComplete) {
		final MBUUser user = (MBUUser) RalnevanImpl.__private.getSession().getUser();

		if (null != user) {
			
			// Only grade 1 users can be upgraded. A successful upgrade sets grade 2 below.
			if (user.getGrade() != User.__private.GRADE_GUEST_USER) {
				onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA)); // Cannot upgrade a user who is not a guest
				return;
			}
			
			RalnevanHttpClient client;
			try {
				FormEntity entity = new FormEntity();

				entity.setField(MBUUser.Field.GAMERTAG.getKey(), gamertag);
				entity.setField(MBUUser.Field.OPTIN.getKey(), Integer.toString(optIn));
				// Empty or null names and e-mail are left out of the form, but the local user
				// object is still updated with them on success.
				if (null != lastName && lastName.length() > 0) {
					entity.setField(MBUUser.Field.LAST_NAME.getKey(), lastName);					
				}
				if (null != firstName && firstName.length() > 0) {
					entity.setField(MBUUser.Field.FIRST_NAME.getKey(), firstName);					
				}
				if (null != email && email.length() > 0) {
					entity.setField(MBUUser.Field.EMAIL.getKey(), email);					
				}
				client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);

				client.setBaseURL(RalnevanRequestHelper.getUpdateUserUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey()));

				HttpRequest request = new HttpRequest();
				request.setMethod("PUT");
				request.setPath("/" + user.getId());
				request.setBody(entity);

				request.addQueryParam("social_account[social_type]", "facebook");
				request.addQueryParam("social_account[social_id]", facebookId);
				request.addQueryParam("social_account[social_token]", facebookAccessToken);
				
				client.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						MLog.d(TAG, "UpgradeGuestUserWithFacebook Success: " + response.toString());
						// Guest credentials are deleted only after the server accepts the upgrade.
						// A failed upgrade leaves the guest able to log in again.
						CommonAuth.deleteGuestUserNicknameAndPassword(RalnevanImpl.__private.getContext());
						MLog.d(TAG, "Deleted guest credentials.");
						user.setFirstName(firstName);
						user.setLastName(lastName);
						user.setGamertag(gamertag);
						user.setEmail(email);
						user.setOptIn(optIn != 0);
						user.setBirthday(birthday);
						user.setGrade(User.__private.GRADE_REGISTERED_USER);
						onComplete.onComplete(SimpleAPIStatus.success, null);
					}
					@Override
					public void onSuccess(JSONArray content) {
						onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
					}
					@Override
					public void onError(Error error, JSONObject response) {
						onComplete.onComplete(SimpleAPIStatus.error, error);
					}
					@Override
					public void onFailure(Throwable e, String responseBody) {
						onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
					}
				});
			} catch (InvalidCredentialsConfigurationException iccex) {
				onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, iccex));
			}
		} else {
			onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
		}
	}

	/**
	 * Queries Facebook to get user data, and if no problem encountered, then delivers the result to caller
	 * via on-success-callback, once it recieves the result from Facebook.
	 * @param onComplete Callback method that gets the result after Facebook query is completed.
	 */
	private void _getInitialFBUserInfoForGetFacebookUserDetails(final Auth.IGetFacebookUserDetailsCallback onComplete) {
		// Try getting the data from Facebook
		getInitialFBUserInfo(new FBRequestResult() {
			@Override
			public void onSuccess(JSONObject userDataResponse) {
				// Need to build data for UI
				JSONObject userData = createUserDataJsonForWebViewUI(userDataResponse, null);
				onComplete.onComplete(SimpleAPIStatus.success, null, userData);
			}
			@Override
			public void onError(Error error) {
				// Pass Facebook errors...
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}
			@Override
			public void onCancel() {
				// Pass Facebook cancels as errors...
				onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL), null);
			}
		});					
	}

	/**
	 * Retrieves the Facebook user details for the current user.
	 *
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void getFacebookUserDetails(final Auth.IGetFacebookUserDetailsCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("GetFacebookUserDetails")) {
			onComplete.onComplete(SimpleAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS),
					              null);
		} else {
			final Auth.IGetFacebookUserDetailsCallback intermediateCallback = new Auth.IGetFacebookUserDetailsCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, JSONObject details) {
					// The lock is released before forwarding, so the caller's callback may start
					// another Facebook operation right away.
					setOperationFinished();
					onComplete.onComplete(status, error, details);
				}
			};
			// See if we have a session
			isSessionValid(new IIsSessionValidCallback() {				
				@Override
				public void onComplete(SimpleAPIStatus status, boolean verdict) {
					if (!verdict) {
						// Set up listener
						addPendingAction(new PendingAction() {					
							@Override
							public void onSuccess() {
								// Persist the token only after the login activity has opened the
								// session, so the next init can restore it. getExpirationDate must
								// be non-null here.
								saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
										Session.getActiveSession().getExpirationDate().getTime());
								
								_getInitialFBUserInfoForGetFacebookUserDetails(intermediateCallback);
							}
							
							@Override
							public void onError(Error error) {
								intermediateCallback.onComplete(SimpleAPIStatus.error,
										                        error,
										                        null);
							}
							
							@Override
							public void onCancel(Error error) {
								intermediateCallback.onComplete(SimpleAPIStatus.error,
										                        new Error(ErrorMap.FACEBOOK_CANCEL),
										                        null);
							}
						});
						
						// No valid Facebook session. Have the user log in to Facebook.
						mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						// Already logged in
						_getInitialFBUserInfoForGetFacebookUserDetails(intermediateCallback);					
					}
				}
			});
		}
	}

	/**
	 * Queries Facebook to get user data for current user and checks his account status.
	 * @param onComplete Callback method that gets notified with result.
	 */
	private void _getInitialFBUserInfoForCheckGuestUserFacebookStatus(final Auth.IGetFacebookUserDetailStatusCallback onComplete) {
		// Try getting the data from Facebook
		getInitialFBUserInfo(new FBRequestResult() {
			@Override
			public void onSuccess(final JSONObject userDataResponse) {
				
				String facebookId = userDataResponse.optString("id", null);				
				final String email = userDataResponse.optString("email", null);
				
				final String facebookAccessToken = Session.getActiveSession().getAccessToken();
				if ((null == facebookAccessToken) || (0 == facebookAccessToken.length())) {
					// Need an access token.
					MLog.e(TAG, "_upgradeGuestUserWithFacebook: No Facebook access token.");
					onComplete.onComplete(RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.MISSING_DATA), null);
				} else if ((null == facebookId || (0 == facebookId.length()))) {
					// Need an id.
					MLog.e(TAG, "_upgradeGuestUserWithFacebook: No Facebook Id.");
					onComplete.onComplete(RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.MISSING_DATA), null);
				} else if ((null == email || (0 == email.length()))) {
					// Need an e-mail
					MLog.e(TAG, "_upgradeGuestUserWithFacebook: No e-mail address from Facebook.");
					onComplete.onComplete(RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.MISSING_DATA), null);
				} else {
		
					RalnevanHttpClient client;
					try {
						client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
		
						client.setBaseURL(RalnevanRequestHelper.getSessionRequestUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey()));
		
						HttpRequest request = new HttpRequest();
						request.setMethod("POST");
		
						FormEntity entity = new FormEntity();
						// HTTP body
						_addLoginParamsToEntity(entity);
						entity.setField("email", email);
						entity.setField("social_token", facebookAccessToken);
						entity.setField("social_id", facebookId);
						entity.setField("social_type", "facebook");
						request.setBody(entity);
		
						// Callback for when the server responds to this request.
						client.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
		
								// Only errors should get here.
								final String emailError = "Email already linked to another account.";
								// In this status check a successful session request means the
								// e-mail is already bound to an account. It reports
								// takenEmailAddress without user details, whereas error 106
								// includes them.
								if ((null != response) && (response.optBoolean("success", false))) {
									MLog.e(TAG, "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: " + emailError);
									onComplete.onComplete(RalnevanFacebookGuestUserStatus.takenEmailAddress, null, null);
								} else {
									MLog.e(TAG, "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Some unknown error from Facebook.");
									onComplete.onComplete(RalnevanFacebookGuestUserStatus.error,
											              new Error(ErrorMap.FACEBOOK_ERROR),
											              null);
								}
							}
							
							@Override
							public void onSuccess(JSONArray content) {
								MLog.e(TAG, "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Unexpected response.");
								onComplete.onComplete(RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
							}
							
							@Override
							public void onError(Error error, JSONObject response) {
								// Server error codes 106 and 117 are outcomes rather than
								// failures. Both return the Facebook user data built for the
								// WebView UI.
								switch(error.getCode()) {
								case ERROR_CODE_TAKEN_EMAIL_ADDRESS:
									onComplete.onComplete(RalnevanFacebookGuestUserStatus.takenEmailAddress, null, createUserDataJsonForWebViewUI(userDataResponse, null));
									break;
								case ERROR_CODE_NEW_EMAIL_ADDRESS:
									onComplete.onComplete(RalnevanFacebookGuestUserStatus.newEmailAddress, null, createUserDataJsonForWebViewUI(userDataResponse, null));
									break;
								default:
									onComplete.onComplete(RalnevanFacebookGuestUserStatus.error, error, null);
									break;
								}
							}
							
							@Override
							public void onFailure(Throwable e, String responseBody) {
								onComplete.onComplete(RalnevanFacebookGuestUserStatus.error,
										              new Error(ErrorMap.NETWORK_UNAVAILABLE),
										              null);
							}
						});
					} catch (InvalidCredentialsConfigurationException iccex) {
						MLog.e(TAG, "_upgradeGuestUserWithFacebook: Invalid Credentials configuration.", iccex);
						onComplete.onComplete(RalnevanFacebookGuestUserStatus.error,
								              new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, iccex),
								              null);
					}
				}
			}
			@Override
			public void onError(Error error) {
				// Pass Facebook errors...
				onComplete.onComplete(RalnevanFacebookGuestUserStatus.error, error, null);
			}
			@Override
			public void onCancel() {
				// Pass Facebook cancels back to caller...
				onComplete.onComplete(RalnevanFacebookGuestUserStatus.cancelled, null, null);
			}
		});
	}
	
	/**
	 * Queries Facebook to get the status of the current user's account.
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void checkGuestUserFacebookStatus(final Auth.IGetFacebookUserDetailStatusCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("CheckGuestUserFacebookStatus")) {
			onComplete.onComplete(RalnevanFacebookGuestUserStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS),
					              null);
		} else {
			final Auth.IGetFacebookUserDetailStatusCallback intermediaryCallback = new Auth.IGetFacebookUserDetailStatusCallback() {
				@Override
				public void onComplete(RalnevanFacebookGuestUserStatus status, Error error, JSONObject details) {
					setOperationFinished();
					onComplete.onComplete(status, error, details);
				}
			};
			
			// See if we have a session
			isSessionValid(new IIsSessionValidCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, boolean verdict) {
					if (!verdict) {
						// Set up listener to deal with login to Facebook.
						addPendingAction(new PendingAction() {					
							@Override
							public void onSuccess() {
								saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
										Session.getActiveSession().getExpirationDate().getTime());
								
								_getInitialFBUserInfoForCheckGuestUserFacebookStatus(intermediaryCallback);
							}
							@Override
							public void onError(Error error) {
								intermediaryCallback.onComplete(RalnevanFacebookGuestUserStatus.error,
										                        error,
										                        null);
							}
							@Override
							public void onCancel(Error error) {
								intermediaryCallback.onComplete(RalnevanFacebookGuestUserStatus.cancelled,
										                        null,
										                        null);
							}
						});
						
						// No valid Facebook session. Have the user log in to Facebook.
						mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						// Already logged in
						_getInitialFBUserInfoForCheckGuestUserFacebookStatus(intermediaryCallback);
					}
				}
			});
		}
	}

	/**
	 * Upgrades the current user from a guest user to a Facebook user.
	 * 
	 * @param gamertag The Ralnevan in-game nickname (different from firstName
	 * and lastName, or the social identifier nickname provided by Facebook).
	 * @param email The e-mail that the Ralnevan platform will associate with the
	 * current in-game user (instead of the e-mail provided by Facebook to the
	 * Facebook social account). This value must be unique with the other
	 * e-mails stored in the Ralnevan database.
	 * @param firstName The user's first name.
	 * @param lastName The user's last name.
	 * @param birthday The user's birthday, in format YYYY-MM-DD. For example,
	 * June 7, 1978 would come as "1978-06-07".
	 * @param optIn 1 if the user opts-in and wants to receive advertisements
	 * from the game, 0 to not receive additional advertisements.
	 * @param onComplete Callback to process the result of the upgrade operation.
	 */
	public void upgradeGuestUserWithFacebook(final String gamertag,
											 final String email,
											 final String facebookId,
											 final String firstName,
											 final String lastName,
											 final String birthday,
											 final int optIn,
											 final Auth.IUpgradeGuestUserWithFacebookCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("UpgradeGuestUserWithFacebook")) {
			onComplete.onComplete(SimpleAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
		} else {
			final Auth.IUpgradeGuestUserWithFacebookCallback intermediaryCallback = new Auth.IUpgradeGuestUserWithFacebookCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, Error error) {
					setOperationFinished();
					onComplete.onComplete(status, error);
				}
			};
			
			// See if we have a session
			isSessionValid(new IIsSessionValidCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, boolean verdict) {
					if (!verdict) {
						// Set up listener
						addPendingAction(new PendingAction() {					
							@Override
							public void onSuccess() {
								saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
										Session.getActiveSession().getExpirationDate().getTime());
								
								_upgradeGuestUserWithFacebook(gamertag,
															  email,
															  facebookId,
															  firstName,
															  lastName,
															  birthday,
															  optIn,
															  intermediaryCallback);
							}
							
							@Override
							public void onError(Error error) {
								intermediaryCallback.onComplete(SimpleAPIStatus.error,
										                        error);
							}
							
							@Override
							public void onCancel(Error error) {
								intermediaryCallback.onComplete(SimpleAPIStatus.error,
										                        new Error(ErrorMap.FACEBOOK_CANCEL));
							}
						});
						
						// No valid Facebook session. Have the user log in to Facebook.
						RalnevanImpl.__private.getContext().startActivity(new Intent(RalnevanImpl.__private.getContext(), FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						// Already logged in
						_upgradeGuestUserWithFacebook(gamertag,
													  email,
													  facebookId,
													  firstName,
													  lastName,
													  birthday,
													  optIn,
													  intermediaryCallback);					
					}
					
				}
			});
		}
	}
	
	/**
	 * Private method to do the actual upgrade operation.
	 * 
	 * This method is called once the user has logged into Facebook and we
	 * have the Facebook data (email and token).
	 * 
	 * @param gamertag The Ralnevan in-game nickname (different from firstName
	 * and lastName, or the social identifier nickname provided by Facebook).
	 * @param email The e-mail that the Ralnevan platform will associate with the
	 * current in-game user (instead of the e-mail provided by Facebook to the
	 * Facebook social account). This value must be unique with the other
	 * e-mails stored in the Ralnevan database.
	 * @param firstName The user's first name.
	 * @param lastName The user's last name.
	 * @param birthday The user's birthday, in format YYYY-MM-DD. For example,
	 * June 7, 1978 would come as "1978-06-07".
	 * @param optIn 1 if the user opts-in and wants to receive advertisements
	 * from the game, 0 to not receive additional advertisements.
	 * @param onComplete Callback to process the result of the upgrade operation.
	 */
	private void _upgradeGuestUserWithFacebook(final String gamertag,
											   final String email,
											   final String facebookId,
											   final String firstName,
											   final String lastName,
											   final String birthday,
											   final int optIn,
											   final Auth.IUpgradeGuestUserWithFacebookCallback onComplete) {
		// Get token and make sure we have it
		final String facebookAccessToken = Session.getActiveSession().getAccessToken();
		if ((null == facebookAccessToken) || (0 == facebookAccessToken.length())) {
			// Need an access token.
			MLog.e(TAG, "_upgradeGuestUserWithFacebook: No Facebook access token.");
			onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
		} else if ((null == facebookId || (0 == facebookId.length()))) {
			// Need an id.
			MLog.e(TAG, "_upgradeGuestUserWithFacebook: No Facebook Id.");
			onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
		} else if ((null == email || (0 == email.length()))) {
			// Need an e-mail
			MLog.e(TAG, "_upgradeGuestUserWithFacebook: No e-mail address from Facebook.");
			onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
		} else {

			RalnevanHttpClient client;
			try {
				client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
	
				client.setBaseURL(RalnevanRequestHelper.getSessionRequestUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey()));

				HttpRequest request = new HttpRequest();
				request.setMethod("POST");
	
				FormEntity entity = new FormEntity();
				// HTTP body
				_addLoginParamsToEntity(entity);
				entity.setField("email", email);
				entity.setField("social_token", facebookAccessToken);
				entity.setField("social_id", facebookId);
				entity.setField("social_type", "facebook");
				request.setBody(entity);
	
				// Callback for when the server responds to this request.
				client.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
					// A plain success means the social login matched an existing account, so the
					// upgrade cannot proceed and the caller receives FACEBOOK_ERROR.
					@Override
					public void onSuccess(JSONObject response) {
	
						// Only errors should get here.
						MLog.e(TAG, "_upgradeGuestUserWithFacebook: Some unknown error from Facebook.");
						onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR));
					}
					@Override
					public void onSuccess(JSONArray content) {
						MLog.e(TAG, "_upgradeGuestUserWithFacebook: Unexpected response.");
						onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));						
					}
					@Override
					public void onError(Error error, JSONObject response) {
						// Error 117 means the e-mail is not yet registered, so the guest account
						// can be upgraded. Only this error leads on to _upgradeGuestUser.
						if (error.getCode() == ERROR_CODE_NEW_EMAIL_ADDRESS) {
							_upgradeGuestUser(gamertag, optIn, facebookAccessToken, facebookId, email, firstName, lastName, birthday, onComplete);
						} else if (error.getCode() == ERROR_CODE_TAKEN_EMAIL_ADDRESS) {
							MLog.e(TAG, "_upgradeGuestUserWithFacebook: This social account's e-mail address was already bound to another Ralnevan user.");
							onComplete.onComplete(SimpleAPIStatus.error, error);
						} else {
							onComplete.onComplete(SimpleAPIStatus.error, error);
						}
					}
					@Override
					public void onFailure(Throwable e, String responseBody) {
						onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
					}
				});
			} catch (InvalidCredentialsConfigurationException iccex) {
				MLog.e(TAG, "_upgradeGuestUserWithFacebook: Invalid Credentials configuration.");
				iccex.printStackTrace();
				onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, iccex));
			}
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	// / End Facebook Authorize Calls / /

	
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	// / Facebook Graph Calls / /

	/**
	 * Requests a specific graph path from Facebook using the "GET" HTTP method.
	 * 
	 * @param graphPath A Facebook graph path.
	 * @param onComplete Callback to be notified once the FB request resolves. 
	 */
	public void request(final String graphPath, final FBRequestResult onComplete) {
    	Request.newGraphPathRequest(Session.getActiveSession(), graphPath, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (null != error) {
					// FB error
					MLog.e(TAG, "Facebook error " + error.getErrorCode() + ": " + error.getErrorMessage());
					// Any Graph error collapses to FACEBOOK_ERROR. The Facebook code and message
					// appear only in the log.
					onComplete.onError(new Error(ErrorMap.FACEBOOK_ERROR));								
				} else {
					// No FB errors
					GraphObject graphObject = response.getGraphObject();
					if (null != graphObject) {
						onComplete.onSuccess(graphObject.getInnerJSONObject());								
					} else {
						// A response with neither error nor graph object is passed on as an empty
						// object. getInitialFBUserInfo treats that as no network.
						onComplete.onSuccess(new JSONObject());									
					}
				}
			}
		}).executeAsync();		
	}
	
	/**
	 * Requests a specific graph path from Facebook using the given HTTP method.
	 * 
	 * @param graphPath A Facebook graph path.
	 * @param params A bundle object of parameters.
	 * @param httpMethod An enumeration of the HTTP method being used.		 
	 * @param onComplete Callback to be notified once the FB request resolves. 
	 */
	public void request(final String graphPath, final Bundle params, final HttpMethod httpMethod, final FBRequestResult onComplete) {
		// The request uses whatever session is active when this call is made, not when the
		// response arrives.
		new Request(Session.getActiveSession(), graphPath, params, httpMethod,  new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (null != error) {
					// FB error
					MLog.e(TAG, "Facebook error " + error.getErrorCode() + ": " + error.getErrorMessage());
					onComplete.onError(new Error(ErrorMap.FACEBOOK_ERROR));
				} else {
					// No FB errors
					GraphObject graphObject = response.getGraphObject();
					if (null != graphObject) {
						onComplete.onSuccess(graphObject.getInnerJSONObject());								
					} else {
						onComplete.onSuccess(new JSONObject());									
					}
				}
			}
		}).executeAsync();
	}	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	// / End Facebook Graph Calls / /

	
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	// / Ralnevan Login / /

	/**
	 * Creates, initializes and sets up the active Facebook session.
	 * 
	 * @return The active Facebook session.
	 */
	private Session createFacebookSession() {
		// Every session built here shares the one static caching strategy. Sessions therefore read
		// and write the same static token fields.
		Session facebookSession = new Session.Builder(mContext)
												.setTokenCachingStrategy(getTokenCachingStrategy()).build();
		
		facebookSession.addCallback(new Session.StatusCallback() {			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// The cancel check must come first. FacebookOperationCanceledException is a
				// FacebookException, so testing the broader type first would report a cancel as an
				// error.
				if (exception instanceof FacebookOperationCanceledException) {
					processPendingActions(CancelableAPIStatus.cancel, exception);
				} else if ((exception instanceof FacebookAuthorizationException)
                        || (exception instanceof FacebookException)) {
					processPendingActions(CancelableAPIStatus.error, exception);
                } else if ((state == SessionState.OPENED)
                		   || (state == SessionState.OPENED_TOKEN_UPDATED)) {
                	// Both OPENED and OPENED_TOKEN_UPDATED release the queued actions. A granted
                	// new permission arrives as a token update and must also resume waiting work.
                	processPendingActions(CancelableAPIStatus.success, null);
                }
			}
		});
		
		// Replacing the active session drops any earlier one. Code that calls
		// Session.getActiveSession() afterwards sees only this instance and its pending-action
		// callback.
		Session.setActiveSession(facebookSession);
		return facebookSession;
	}
	
	/**
	 * Copies items in one JSON object to another. One JSON object "from" the
	 * other. The "to" object will only be updated to add properties where the key
	 * names don't already exist in the "to" object. "to" has priority over "from".
	 * 
	 * @param to The JSON object that will get the new properties.
	 * @param from The JSON object with the new properties to be copied. Does not
	 * change this object.
	 * @return The new JSON object.
	 */
	private JSONObject copyJsonObjectIntoJsonObject(JSONObject to, JSONObject from) {
		if (null == to) {
			to = new JSONObject();
		}
		
		if (null != from) {
			Iterator<?> iterator = from.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Keys already in "to" are left untouched, so the first object copied in wins.
				if (!to.has(key)) {
					try {
						// JSONObject.put with a null value removes the key, so a stored JSON null
						// carries over but a Java null does not.
						to.put(key, from.get(key));
					} catch (JSONException jsonException) {
						MLog.w(TAG, "Failed to add value for key " + key, jsonException);
					}
				}
			}
		}
		
		return to;
	}
	
	/**
	 * Combines two JSON objects into one object with the data the WebView UI
	 * will need.
	 * 
	 * @param facebookResponse A valid Facebook object to retrieve user data
	 * from. The data will take precedence over userData if the same key exists
	 * in both.
	 * @param userData The user data JSON object that will be added to the
	 * returned JSON object. This object will not be changed.
	 * @return outputJson a newly created JSON object.
	 */
	private JSONObject createUserDataJsonForWebViewUI(JSONObject facebookResponse, JSONObject userData) {
		JSONObject outputJson = new JSONObject();
		
		// Copy over
		outputJson = copyJsonObjectIntoJsonObject(outputJson, facebookResponse);
		// facebookResponse is copied first, and existing keys are never overwritten. A key present
		// in both objects keeps the Facebook value.
		outputJson = copyJsonObjectIntoJsonObject(outputJson, userData);
		
		try {
			if (!outputJson.has("photo_url")) {
				// photo_url comes from the merged "picture" value. A nested object is read at
				// picture.data.url, and a plain string is used as it is.
				Object picture = outputJson.opt("picture");
				outputJson.put("photo_url", (picture instanceof JSONObject) ? getStringFromJsonHierarchy((JSONObject) picture, "", "data", "url") : outputJson.optString("picture", ""));
			}
			if (!outputJson.has("fullname")) {
				outputJson.put("fullname", outputJson.optString("name", ""));
			}
			if (!outputJson.has("gamertag")) {
				// Without a "username" from Facebook, gamertag falls back to an empty string
				// rather than to the name.
				outputJson.put("gamertag", outputJson.optString("username", ""));
			}
			if (!outputJson.has("firstName")) {
				outputJson.put("firstName", outputJson.optString("first_name", ""));
			}
			if (!outputJson.has("lastName")) {
				outputJson.put("lastName", outputJson.optString("last_name", ""));
			}
			if (!outputJson.has("birthday")) {
				outputJson.put("birthday", outputJson.optString("birthday", ""));
			}
			if (!outputJson.has("social_id")) {
				outputJson.put("social_id", outputJson.optString("id", ""));
			}
		} catch (JSONException jsonException) {
			MLog.e(TAG, "Failed to massage JSON data.", jsonException);
		}
		return outputJson;
	}
	
	/**
	 * Logs the user into Ralnevan through Facebook, logging in to Facebook
	 * first if there is no open session.
	 * 
	 * @param onComplete Callback when the Facebook login is complete.
	 */
	public void loginToRalnevanWithFacebook(final ILoginToRalnevanWithFacebookCallback onComplete) {
		if (!setOperationInProgress("LoginToRalnevanWithFacebook")) {
			onComplete.onComplete(CancelableAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS),
					              null, null, null, null);
		} else {
			final ILoginToRalnevanWithFacebookCallback intermediaryCallback = new ILoginToRalnevanWithFacebookCallback() {
				@Override
				public void onNeedsRalnevanAccount(Error error, JSONObject userData) {
					// Both exits of this callback release the operation lock first. A forgotten
					// release would block every later Facebook operation with
					// FACEBOOK_OPERATION_IN_PROGRESS.
					setOperationFinished();
					onComplete.onNeedsRalnevanAccount(error, userData);
				}
				@Override
				public void onComplete(CancelableAPIStatus status,
									   Error error, JSONObject userData,
									   SessionData sessionData,
									   Credentials credentials,
									   CookieStore cookieStore) {
					setOperationFinished();
					onComplete.onComplete(status, error, userData, sessionData, credentials, cookieStore);
				}
			};
			final FBRequestResult initialFbUserInfoRequestResult = new FBRequestResult() {
				@Override
				public void onSuccess(final JSONObject response) {
					doLoginToRalnevanWithFacebook(new RalnevanImpl.__private.ILoginWithSocialAccountCallback() {
						@Override
						public void onComplete(CancelableAPIStatus status,
											   Error error,
											   SessionData sessionData,
											   Credentials credentials,
											   CookieStore store) {
							intermediaryCallback.onComplete(status,
									                        error,
									                        createUserDataJsonForWebViewUI(response, mUserJsonData),
										                    sessionData,
										                    credentials,
									                        store);
						}
						
						@Override
						public void onNeedsRalnevanAccount(Error error, UserData userData) {
							JSONObject userDataJson = null;
							try {
								// If conversion fails, userDataJson stays null and the UI data is
								// built from the Facebook response alone.
								userDataJson = userData.toJson();
							} catch (JSONException jsonException) {
								// Eat it.
							}
							intermediaryCallback.onNeedsRalnevanAccount(error,
									                                  createUserDataJsonForWebViewUI(response, userDataJson));
						}
					});
				}
				
				@Override
				public void onError(Error error) {
					intermediaryCallback.onComplete(CancelableAPIStatus.error, error, null, null, null, null);
				}
				
				@Override
				public void onCancel() {
					intermediaryCallback.onComplete(CancelableAPIStatus.cancel, null, null, null, null, null);
				}
			};
			
			// Unlike the other entry points, this reads the active session directly instead of
			// using isSessionValid. The outcome is the same.
			if (Session.getActiveSession().isOpened()) {
				// Already signed in
				getInitialFBUserInfo(initialFbUserInfoRequestResult);
			} else {
				// Set up listener
				addPendingAction(new PendingAction() {					
					@Override
					public void onSuccess() {
						saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
								Session.getActiveSession().getExpirationDate().getTime());
						
						getInitialFBUserInfo(initialFbUserInfoRequestResult);
					}
					
					@Override
					public void onError(Error error) {
						intermediaryCallback.onComplete(CancelableAPIStatus.error, error, null, null, null, null);
					}

					@Override
					public void onCancel(Error error) {
						intermediaryCallback.onComplete(CancelableAPIStatus.cancel, null, null, null, null, null);
					}
				});
				
				// No valid Facebook session. Have the user log in to Facebook.
				mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
	
	/**
	 * Saves Facebook data to the applications preferences. (Basically the
	 * Facebook user data).
	 * 
	 * @param token Facebook access token
	 * @param expires When the Facebook token expires, in milliseconds from the
	 * epoch.
	 */
	private void saveFacebookDataToPrefs(String token, long expires) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("fb_access_token", token);
		editor.putLong("fb_access_expires", expires);
		editor.commit();
	}
	
	private void doLoginToRalnevanWithFacebook(final RalnevanImpl.__private.ILoginWithSocialAccountCallback onComplete) {		
		try {
			// This needs mUserJsonData from getInitialFBUserInfo. A missing "id" or "email" key
			// throws JSONException, which is reported as MISSING_DATA.
			RalnevanImpl.__private.loginWithSocialAccount(Session.getActiveSession().getAccessToken(),
			                   mUserJsonData.getString("id"),
			                   mUserJsonData.getString("email"),
			                   "facebook",
			                   onComplete);
		} catch (InvalidConfigurationException invalidConfigurationException) {
			if (null != onComplete) {
				onComplete.onComplete(CancelableAPIStatus.error,
						              new Error(ErrorMap.INVALID_DATA, invalidConfigurationException),
						              null, null, null);
			}
		} catch (JSONException jsonException) {
			if (null != onComplete) {
				onComplete.onComplete(CancelableAPIStatus.error,
						              new Error(ErrorMap.MISSING_DATA, jsonException),
						              null, null, null);
			}
		}
	}
	
	/**
	 * Registers the user with Ralnevan using Facebook account data.
	 * 
	 * @param gamertag The Ralnevan in-game nickname (different from first and last
	 * names, or the social identifier nickname provided by Facebook).
	 * @param email The e-mail that the Ralnevan platform will associate with the
	 * current in-game user (instead of the e-mail provided by Facebook to the
	 * Facebook social account). This value must be unique with the other
	 * e-mails stored in the Ralnevan database.
	 * @param facebookId The Facebook social identifier (uid) for the user.
	 * @param firstName The user's first name.
	 * @param lastName The user's last name.
	 * @param birthday The user's birthday, in format MM/DD/YYYY. Empty or null
	 * uses 1980-1-1.
	 * @param optIn true if the user opts-in and wants to receive advertisements
	 * from the game, false to not receive additional advertisements.
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void registerUserWithFacebook(String gamertag /*nickname*/, String email, String facebookId, String firstName, String lastName, String birthday /*MM/DD/YYYY str*/, boolean optIn, final Ralnevan.__private.IRegisterUserWithFacebookCallback onComplete) {
		try {
			SessionHandler registrationHandler = RalnevanImpl.__private.newSessionHandler();
	      
	    MBUUser user = new MBUUser();
	    user.setGamertag(gamertag);
	    user.setEmail(email);
	    user.setFirstName(firstName);
	    user.setLastName(lastName);
	    user.setOptIn(optIn);
	    String bday;
	    // Null or empty input falls back to "1980-1-1".
	    if ((null != birthday) && (0 != birthday.length())) {
		    	String[] bdayArray = birthday.split("\\/");
		    	// The input must be month/day/year with at least three slash-separated parts.
		    	// "06/07/1978" becomes "1978-06-07", while "6/7/1978" becomes "1978-6-7" with no
		    	// zero padding. Fewer parts throw ArrayIndexOutOfBoundsException, which is not
		    	// caught here.
		    	bday = bdayArray[2] + "-" + bdayArray[0] + "-" + bdayArray[1];
	    } else {
	    	// Use January 1, 1980 as generic birthday.
	    	bday = "1980-1-1";
	    }
	    user.setBirthday(bday);
	    
	    registrationHandler.registerNewUserWithSocialAccount(user,
			      new SocialAccountParams(facebookId, Session.getActiveSession().getAccessToken(), "facebook"),
			      new SessionHandler.IRegisterNewUserWithSocialAccountCallback() {				
				@Override
				public void onComplete(CancelableAPIStatus status,
				                       Error error,
				                       SessionData sessionData,
				                       Credentials credentials,
				                       CookieStore cookieStore) {
					switch (status) {
					    case success:
							// This expects sessionData to be non-null on success, since its user
							// is read for the log.
							MLog.d(TAG, "Registration complete: " + sessionData.user);
							onComplete.onComplete(SimpleAPIStatus.success, null);
							break;
							
					    case cancel:
							MLog.d(TAG, "Registration cancelled");
							// A registration cancel is reported as an error with
							// LOGINREG_REGISTRATION_CANCELLED, because the callback only knows
							// success or error.
							onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
							break;
							
					    case error:
							MLog.d(TAG, "Registration error", error);
							onComplete.onComplete(SimpleAPIStatus.error, error);
							break;
					}
				}
			});
		} catch (InvalidConfigurationException invalidConfigurationException) {
			MLog.e(TAG, "Invalid configuration creating new login handler", invalidConfigurationException);
			// The original exception is logged here and not attached to the returned error.
			onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION));
		}
	}
	
	/**
	 * Facebook people API returns nested objects typically with a "data" json
	 * object wrapper. This is a generic method that can retrieve data within
	 * the json object hierarchies.
	 * 
	 * @param jsonObject The json object to parse.
	 * @param fallback The default fallback value if an object within the
	 * hierarchy isn't found or the value cannot be determined.
	 * @param keys A hierarchy of json object values to try to traverse through.
	 * @return The value as specified within the json object hierarchy, or the
	 * fallback value if the data cannot be determined.
	 */
	private String getStringFromJsonHierarchy(JSONObject jsonObject, String fallback, String... keys) {
		JSONObject object = jsonObject;
		
		// Walk through the hierarchy of levels to the last level
		for (int each=0;(each<keys.length-1) && (null != object);++each) {
			// The loop follows every key except the last through nested objects. The last key is
			// read as a string. Example: ("picture", "data", "url") reads picture → data, then
			// takes "url" from that object. A missing level yields the fallback.
			object = object.optJSONObject(keys[each]);
		}
		
		if (null != object) {
			// If keys is empty this index is -1 and throws, so callers must pass at least one key.
			return object.optString(keys[keys.length-1], fallback);
		}
		return fallback;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	// / End Ralnevan Login / /

	/**
	 * Gets the Facebook friends with friendsPermission
	 * 
	 * @param activity The source context for the operation.
	 * @param resultsPerPage How many facebook friends per request
	 * @param offset - offset where we are in the facebook friends list
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void getFriends(final Activity activity, final int resultsPerPage, final int offset, final IGetFriendsCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("GetFriends")) {
			onComplete.onComplete(SimpleAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS),
					              null);
		} else {
			final IGetFriendsCallback intermediaryCallback = new IGetFriendsCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, List<FacebookUser> friendDataArray) {
					setOperationFinished();
					onComplete.onComplete(status,
										  error,
										  friendDataArray);
				}
			};
			
			isSessionValid(new IIsSessionValidCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, boolean verdict) {
					if (!verdict) {
						intermediaryCallback.onComplete(SimpleAPIStatus.error,
								                        new Error(ErrorMap.FACEBOOK_INVALID_SESSION),
								                        null);
						
					} else {
						// "friends_photos" is requested only when the session already lacks it.
						// Once granted, the session callback releases this queued action.
						final Bundle parameters = new Bundle();
						parameters.putString("fields", "id, name, picture");						
						
						addPendingAction(new PendingAction() {					
							@Override
							public void onSuccess() {
								new Request(Session.getActiveSession(), "me/friends", parameters, null, new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										FacebookRequestError error = response.getError();
										if (null != error) {
											// FB error
											intermediaryCallback.onComplete(SimpleAPIStatus.error,
													                        new Error(ErrorMap.FACEBOOK_ERROR),
													                        null);
										} else {
											// No FB errors
											List<FacebookUser> friendList = new ArrayList<FacebookUser>();
											// A missing or malformed data list still reports
											// success, with an empty friend list.
											GraphMultiResult graphObjectMultiResult = response.getGraphObjectAs(GraphMultiResult.class);
											if (null != graphObjectMultiResult) {
												GraphObjectList<GraphObject> data = graphObjectMultiResult.getData();
												if (null != data) {
													for (GraphObject friendObject : data) {
														FacebookUser friendData = new FacebookUser();
														JSONObject jsonObject = friendObject.getInnerJSONObject();
														friendData.setUid(jsonObject.optString("id", ""));
														friendData.setName(jsonObject.optString("name", ""));
														// The picture URL sits at picture.data.url. An empty
														// string is used when any level is missing.
														friendData.setPicture(getStringFromJsonHierarchy(jsonObject, "", "picture", "data", "url"));
														friendList.add(friendData);
													}
												}
											}
											intermediaryCallback.onComplete(SimpleAPIStatus.success, null, friendList);
										}
									}
								}).executeAsync();
							}
							
							@Override
							public void onCancel(Error error) {
								intermediaryCallback.onComplete(SimpleAPIStatus.error,
										                        new Error(ErrorMap.FACEBOOK_CANCEL),
										                        null);
							}
							
							@Override
							public void onError(Error error) {
								intermediaryCallback.onComplete(SimpleAPIStatus.error,
										                        error,
										                        null);
							}
						});
						
						if (!hasFriendsPhotosPermission()) {
							// Request permission
							incActivityResultCount(activity);
							Session.getActiveSession().requestNewReadPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList("friends_photos")));
						} else {
							// Just fire off the pending listeners
							processPendingActions();
						}
					}
				}
			});
		}
	}

	/**
	 * Gets the invitation parameters.
	 * 
	 * @param game The game being shared.
	 * @param code The reward campaign code supplying the description.
	 * @return the invitation parameters.
	 */
	private Bundle getInviteParams(Game game, RewardCampaignCode code) {
		Bundle parameters = new Bundle();
		parameters.putString("link", "http://games.example/games/" + game.getAppKey() + "/download?utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=Ralnevan+Client");
		parameters.putString("picture", game.getIconUrl());
		// The game title is copied literally in place of "__gamename__".
		parameters.putString("name", mContext.getString(RalnevanResource.getResourceString("ralnevan_fb_invite_name")).replace("__gamename__", game.getTitle()));
		parameters.putString("description", code.getMarketingCopy());
		parameters.putString("caption", mContext.getString(RalnevanResource.getResourceString("ralnevan_fb_invite_caption")).replace("__gamename__", game.getTitle()));
		
		return parameters;
	}

	/**
	 * Shows a share dialog for this particular game and code.
	 * 
	 * @param activity The source context for the operation.
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void showShareDialog(final Activity activity, final IShowShareDialogCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("ShowShareDialog")) {
			onComplete.onComplete(CancelableAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
		} else {
			final IShowShareDialogCallback intermediaryCallback = new IShowShareDialogCallback() {
				@Override
				public void onComplete(CancelableAPIStatus status, Error error) {
					setOperationFinished();
					onComplete.onComplete(status,
										  error);
				}
			};
					
			ServiceImpl.__private.getCampaignCodeAndGameForChannel("facebook", new ServiceImpl.__private.IGetCampaignCodeAndGameForChannelCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, final String campaignId, final RewardCampaignCode campaignCode, final Game game) {
					
					if (status == SimpleAPIStatus.success) {
						isSessionValid(new IIsSessionValidCallback() {
							
							@Override
							public void onComplete(SimpleAPIStatus status, boolean verdict) {
								if (!verdict) {
									// Set up listener
									addPendingAction(new PendingAction() {					
										@Override
										public void onSuccess() {
											saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
													Session.getActiveSession().getExpirationDate().getTime());
											
											_showShareDialog(activity, 
															 intermediaryCallback,
															 game,
															 campaignCode,
															 campaignId);
										}
										
										@Override
										public void onError(Error error) {
											intermediaryCallback.onComplete(CancelableAPIStatus.error,
									                                        error);
										}
										
										@Override
										public void onCancel(Error error) {
											intermediaryCallback.onComplete(CancelableAPIStatus.cancel,
									                                        new Error(ErrorMap.FACEBOOK_CANCEL));
										}
									});
									
									// No valid Facebook session. Have the user log in to Facebook.
									mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								} else {
									// Already logged in
									_showShareDialog(activity, 
											 		 intermediaryCallback,
											 		 game,
											 		 campaignCode,
											 		 campaignId);					
								}
							}
						});
					} else {
						intermediaryCallback.onComplete(CancelableAPIStatus.error, error);
					}
				}
			});
		}
	}
	
	/**
	 * Actually allow the share dialog to be shown. We should be well-initialized
	 * and ready for this call to be successful.
	 * 
	 * @param activity The activity to control the dialog.
	 * @param callback The callback method to notify the user how the action
	 * progressed.
	 * @param game The game metadata for the current and calling game.
	 * @param campaignCode The code provided by Ralnevan.
	 * @param campaignId The ID of the campaign.
	 */
	private void _showShareDialog(final Activity activity, final IShowShareDialogCallback callback, final Game game, final RewardCampaignCode campaignCode, final String campaignId) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Make sure this is a valid window
				if (!activity.isFinishing()) {
					Bundle parameters = getInviteParams(game, campaignCode);
					
					// before we initialize the dialog, report the event
                    try {
	                	// Reporting fails softly. The dialog is shown even when the event could
	                	// not be sent.
	                	RalnevanImpl.__private.getRalnevanEventReporter().report(new PlayInvInviteEvent("facebookself", campaignId, campaignCode.getCode()));
                    } catch (IEventReporter.EventReportException eventReportException) {
	                	MLog.e(TAG, "Error sending event", eventReportException);
	                }

					new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), parameters)
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								
								@Override
								public void onComplete(Bundle bundle, FacebookException exception) {
									if ((exception instanceof FacebookOperationCanceledException) ||
										((null == exception) && ((null == bundle) || (null == bundle.getString("post_id"))))) {
										callback.onComplete(CancelableAPIStatus.cancel,
												            new Error(ErrorMap.USER_CANCELLED));
									} else {
										if (exception instanceof FacebookServiceException) {
											callback.onComplete(CancelableAPIStatus.error,
															    new Error(ErrorMap.FACEBOOK_ERROR, exception));
										} else if (null != exception) {
											callback.onComplete(CancelableAPIStatus.error,
															    new Error(ErrorMap.FACEBOOK_ERROR, exception));
										} else {
											callback.onComplete(CancelableAPIStatus.success, null);
										}
									}
								}
							})
							.build().show();
				}
			}
		});
	}
	
	/**
	 * @return true if the current Facebook session has the "friends_photos"
	 * permission; false if it does not.
	 */
	private boolean hasFriendsPhotosPermission() {
		Session session = Session.getActiveSession();
		return  (null != session) && session.getPermissions().contains("friends_photos");
	}

	/**
	 * @return true if the current Facebook session has the "publish_actions"
	 * permission; false if it does not.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return  (null != session) && session.getPermissions().contains("publish_actions");
	}
		
	/**
	 * Shows a particular game's invite feed dialog addressed to a friend,
	 * logging in to Facebook first if there is no open session.
	 * 
	 * @param activity The source context for the operation.
	 * @param userId The recipient's Facebook user id.
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void showInviteDialog(final Activity activity, final String userId, final IShowInviteDialogCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("ShowInviteDialog")) {
			onComplete.onComplete(CancelableAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
		} else {
			final IShowInviteDialogCallback intermediaryCallback = new IShowInviteDialogCallback() {
				@Override
				public void onComplete(CancelableAPIStatus status, Error error) {
					setOperationFinished();
					onComplete.onComplete(status,
							              error);
				}
			};
			ServiceImpl.__private.getCampaignCodeAndGameForChannel("facebook", new ServiceImpl.__private.IGetCampaignCodeAndGameForChannelCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, final String campaignId, final RewardCampaignCode campaignCode, final Game game) {
					
					if (status == SimpleAPIStatus.success) {
						isSessionValid(new IIsSessionValidCallback() {
							
							@Override
							public void onComplete(SimpleAPIStatus status, boolean verdict) {
								// The action is queued whether or not the session is valid. A
								// valid session runs it at once through processPendingActions.
								// Otherwise it runs from the session callback once the login
								// activity opens the session.
								addPendingAction(new PendingAction() {					
									@Override
									public void onSuccess() {
										saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
												Session.getActiveSession().getExpirationDate().getTime());
										
										_showInviteDialog(activity, 
														  userId, 
														  intermediaryCallback, 
														  game, 
														  campaignCode,
														  campaignId);
									}
									
									@Override
									public void onCancel(Error error) {
										intermediaryCallback.onComplete(CancelableAPIStatus.cancel,
												                        new Error(ErrorMap.FACEBOOK_CANCEL));
									}
									
									@Override
									public void onError(Error error) {
										intermediaryCallback.onComplete(CancelableAPIStatus.error,
												                        error);
									}
								});
								
								if (!verdict) {
									// No valid Facebook session. Have the user log in to Facebook.
									mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								} else {
									// Already logged in
									processPendingActions();
								}
							}
						});
					} else {
						intermediaryCallback.onComplete(CancelableAPIStatus.error, error);
					}
				}
			});
		}			
	}
	
	/**
	 * Actually shows the "invitation" dialog to the user using the current
	 * Facebook session.
	 * 
	 * @param activity The source context for the operation.
	 * @param userId The recipient's facebook UID.
	 * @param callback The callback to invoke when the operation finishes.
	 * @param game The details for the current Ralnevan game.
	 * @param campaignCode the code details from Ralnevan.
	 * @param campaignId The ID of the campaign.
	 */
	private void _showInviteDialog(final Activity activity, final String userId, final IShowInviteDialogCallback callback, final Game game, final RewardCampaignCode campaignCode, final String campaignId) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Make sure this is a valid window
				if (!activity.isFinishing()) {
					final Bundle parameters = getInviteParams(game, campaignCode);
					parameters.putString("to", userId);

					try {
                        // before we initialize the dialog, report the event
                    	RalnevanImpl.__private.getRalnevanEventReporter().report(new PlayInvInviteEvent("facebookfriend", campaignId, campaignCode.getCode()));
					} catch (IEventReporter.EventReportException eventReportException) {
                    	MLog.e(TAG, "Error sending event", eventReportException);
                    }
					
					// This second action is queued while the first one's onSuccess is still
					// running. processPendingActions has already cleared the shared list, so it
					// waits for the publish-permission result or the processPendingActions call
					// below.
					addPendingAction(new PendingAction() {						
						@Override
						public void onSuccess() {
							new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), parameters)
									.setOnCompleteListener(new WebDialog.OnCompleteListener() {
										@Override
										public void onComplete(Bundle bundle, FacebookException exception) {
											if ((exception instanceof FacebookOperationCanceledException) ||
													((null == exception) && ((null == bundle) || (null == bundle.getString("post_id"))))) {
												callback.onComplete(CancelableAPIStatus.cancel,
														            new Error(ErrorMap.FACEBOOK_CANCEL));
											} else {
												if (exception instanceof FacebookServiceException) {
													callback.onComplete(CancelableAPIStatus.error,
																        new Error(ErrorMap.FACEBOOK_ERROR, exception));
												} else if (null != exception) {
													callback.onComplete(CancelableAPIStatus.error,
																        new Error(ErrorMap.FACEBOOK_ERROR, exception));
												} else {
													callback.onComplete(CancelableAPIStatus.success, null);
												}
											}
										}
									})
									.build().show();
						}
						
						@Override
						public void onCancel(Error error) {
							callback.onComplete(CancelableAPIStatus.cancel,
									            new Error(ErrorMap.FACEBOOK_CANCEL));
						}
						
						@Override
						public void onError(Error error) {
							callback.onComplete(CancelableAPIStatus.error,
												error);
						}
					});
					
					// Request the publish permission first if the session lacks it.
					if (!hasPublishPermission()) {
						incActivityResultCount(activity);
						Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList("publish_actions")));
					} else {
						processPendingActions();
					}
				}
			}
		});
	}

	/**
	 * Shows a Facebook requests dialog, logging in to Facebook first if there
	 * is no open session.
	 * 
	 * @param activity The source context for the operation.
	 * @param title Passed on to the dialog call but not used there.
	 * @param parameters A Bundle of parameters for the requests dialog.
	 * @param onComplete A callback that will receive the status of this operation.
	 */
	public void showRequestsDialog(final Activity activity, final String title, final Bundle parameters, final IShowRequestsDialogCallback onComplete) {
		// Make sure we're not currently running this operation.
		if (!setOperationInProgress("ShowRequestsDialog")) {
			onComplete.onComplete(CancelableAPIStatus.error,
		              			  new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
		} else {
			final IShowRequestsDialogCallback intermediaryCallback = new IShowRequestsDialogCallback() {
				@Override
				public void onComplete(CancelableAPIStatus status, Error error) {
					setOperationFinished();
					onComplete.onComplete(status,
							              error);
				}
			};
			
			isSessionValid(new IIsSessionValidCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, boolean verdict) {
					addPendingAction(new PendingAction() {					
						@Override
						public void onSuccess() {
							saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
									Session.getActiveSession().getExpirationDate().getTime());

							_showRequestsDialog(activity, title, parameters, intermediaryCallback);
						}
						
						@Override
						public void onCancel(Error error) {
							intermediaryCallback.onComplete(CancelableAPIStatus.cancel,
									                        new Error(ErrorMap.FACEBOOK_CANCEL));
						}
						
						@Override
						public void onError(Error error) {
							intermediaryCallback.onComplete(CancelableAPIStatus.error,
									                        error);
						}
					});

					// The action is queued before the branch, so either the login callback or
					// processPendingActions runs it.
					if (!verdict) {
						// No valid Facebook session. Have the user log in to Facebook.
						mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						// Already logged in
						processPendingActions();
					}
				}
			});
		}
	}

	/**
	 * This shows a requests dialog based on the Facebook information. It will
	 * perform the "publish permissions" request first if they're not granted.
	 * 
	 * @param activity A source activity.
	 * @param message Not used.
	 * @param parameters A Bundle of parameters for the requests dialog.
	 * @param callback A callback to the report the status to.
	 */
	private void _showRequestsDialog(final Activity activity, final String message, final Bundle parameters, final IShowRequestsDialogCallback callback) {
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Make sure this is a valid window
				if (!activity.isFinishing()) {

					// This is queued from inside a pending action's onSuccess and waits in the
					// cleared list. The permission request's session callback or the
					// processPendingActions call below releases it.
					addPendingAction(new PendingAction() {
						@Override
						public void onSuccess() {
							WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), parameters)
									.setOnCompleteListener(new WebDialog.OnCompleteListener() {
										@Override
										public void onComplete(Bundle values, FacebookException error) {
											if (error instanceof FacebookOperationCanceledException) {
												callback.onComplete(CancelableAPIStatus.cancel,
														            new Error(ErrorMap.FACEBOOK_CANCEL));
											} else if (error instanceof FacebookServiceException) {
												callback.onComplete(CancelableAPIStatus.error,
												  				    new Error(ErrorMap.FACEBOOK_ERROR, error));
											} else if (null != error) {
												callback.onComplete(CancelableAPIStatus.error,
												  				    new Error(ErrorMap.FACEBOOK_ERROR, error));
											} else {
												callback.onComplete(CancelableAPIStatus.success, null);
											}
										}
									})
									.build();
							requestsDialog.show();
						}
						
						@Override
						public void onCancel(Error error) {
							callback.onComplete(CancelableAPIStatus.cancel,
									            new Error(ErrorMap.FACEBOOK_CANCEL));
						}
						
						@Override
						public void onError(Error error) {
							callback.onComplete(CancelableAPIStatus.error,
									            error);
						}
					});
					
					// Request the publish permission first if the session lacks it.
					if (!hasPublishPermission()) {
						incActivityResultCount(activity);
						Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList("publish_actions")));
					} else {
						processPendingActions();
					}
				}
			}
		});
	}

	/**
	 * Forwards an activity result to the active Facebook session when the
	 * activity has a pending Facebook request, and decrements its pending count.
	 * 
	 * @param activity The activity
	 * @param requestCode The request code
	 * @param resultCode The result code
	 * @param data The passed data.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Counts are keyed by class name, so two instances of one activity class share a count.
		String activityName =  activity.getClass().getCanonicalName();
		int pendingResultCount = 0;
		if (mPendingActivityResultCounts.containsKey(activityName)) {
			pendingResultCount = mPendingActivityResultCounts.get(activityName);			
		}
		
		// Results are forwarded only for activities that requested a permission through
		// incActivityResultCount. Other results for this activity are ignored here.
		if (pendingResultCount > 0) {
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
			
			// One result consumes one count. The entry is removed at zero, so the map holds no
			// zero values.
			if (pendingResultCount > 1) {
				mPendingActivityResultCounts.put(activityName, pendingResultCount-1);
			} else {
				mPendingActivityResultCounts.remove(activityName);
			}
		}
	}
	
	/**
	 * Records that the given activity expects one more Facebook activity result.
	 * 
	 * @param activity Activity that is receiving the callback.
	 */
	public void incActivityResultCount(Activity activity) {
		String activityName =  activity.getClass().getCanonicalName();
		// The count starts at 1 and adds any existing count. Example: two outstanding requests
		// from the same activity class give 2.
		int pendingResultCount = 1;
		if (mPendingActivityResultCounts.containsKey(activityName)) {
			pendingResultCount += mPendingActivityResultCounts.get(activityName);
		}
		mPendingActivityResultCounts.put(activityName, pendingResultCount);
	}

	/**
	 * Logs in to Facebook, starting the Facebook login activity if there is no
	 * open session, and calls the specified "onComplete" method with the status
	 * after the login is complete.
	 * 
	 * @param activity Not used.
	 * @param onComplete Callback to notify when the login process is complete.
	 */	
	public void loginToFacebook(final Activity activity, final ILoginToFacebookCallback onComplete) {
		if (!setOperationInProgress("LoginToFacebook")) {
			onComplete.onComplete(CancelableAPIStatus.error,
					              new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
		} else {
			final ILoginToFacebookCallback intermediaryCallback = new ILoginToFacebookCallback() {
				@Override
				public void onComplete(CancelableAPIStatus status, Error error) {
					setOperationFinished();
					onComplete.onComplete(status, error);
				}
			};
			final FBRequestResult initialFbUserInfoRequestResult = new FBRequestResult() {
				@Override
				public void onSuccess(JSONObject response) {
					// Success means the "me" request also succeeded, so mUserJsonData is cached
					// for later calls.
					intermediaryCallback.onComplete(CancelableAPIStatus.success, null);
				}
				
				@Override
				public void onError(Error error) {
					intermediaryCallback.onComplete(CancelableAPIStatus.error, error);
				}
				
				@Override
				public void onCancel() {
					intermediaryCallback.onComplete(CancelableAPIStatus.cancel, null);
				}
			};
			
			// See if we have a session
			isSessionValid(new IIsSessionValidCallback() {
				
				@Override
				public void onComplete(SimpleAPIStatus status, boolean verdict) {
					if (!verdict) {
						// Set up listener
						addPendingAction(new PendingAction() {					
							@Override
							public void onSuccess() {
								saveFacebookDataToPrefs(Session.getActiveSession().getAccessToken(), 
										Session.getActiveSession().getExpirationDate().getTime());
								
								getInitialFBUserInfo(initialFbUserInfoRequestResult);
							}
							
							@Override
							public void onError(Error error) {
								intermediaryCallback.onComplete(CancelableAPIStatus.error, error);
							}
							
							@Override
							public void onCancel(Error error) {
								// In login, a cancelled Facebook login is reported as an error
								// with FACEBOOK_CANCEL. When already logged in, the Graph call's
								// cancel is reported as cancel.
								intermediaryCallback.onComplete(CancelableAPIStatus.error,
										                        new Error(ErrorMap.FACEBOOK_CANCEL));
							}
						});
						
						// No valid Facebook session. Have the user log in to Facebook.
						mContext.startActivity(new Intent(mContext, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						// Already logged in
						getInitialFBUserInfo(initialFbUserInfoRequestResult);					
					}
				}
			});
		}
	}

	/**
	 * Determines if there is currently a valid Facebook session.
	 * 
	 * @param onComplete Callback method to notify calling user with result.
	 */	
	public void isSessionValid(IIsSessionValidCallback onComplete) {
		// This is always a synchronous call reporting success. It expects an active session to
		// exist, which init guarantees by creating one.
		onComplete.onComplete(SimpleAPIStatus.success, Session.getActiveSession().isOpened());
	}
	
	/**
	 * Sets a certain Ralnevan API as currently running. The API identifier
	 * string is saved in a variable so the next friendly-name operation can
	 * fail with this name.
	 * 
	 * The app must call "setOperationFinished" to reset the operation when
	 * this method returns "true".
	 * 
	 * @param calledIdentifier The friendly-name identifier of this operation
	 * that called this method. This will be used to display error messages with
	 * friendly names. It will be saved if this operation can start, and used if
	 * the operation cannot start.
	 * @return true if the operation can be started (no other operations have
	 * already started), false otherwise.
	 * @see setOperationFinished()
	 */
	private boolean setOperationInProgress(String calledIdentifier) {
		boolean canBeginOperation = false;
		
		// Ensure we're not running this bit of code.
		if (!mOperationIsInProgress.compareAndSet(false, true)) {
			// The name read here may be a moment out of date, since it is not updated together
			// with the flag. It only affects the log text.
			MLog.e(TAG, mNameOfOperationInProgress + " operation is already in progress, unable to start " + calledIdentifier + ".");
		} else {
			MLog.i(TAG, calledIdentifier + " operation started");
			mNameOfOperationInProgress = calledIdentifier;
			canBeginOperation = true;
		}
		
		return canBeginOperation;
	}
	
	/**
	 * Resets the current state of mOperationIsInProgress back to "no operation
	 * in progress". This AtomicBoolean is shared between all Ralnevan API methods
	 * to prevent a RalnevanAPI-method from running while another method is
	 * attempting to run. This operation is generally called at the end of the
	 * "onComplete" callback given by the caller to the Ralnevan API method.
	 * 
	 * @see setOperationInProgress(String calledIdentifier)
	 */
	private void setOperationFinished() {
		// The name is cleared before the flag is released. Done the other way round, a new
		// operation could store its name and then have it wiped here.
		mNameOfOperationInProgress = "";
		mOperationIsInProgress.set(false);
	}
	
	/**
	 * Loops through all of the pending actions and calls the "onSuccess"
	 * method for each action.
	 */
	private void processPendingActions() {
		processPendingActions(CancelableAPIStatus.success, null);
	}
	
	/**
	 * Loops through all of the pending actions and calls one of the callbacks
	 * for each action.
	 * 
	 * @param status A CancelableAPIStatus enumeration representing the status of
	 * the operation.
	 * @param error A Facebook exception, if any, that caused the operation
	 * to not complete successfully.
	 */ 
	private void processPendingActions(CancelableAPIStatus status, Exception error) {
		// Copy the pending actions out and clear the shared list while holding its lock.
		ArrayList<?> pendingActionsCopy;
		// Both this method and addPendingAction lock the same list, so a callback thread and the
		// UI thread never change it at the same time.
		synchronized (mPendingActions) {
			// Copy and clear before running anything. An action's onSuccess may queue a new
			// action, as _showInviteDialog and _showRequestsDialog do. That new action then lands
			// in the emptied list and waits for the next round instead of running in this loop.
			pendingActionsCopy = (ArrayList<?>) mPendingActions.clone();
			mPendingActions.clear();
		}
		
		// Actions are added at the front, so walk backwards to run them in the
		// order they were added.
		for (int i = pendingActionsCopy.size()-1;i>=0;--i) {
			PendingAction pendingAction = (PendingAction) pendingActionsCopy.get(i);

			switch (status) {
			case success:
				pendingAction.onSuccess();
				break;
				
			case cancel:
				// Cancel and error both carry FACEBOOK_ERROR wrapping the exception. Success
				// passes nothing.
				pendingAction.onCancel(new Error(ErrorMap.FACEBOOK_ERROR, error));
				break;

			case error:
				pendingAction.onError(new Error(ErrorMap.FACEBOOK_ERROR, error));
				break;

			}
		}
	}

	/**
	 * Adds an action to the front of the pending actions. As the actions are
	 * executed, these pending actions will be removed from the collection
	 * until the collection is empty.
	 * 
	 * @param pendingAction The action/command/callback to perform when the
	 * prior action succeeds.
	 * @see processPendingActions()
	 */
	private void addPendingAction(PendingAction pendingAction) {
		synchronized (mPendingActions) {
			// Inserting at index 0 puts the newest action first. processPendingActions walks the
			// list backwards, so actions still run in the order they were added.
			mPendingActions.add(0, pendingAction);			
		}
	}	
 
	/**
	 * Contains the "onSuccess" callback operation through the specified
	 * callback or another has occurred. These pending actions are stored in a
	 * queue and processed when the prior Facebook successful action happens.
	 */
	private interface PendingAction {
		/**
		 * Called if the prior method succeeded.
		 */
		void onSuccess();
		
		/**
		 * Called if the prior method ended in an error.
		 */
		void onError(Error error);
		
		/**
		 * Called if the user cancelled the prior method.
		 * @param error The error object containing the specific error
		 */
		void onCancel(Error error);
	};


	/**
	 * The token caching strategy for Facebook's token.
	 */
	private static SetterTokenCachingStrategy getTokenCachingStrategy(){
		// The strategy is created lazily and shared by every instance of this class, because the
		// token fields it reads are static.
		if(null == mTokenCachingStrategy){
			mTokenCachingStrategy = new SetterTokenCachingStrategy();
		}
		
		return mTokenCachingStrategy;
	}
	
	/**
	 * This class really just "remembers" what the access token and access
	 * token expiration is supposed to be. It doesn't do any storage. This
	 * allows the app to pull the credentials from another location.
	 */
	private static class SetterTokenCachingStrategy extends TokenCachingStrategy {
		/**
		 * Basically, the only places we use the permissions are in initialization,
		 * and when the access token is updated. This means we need to simply
		 * keep these internal to this class.
		 */
		private static List<String> mPendingAuthorizationPermissions = new ArrayList<String>();
		private static AccessTokenSource mAccessTokenSource = null;
	
		/**
		 * Gets the "current" access token and expiration.
		 */
		@Override
		public Bundle load() {
			Bundle bundle = new Bundle();
			// With no remembered token, an empty bundle is returned, and the SDK treats that as no
			// cached session. The other fields are written only together with a token.
			if (null != mAccessToken) {
				TokenCachingStrategy.putToken(bundle, mAccessToken);
				TokenCachingStrategy.putExpirationMilliseconds(bundle, mAccessExpiresMillisecondsAfterEpoch);
				// These permissions come from the last save(), not from mPermissions. Before any
				// save the list is empty.
				TokenCachingStrategy.putPermissions(bundle, mPendingAuthorizationPermissions);
				TokenCachingStrategy.putLastRefreshMilliseconds(bundle, mLastAccessUpdateMillisecondsAfterEpoch);
				TokenCachingStrategy.putSource(bundle, mAccessTokenSource);
			}
			return bundle;
		}
	
		/**
		 * Remembers the token, expiration, permissions, refresh time and source
		 * from the bundle in memory.
		 */
		@Override
		public void save(Bundle bundle) {
			// Everything the SDK saves is kept in the static fields only. Writing it to
			// preferences is left to saveFacebookDataToPrefs.
			mAccessToken = TokenCachingStrategy.getToken(bundle);
			mAccessExpiresMillisecondsAfterEpoch = TokenCachingStrategy.getExpirationMilliseconds(bundle);
			mPendingAuthorizationPermissions = TokenCachingStrategy.getPermissions(bundle);
			mLastAccessUpdateMillisecondsAfterEpoch = TokenCachingStrategy.getLastRefreshMilliseconds(bundle);
			mAccessTokenSource = TokenCachingStrategy.getSource(bundle);
		}
	
		/**
		 * Forgets the remembered access token.
		 */
		@Override
		public void clear() {
			// Only the token is cleared. load() checks the token alone, so the stale expiry,
			// permissions and source are never handed out on their own.
			mAccessToken = null;
		}
	
	}

}
