/*
 * Implements the people backend by calling WWPeople with a new client factory, the boot server and
 * the app key. Exceptions that WWPeople throws for bad input or missing credentials are caught and
 * logged, then turned into an error-status callback with no data. getUser is built on getUsers: it
 * wraps one id in a list and unwraps the first result.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.WWPeople;

import java.util.ArrayList;
import java.util.List;

public class PeopleImpl extends CommonAPIBase
  implements IPeopleImpl
{
  private static final String TAG = PeopleImpl.class.getSimpleName();

  static
  {
    // Runs when People loads this class by name, and installs one shared instance as its backend.
    People.setPeopleImpl(new PeopleImpl());
  }

  public void getCurrentUser(final People.IGetCurrentUserCallback onComplete)
  {
    try
    {
      // This path reads the app key from the app config, while the other methods use
      // Ralnevan.getInstance().
      WWPeople.getCurrentUser(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), RalnevanImpl.getInstance().getAppConfig().getAppKey(), new People.IGetCurrentUserCallback()
      {
        // Forwards the result unchanged to the caller's callback.
        public void onComplete(SimpleAPIStatus status, Error error, User user)
        {
          onComplete.onComplete(status, error, user);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e)
    {
      // Missing credentials map to an invalid-session Error that wraps the exception.
      Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION, e);
      MLog.e(TAG, "Ralnevan not initialize", error);
      onComplete.onComplete(SimpleAPIStatus.error, error, null);
    }
  }

  public void getUser(String userId, final People.IGetUserCallback onComplete)
  {
    ArrayList<String> userIds = new ArrayList<String>();
    // The id is added even if it is null; getUsers and WWPeople decide how to treat it.
    userIds.add(userId);
    getUsers(userIds, new People.IGetUsersCallback()
    {
      public void onComplete(SimpleAPIStatus status, Error error, List<User> users)
      {
        // Only the first user is passed on. An empty or null list yields a null user, while status
        // and error pass through unchanged, so a success may arrive with no user.
        if ((users != null) && (users.size() > 0))
          onComplete.onComplete(status, error, users.get(0));
        else
          onComplete.onComplete(status, error, null);
      }
    });
  }

  public void getUsers(List<String> userIds, final People.IGetUsersCallback onComplete)
  {
    try
    {
      // WWPeople may throw InvalidParameterException before any request is made, and the catch
      // below turns it into a callback.
      WWPeople.getUsers(userIds, RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), new People.IGetUsersCallback()
      {
        public void onComplete(SimpleAPIStatus status, Error error, List<User> users)
        {
          onComplete.onComplete(status, error, users);
        }
      });
    }
    catch (InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
      MLog.e(TAG, "Invalid parameters. Missing user id's", error);
      // The caller is answered through the same callback, with an invalid-argument Error and no
      // users.
      onComplete.onComplete(SimpleAPIStatus.error, error, null);
    }
  }

  public void getFriends(String userId, int count, int startIndex, final People.IGetFriendsCallback onComplete)
  {
    try
    {
      // Here the caller's callback goes to WWPeople directly rather than through a wrapper.
      WWPeople.getFriends(userId, count, startIndex, RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), onComplete);
    }
    catch (InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
      MLog.e(TAG, "Invalid parameters. Missing user id", error);
      // Since no page is returned, both the start offset and the total count are reported as 0.
      onComplete.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
    }
  }

  public void sendFriendInviteToUserIfPossible(String userId, final People.__private.ISendFriendInviteToUserIfPossibleCallback onComplete)
  {
    try
    {
      WWPeople.sendFriendInviteToUserIfPossible(userId, RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), onComplete);
    }
    catch (InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
      MLog.e(TAG, "Invalid parameters. Missing user id", error);
      onComplete.onComplete(SimpleAPIStatus.error, error);
    }
  }
}
