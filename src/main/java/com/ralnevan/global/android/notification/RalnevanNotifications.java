package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

/**
 * {@link RalnevanNotifications} is a container class for each of the specific
 * {@link Notification} classes that are relevant to the library itself.
 * For further information on observer functions, see {@link NotificationCenter}.
 */
@PublicAPI
public class RalnevanNotifications {

    /**
     * The {@link RalnevanUIVisible} notification tells whether the Ralnevan UI
     * is visible; see {@link #getVisible()}.
     */
	@PublicAPI
	public static abstract class RalnevanUIVisible extends Notification {
		/**
		 * Package-private constructor, so subclasses can only be declared in this package.
		 */
		RalnevanUIVisible() {
		}

		/**
		 * The name string must match RalnevanUIVisibleImpl.name() and the factory lookup in
		 * RalnevanNotificationsImpl.
		 */
		public static Observer addObserver(NotificationCenter.INotificationCenterCallback cb) {
			return NotificationCenter.__private.getInstance().addObserver(
					"RalnevanUIVisible", cb);
		}

		public static void removeObserver(Observer o) {
			NotificationCenter.__private.getInstance().removeObserver(o);
		}

		public abstract boolean getVisible();
	}

}
