/*
 * Contract for user lookups: the current user, one or several users by id, a range of a user's
 * friends set by count and startIndex, and a friend invite reported through a People.__private
 * callback.
 */
package com.ralnevan.global.android.social.common;

import java.util.List;

public interface IPeopleImpl {

	void getCurrentUser(People.IGetCurrentUserCallback onComplete);
    void getUser(String userId, People.IGetUserCallback onComplete);
    void getUsers(List<String> userIds, People.IGetUsersCallback onComplete);
    void getFriends(String userId, int count, int startIndex, People.IGetFriendsCallback onComplete);
    void sendFriendInviteToUserIfPossible(String userId, People.__private.ISendFriendInviteToUserIfPossibleCallback onComplete);

}
