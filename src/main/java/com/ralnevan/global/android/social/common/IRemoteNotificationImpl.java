/*
 * Declares the operations a remote notification backend must provide: sending a payload to one
 * user, and setting or reading whether remote notifications are enabled. Each operation answers
 * through a callback.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.User;

public abstract interface IRemoteNotificationImpl
{
  public abstract void send(User recipient, RemoteNotificationPayload data, RemoteNotification.ISendCallback callback);

  public abstract void setRemoteNotificationsEnabled(boolean enabled, RemoteNotification.ISetRemoteNotificationsEnabledCallback callback);

  public abstract void getRemoteNotificationsEnabled(RemoteNotification.IGetRemoteNotificationsEnabledCallback callback);
}
