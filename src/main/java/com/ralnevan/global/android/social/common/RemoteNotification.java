/*
 * Exposes remote notification sending and the enabled setting as static methods. Most of them
 * forward to one IRemoteNotificationImpl, which RemoteNotificationImpl installs when loadImpl
 * loads it by name. Two convenience paths build on the basic send: the id overload first resolves
 * the recipient through People.getUser, and sendToUser assembles a payload from separate
 * arguments. Every outcome reaches the caller through a callback.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

@PublicAPI
public class RemoteNotification extends CommonAPIBase
{
  private static final String TAG = RemoteNotification.class.getSimpleName();
  /**
   * Set when RemoteNotificationImpl loads; the forwarding methods read it without a check.
   */
  private static IRemoteNotificationImpl impl;

  static
  {
    loadImpl();
  }

  // Loading the implementation class makes it register itself through its static initializer
  static void loadImpl()
  {
    try
    {
      Class.forName("com.ralnevan.global.android.social.common.RemoteNotificationImpl");
    }
    catch (ClassNotFoundException e)
    {
      MLog.e(TAG, "Not implemented", e);
    }
  }

  static void setRemoteNotificationImpl(IRemoteNotificationImpl remoteNoficiationImpl)
  {
    impl = remoteNoficiationImpl;
  }

  public static void send(User recipient, RemoteNotificationPayload data, ISendCallback callback)
  {
    impl.send(recipient, data, callback);
  }

  /**
   * Sending by id needs a user lookup first; the notification goes out only after that lookup
   * succeeds and returns a user.
   */
  public static void send(String recipientId, final RemoteNotificationPayload data, final ISendCallback callback)
  {
    People.getUser(recipientId, new People.IGetUserCallback()
    {
      public void onComplete(SimpleAPIStatus status, Error error, User user)
      {
        // A success that found no user is reported as an error, as nothing can be sent.
        if (status == SimpleAPIStatus.success && user != null)
          RemoteNotification.send(user, data, callback);
        else if (status == SimpleAPIStatus.success)
          callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RECORD_NOT_FOUND), null);
        else
          callback.onComplete(status, error, null);
      }
    });
  }

  public static void setRemoteNotificationsEnabled(boolean enabled, ISetRemoteNotificationsEnabledCallback callback)
  {
    impl.setRemoteNotificationsEnabled(enabled, callback);
  }

  public static void getRemoteNotificationsEnabled(IGetRemoteNotificationsEnabledCallback callback)
  {
    impl.getRemoteNotificationsEnabled(callback);
  }

  /**
   * Fills a new payload from the arguments and sends it through the User overload of send.
   */
  public static void sendToUser(User user, String message, int badge, String sound, String collapseKey, String style, String iconUrl, List<String> extraKeys, List<String> extraValues, final ISendToUserCallback callback)
  {
    RemoteNotificationPayload payload = new RemoteNotificationPayload();
    payload.setMessage(message);
    payload.setBadge(badge);
    payload.setSound(sound);
    payload.setCollapseKey(collapseKey);
    payload.setStyle(style);
    payload.setIconUrl(iconUrl);
    // extraKeys and extraValues pair up by index, so keys [a, b] with values [1, 2] give the
    // extras a=1 and b=2. extraKeys may not be null, and extraValues must have at least as many
    // entries as extraKeys.
    for (int i = 0; i < extraKeys.size(); i++)
      payload.putExtra(extraKeys.get(i), extraValues.get(i));
    // ISendToUserCallback is a distinct type from ISendCallback, so a small adapter relays the
    // result to it.
    send(user, payload, new ISendCallback()
    {
      public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response)
      {
        callback.onComplete(status, error, response);
      }
    });
  }

  @PublicAPI
  public static abstract interface ISendCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
  }

  @PublicAPI
  public static abstract interface ISetRemoteNotificationsEnabledCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IGetRemoteNotificationsEnabledCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, boolean enabled);
  }

  /**
   * Has the same parameters as ISendCallback, but is marked PrivateAPI.
   */
  @PrivateAPI
  public static abstract interface ISendToUserCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
  }
}
