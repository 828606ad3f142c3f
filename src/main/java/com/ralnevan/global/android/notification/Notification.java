package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.util.MLog;

import org.json.JSONObject;

/**
 * An abstract class representing an event that will occur in the library or
 * runtime. To register for observation of specific notification types, use
 * the static <code>addObserver</code> method in the appropriate
 * {@link Notification} subclass.
 * For further information on observer functions, see {@link NotificationCenter}.
 */
@PublicAPI
abstract public class Notification {

	public static final String TAG = "Notification";

	/**
	 * Must equal the string the factories use to create this notification and the name observers
	 * register under.
	 */
	abstract public String name();

	abstract public void initWithJson(JSONObject richData);

	abstract public JSONObject toJson();

	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		/**
		 * Tries the Auth, Ralnevan and SocialService factories in that order, and the first non-null
		 * result wins. When no factory knows the name, it only logs and returns null.
		 */
		public static Notification notification(String name) {
			Notification notification = null;
			if (notification == null) {
				notification = AuthNotificationsImpl.__private.createNotification(name);
			}
			if (notification == null) {
				notification = RalnevanNotificationsImpl.__private.createNotification(name);
			}
			if (notification == null) {
				notification = SocialServiceNotificationsImpl.__private.createNotification(name);
			}
			if (notification == null) {
				MLog.e(TAG, new StringBuilder().append("Notification ").append(name)
						.append(" could not be found - returning null").toString());
			}
			return notification;
		}
	}

}
