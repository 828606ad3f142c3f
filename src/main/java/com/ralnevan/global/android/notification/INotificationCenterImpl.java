/*
 * Contract that NotificationCenter delegates every call to: name-keyed observers and posting for
 * outside code, and, in __private, guid-keyed observers registered by library entities.
 */
package com.ralnevan.global.android.notification;

import java.util.Observer;

public interface INotificationCenterImpl {
	public interface __private {
		public void addRalnevanNotificationObserver(long guid, String name,
				NotificationCenter.__private.IRalnevanNotificationObserverCallback callback);

		public void removeRalnevanNotificationObserver(long guid);

	}

	public Observer addObserver(String name, NotificationCenter.INotificationCenterCallback cb);

	public void removeObserver(Observer observer);

	public void postNotification(Notification notification);

}
