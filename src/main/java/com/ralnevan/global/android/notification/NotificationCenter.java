package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.MLog;

import java.util.Observer;

/**
 * The NotificationCenter is used in order to allow the exchange of messages between observers within the
 * library and external objects. Notifications are used once an "event" occurs within the library or runtime.
 */
@PublicAPI
public class NotificationCenter {
	/**
	 * Only forces the implementation class to load; a missing class is logged and not rethrown.
	 */
	static void loadImpl() {
		try {
			Class.forName("com.ralnevan.global.android.notification.NotificationCenterImpl");
		} catch (ClassNotFoundException ex) {
			MLog.e(TAG, "Not implemented", ex);
		}
	}

	/**
	 * The interface for detecting notifications.
	 */
	@PublicAPI
	public interface INotificationCenterCallback {
		public void onNotificationReceived(Notification n);

	}

	static {
		loadImpl();
	}

	private static INotificationCenterImpl impl;

	/**
	 * Allows for Ralnevan entities to register with the notification center
	 * as available to receive notifications
	 */
	@PrivateAPI
	public static class __private {
		@PrivateAPI
		public interface IRalnevanNotificationObserverCallback {
			public void onPost(long guid, Object userValue);

		}

		private static NotificationCenter _instance;
		private static INotificationCenterImpl.__private _impl;
		static {
			// A nested class is initialized independently of its outer class, so this block makes
			// sure the implementation is loaded even if __private is used first.
			NotificationCenter.loadImpl();
		}

		static void setNotificationCenterPrivateImpl(INotificationCenterImpl.__private impl) {
			_impl = impl;
		}

		/**
		 * Every instance delegates to the same static impl, so the instances behave alike.
		 */
		public static NotificationCenter getInstance() {
			if (_instance == null) {
				_instance = new NotificationCenter();
			}
			return _instance;
		}

		public static void addRalnevanNotificationObserver(long guid, String name,
				IRalnevanNotificationObserverCallback callback) {
			_impl.addRalnevanNotificationObserver(guid, name, callback);
		}

		public static void removeRalnevanNotificationObserver(long guid) {
			_impl.removeRalnevanNotificationObserver(guid);
		}

	}

	/**
	 * A compile-time constant, so loadImpl can use it even though the static block runs before
	 * this declaration.
	 */
	private static final String TAG = "NotificationCenter";

	static void setNotificationCenterImpl(INotificationCenterImpl impl) {
		NotificationCenter.impl = impl;
	}

	/**
	 * Delegates to whichever implementation was last passed to setNotificationCenterImpl.
	 */
	public Observer addObserver(String name, INotificationCenterCallback callback) {
		return impl.addObserver(name, callback);
	}

	public void removeObserver(Observer o) {
		impl.removeObserver(o);
	}

	public void postNotification(Notification n) {
		impl.postNotification(n);
	}

}
