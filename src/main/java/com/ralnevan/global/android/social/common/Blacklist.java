/*
 * Exposes blacklist lookups as static methods that forward to implementation objects registered
 * during class loading. Loading this class, or its __private nested class, reflectively loads
 * BlacklistImpl, whose static block registers instances through setBlacklistImpl and
 * setBlacklistPrivateImpl. __private adds two things: checkBlacklist2, which turns the blocked ids
 * into User objects through People.getUsers, and a yes/no isBlockedUser check.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

/**
 * Blacklist
 *  
 * Help developer know if a user has blocked some other users.
 */
@PublicAPI
public final class Blacklist {
    private static final String TAG = "Blacklist";
	
	// Implementation of all of the exposed static methods.
	private static IBlacklistImpl impl;
    static {
        loadImpl();
    }

    /**
     * Class.forName initializes BlacklistImpl, and that class's static block is what sets both
     * impl fields; once it has loaded, further calls change nothing. A missing class is only
     * logged, which leaves both fields unset.
     */
    static void loadImpl() {
        try {
            Class.forName("com.ralnevan.global.android.social.common.BlacklistImpl");
        } catch (ClassNotFoundException e) {
            MLog.e(TAG, "Not implemented", e);
        }
    }

    static void setBlacklistImpl(IBlacklistImpl aBlacklistImpl) {
        impl = aBlacklistImpl;
    }

	@PublicAPI
	public static interface ICheckBlacklistCallback {
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> blockedUserIds, int start, int total);
	}
	public static void checkBlacklist(String userId, String targetUserId, int howMany, int offset, ICheckBlacklistCallback delegate) {
		impl.checkBlacklist(userId, targetUserId, howMany, offset, delegate);
	}
	
	@PrivateAPI
	public static class __private {
		// Implementation of all of the exposed static methods.
		private static IBlacklistImpl.__private _impl;
		static {
		    // Ensures _impl is set even when __private is used before Blacklist itself.
		    Blacklist.loadImpl();
		}

        static void setBlacklistPrivateImpl(IBlacklistImpl.__private aBlacklistPrivateImpl) {
            _impl = aBlacklistPrivateImpl;
        }
		
		@PrivateAPI
		public static interface ICheckBlacklist2Callback {
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<User> blockedUserList, int start, int total);
		}

		/**
		 * Chains checkBlacklist and People.getUsers; start and total from the first step are kept
		 * for the final callback.
		 */
		public static void checkBlacklist2(String userId, String targetUserId, int howMany, int offset, final ICheckBlacklist2Callback delegate) {
			checkBlacklist(userId, targetUserId, howMany, offset, new ICheckBlacklistCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> blockedUserIds, final int start, final  int total) {
					// A failure in either step gives the delegate a null list with start and total
					// of -1; any other status goes on to the user lookup.
					if (status == SimpleAPIStatus.error) {
						delegate.onComplete(status, error, null, -1, -1);
						return;
					}
					People.getUsers(blockedUserIds, new People.IGetUsersCallback() {
						@Override
						public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<User> blockedUserList) {
							if (status == SimpleAPIStatus.error) {
								delegate.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
								return;
							}
							delegate.onComplete(SimpleAPIStatus.success, null, blockedUserList, start, total);
						}						
					});
				}
			});
		}

		public static void checkBlacklist2(User user, User targetUser, int howMany, int offset, ICheckBlacklist2Callback delegate) {
			checkBlacklist2(user.getId(), targetUser.getId(), howMany, offset, delegate);
		}

		public static void checkBlacklist2(User user, int howMany, int offset, ICheckBlacklist2Callback delegate) {
			// Passes null as the target id, so only the user's own id is sent.
			checkBlacklist2(user.getId(), null, howMany, offset, delegate);
		}

		@PrivateAPI
		public static interface IIsBlockedUserCallback {
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean isBlocked);
		}

		public static void isBlockedUser(String userId, String targetUserId, IIsBlockedUserCallback delegate) {
			_impl.isBlockedUser(userId, targetUserId, delegate);
		}

		public static void isBlockedUser(User user, User targetUser, IIsBlockedUserCallback delegate) {
			isBlockedUser(user.getId(), targetUser.getId(), delegate);
		}
	
	}

}
