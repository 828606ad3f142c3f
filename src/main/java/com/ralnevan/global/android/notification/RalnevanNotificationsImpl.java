/*
 * Concrete RalnevanUIVisible notification and the name lookup that
 * Notification.__private.notification tries second, after the Auth factory. The notification
 * carries one boolean, which round-trips through toJson and setFromJson under the key "visible".
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.social.common.CommonAPIBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These classes should be considered as private/inaccessible
 */

public class RalnevanNotificationsImpl {
	public static class RalnevanUIVisibleImpl extends RalnevanNotifications.RalnevanUIVisible {
		private boolean _visible;

		private RalnevanUIVisibleImpl() {
		}

		public boolean getVisible() {
			return _visible;
		}

		public void setVisible(boolean val) {
			_visible = val;
		}

		public void initWithJson(JSONObject obj) {
			setFromJson(obj);
		}

		public String name() {
			return "RalnevanUIVisible";
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("visible", getVisible());
			} catch (JSONException e) {
			}
			return obj;
		}

		public void setFromJson(JSONObject jsonData) {
			try {
				// A missing key or unconvertible value leaves the previous value, which is false
				// on a new instance.
				_visible = jsonData.getBoolean("visible");
			} catch (JSONException e) {
			}
		}

		public static class __private extends CommonAPIBase.__private {
			public static Notification createNotification() {
				return Notification.__private.notification("RalnevanUIVisible");
			}
		}

	}

	public static class __private extends CommonAPIBase.__private {
		static Notification createNotification(String notificationName) {
			if (notificationName.equals("RalnevanUIVisible")) {
				return new RalnevanUIVisibleImpl();
			}
			// Unknown names return null, so the SocialService factory is tried next.
			return null;
		}

	}

}
