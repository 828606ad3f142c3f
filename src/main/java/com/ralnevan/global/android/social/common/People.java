/*
 * Exposes user lookups, friend lists and a private friend-invite call as static methods that
 * forward each call to one IPeopleImpl. The static initializer loads PeopleImpl by name, and that
 * class registers itself through setPeopleImpl; if it cannot be found, only an error is logged.
 * Every result arrives through a callback with a status, an Error and the data.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

@PublicAPI
public class People
{
  private static final String TAG = People.class.getSimpleName();
  /**
   * Set once when PeopleImpl loads; every forwarding method reads it without a check, including
   * the one in __private.
   */
  private static IPeopleImpl impl;

  static
  {
    loadImpl();
  }

  // Loading the implementation class makes it register itself through its static initializer
  static void loadImpl()
  {
    try
    {
      Class.forName("com.ralnevan.global.android.social.common.PeopleImpl");
    }
    catch (ClassNotFoundException e)
    {
      MLog.e(TAG, "Not implemented", e);
    }
  }

  static void setPeopleImpl(IPeopleImpl peopleImpl)
  {
    impl = peopleImpl;
  }

  public static void getCurrentUser(IGetCurrentUserCallback onComplete)
  {
    impl.getCurrentUser(onComplete);
  }

  public static void getUser(String userId, IGetUserCallback onComplete)
  {
    impl.getUser(userId, onComplete);
  }

  public static void getUsers(List<String> userIds, IGetUsersCallback onComplete)
  {
    impl.getUsers(userIds, onComplete);
  }

  /**
   * count and startIndex page through the user's friends; they are passed on unchecked.
   */
  public static void getFriends(String userId, int count, int startIndex, IGetFriendsCallback onComplete)
  {
    impl.getFriends(userId, count, startIndex, onComplete);
  }

  /**
   * Groups the friend-invite call under a separate nested class marked PrivateAPI, apart from the
   * public methods.
   */
  @PrivateAPI
  public static class __private
  {
    public static void sendFriendInviteToUserIfPossible(String userId, ISendFriendInviteToUserIfPossibleCallback onComplete)
    {
      impl.sendFriendInviteToUserIfPossible(userId, onComplete);
    }

    @PrivateAPI
    public static abstract interface ISendFriendInviteToUserIfPossibleCallback
    {
      public abstract void onComplete(SimpleAPIStatus status, Error error);
    }
  }

  @PublicAPI
  public static abstract interface IGetFriendsCallback
  {
    /**
     * Along with the page of users, the callback receives the offset the page starts at and the
     * total count available. PeopleImpl reports 0 for both when it rejects the parameters.
     */
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startOffset, int totalPossibleResultCount);
  }

  @PublicAPI
  public static abstract interface IGetUsersCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<User> users);
  }

  @PublicAPI
  public static abstract interface IGetUserCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, User user);
  }

  @PublicAPI
  public static abstract interface IGetCurrentUserCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, User user);
  }
}
