/*
 * Carries out the blacklist calls that Blacklist forwards. Each call first checks the Ralnevan
 * session, then calls CommonBlacklist with a fresh client factory, the app config's boot server
 * and the app key. The static block registers one instance of this class and one of __private with
 * Blacklist, so loading this class is what makes Blacklist usable. Results from CommonBlacklist
 * reach the caller's delegate unchanged.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonBlacklist;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

public final class BlacklistImpl extends CommonAPIBase implements IBlacklistImpl {

    static {
        Blacklist.setBlacklistImpl(new BlacklistImpl());
        Blacklist.__private.setBlacklistPrivateImpl(new BlacklistImpl.__private());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkBlacklist(String userId, String targetUserId, int howMany, int offset, final Blacklist.ICheckBlacklistCallback delegate) {
        // Session check runs before argument check, so with no valid Ralnevan an invalid userId
        // still reports a session error.
        if (!__private.hasValidRalnevan()) {
            // Reached when hasValidRalnevan, which the nested __private inherits from
            // CommonAPIBase.__private, reports no valid session; start and total are 0 on this
            // path.
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
            delegate.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            return;
        }
        // Only userId is rejected when null; a null targetUserId is passed on as is.
        if (userId == null) {
            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
            delegate.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            return;
        }
        // The wrapper callback only adapts CommonBlacklist's callback type to Blacklist's; status,
        // error, ids, start and total pass through untouched.
        CommonBlacklist.checkBlacklist(userId, targetUserId, howMany, offset, RalnevanImpl.__private.newClientFactory(), RalnevanImpl.__private.getAppConfig()
                .getBootServer(), Ralnevan.getInstance().getAppKey(), new CommonBlacklist.ICheckBlacklistCallback() {
        @Override
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> blockedUserIds, int start, int total) {
                delegate.onComplete(status, error, blockedUserIds, start, total);
            }
        });
    }

    /**
     * Registered as Blacklist.__private._impl; extending CommonAPIBase.__private gives it the
     * static hasValidRalnevan used below.
     */
    public static class __private extends CommonAPIBase.__private implements IBlacklistImpl.__private {
        @Override
        public void isBlockedUser(final String userId, final String blockedUserId, final Blacklist.__private.IIsBlockedUserCallback delegate) {
            __isBlockedUser(userId, blockedUserId, delegate);
        }

        /**
         * Only the session is checked here, and both ids go to CommonBlacklist as given; isBlocked
         * is false on the session error path.
         */
        private static void __isBlockedUser(final String userId, final String blockedUserId, final Blacklist.__private.IIsBlockedUserCallback delegate) {
            if (!hasValidRalnevan()) {
                com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
                delegate.onComplete(SimpleAPIStatus.error, error, false);
                return;
            }
            CommonBlacklist.isBlockedUser(userId, blockedUserId, RalnevanImpl.__private.newClientFactory(), RalnevanImpl.__private.getAppConfig().getBootServer(),
                    Ralnevan.getInstance().getAppKey(), new CommonBlacklist.IIsBlockedUserCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean isBlocked) {
                    delegate.onComplete(status, error, isBlocked);
                }
            });
        }
    }
}
