/*
 * Contract that BlacklistImpl fulfils; Blacklist forwards its public and __private static calls to
 * instances of it.
 */
package com.ralnevan.global.android.social.common;

public interface IBlacklistImpl {
	public void checkBlacklist(String userId, String targetUserId, int howMany, int offset, Blacklist.ICheckBlacklistCallback delegate);

	public interface __private {
		public void isBlockedUser(String userId, String blockedUserId, Blacklist.__private.IIsBlockedUserCallback delegate);

	}
}
