/*
 * Looks up users and friends and sends friend invites, forwarding each call and the caller's
 * callback unchanged to the matching WWPeople method. Every callback interface extends a People
 * callback type. IGetFriendsCallback and IGetFriendsWithGameCallback add nothing to
 * IInternalGetFriendsCallback, so both friends queries deliver the same paged signature. Both
 * invite callbacks report only a status and an error. Methods declare the WWPeople exceptions and
 * catch none, so a parameter or credentials problem reaches the caller as a thrown exception
 * rather than through the callback.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.WWPeople;

import java.util.List;

/**
 * <p>This class resides in the Common Layer and forwards user and friend requests to WWPeople.</p>
 */

@PrivateAPI
public class CommonPeople {
	
	/**
	 * Receives the full list of users for the requested ids in one call, with no paging values.
	 */
	@PrivateAPI
	public interface IGetUsersCallback extends People.IGetUsersCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, List<User> users);
	}
	
	@PrivateAPI
	public interface IGetCurrentUserCallback extends People.IGetCurrentUserCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final User user);
	}
	
	/**
	 * Serves as the shared base of both friends callbacks below and extends
	 * People.IGetFriendsCallback.
	 */
	@PrivateAPI
    public interface IInternalGetFriendsCallback extends People.IGetFriendsCallback {
        /**
         * The paged friends result carries the offset of this page and the total count, so the
         * caller can continue from offset plus the number of users returned.
         */
        public void onComplete(final SimpleAPIStatus status, final Error error, final List<User> users, final int offset, final int totalNumElements);
    }

	@PrivateAPI
    public interface IGetFriendsCallback extends IInternalGetFriendsCallback {
        
    }

	@PrivateAPI
    public interface IGetFriendsWithGameCallback extends IInternalGetFriendsCallback {
        
    }

	/**
	 * Inherits from the user-invite callback, so an invite sent by email reports the same status
	 * and error as one sent by user id.
	 */
	@PrivateAPI
    public interface ISendFriendInviteToEmailIfPossibleCallback extends ISendFriendInviteToUserIfPossibleCallback  {
        
    }

	/**
	 * Extends People.__private.ISendFriendInviteToUserIfPossibleCallback and carries no result
	 * beyond the status and the error.
	 */
	@PrivateAPI
    public interface ISendFriendInviteToUserIfPossibleCallback extends People.__private.ISendFriendInviteToUserIfPossibleCallback {
        public void onComplete(final SimpleAPIStatus status, final Error error);
    }

	/**
	 * The userIds are forwarded as given, so rejecting unusable ids is left to WWPeople through
	 * the declared InvalidParameterException.
	 */
	public static void getUsers(final List<String> userIds, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IGetUsersCallback callback) throws InvalidParameterException {
		WWPeople.getUsers(userIds, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

	/**
	 * Takes no user id, so the user is whoever the request's credentials identify, and a
	 * credentials problem surfaces as InvalidCredentialsConfigurationException.
	 */
	public static void getCurrentUser(final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IGetCurrentUserCallback callback) throws InvalidCredentialsConfigurationException {
		WWPeople.getCurrentUser(moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

	/**
	 * Takes no paging values, so the page size and start are left to WWPeople.
	 */
	public static void getFriends(final String userId, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IGetFriendsCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWPeople.getFriends(userId, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

	/**
	 * The paged overload forwards numPeople and index unchecked. Its factory parameter is named
	 * clientFactory, but it is used exactly like the others.
	 */
	public static void getFriends(final String userId, int numPeople, int index, final IRalnevanHttpClientFactory clientFactory, final String appServerURL, final String baseWebViewURL, final IGetFriendsCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWPeople.getFriends(userId, numPeople, index, clientFactory, appServerURL, baseWebViewURL, callback);
	}

	/**
	 * Uses the same paging values and paged callback as getFriends, with its own callback type.
	 */
	public static void getFriendsWithGame(final String userId, int numPeople, int index, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IGetFriendsWithGameCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWPeople.getFriendsWithGame(userId, numPeople, index, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

	/**
	 * The email is forwarded untouched, and format checks, if any, happen in WWPeople.
	 */
	public static void sendFriendInviteToEmailIfPossible(final String email, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final ISendFriendInviteToEmailIfPossibleCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWPeople.sendFriendInviteToEmailIfPossible(email, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

	/**
	 * Invites by user id instead of by email, with the same exceptions and callback shape.
	 */
	public static void sendFriendInviteToUserIfPossible(final String userId, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWPeople.sendFriendInviteToUserIfPossible(userId, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}
}
