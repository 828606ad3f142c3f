/*
 * Concrete notification classes behind the abstract types in AuthNotifications, plus the
 * name-to-instance factory that Notification.__private.notification consults first. Constructors
 * are private, so instances come only from the outer __private.createNotification, which matches
 * exact name strings and returns null for anything else. Each nested __private.createNotification
 * goes back through Notification.__private.notification by name instead of constructing directly.
 * UserGradeUpgradeImpl is the only class carrying data; the other three serialize to an empty JSON
 * object and ignore their input.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.social.common.CommonAPIBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These classes should be considered as private/inaccessible
 */

public class AuthNotificationsImpl {
	public static class UserSessionReestablishedImpl extends AuthNotifications.UserSessionReestablished {
		private UserSessionReestablishedImpl() {
		}

		public void initWithJson(JSONObject obj) {
			setFromJson(obj);
		}

		/**
		 * The same string is used by the factory below and by the matching addObserver in
		 * AuthNotifications.
		 */
		public String name() {
			return "UserSessionReestablished";
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			return obj;
		}

		public void setFromJson(JSONObject jsonData) {
		}

		public static class __private extends CommonAPIBase.__private {
			public static Notification createNotification() {
				return Notification.__private.notification("UserSessionReestablished");
			}
		}

	}

	public static class UserLoginImpl extends AuthNotifications.UserLogin {
		private UserLoginImpl() {
		}

		public void initWithJson(JSONObject obj) {
			setFromJson(obj);
		}

		public String name() {
			return "UserLogin";
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			return obj;
		}

		public void setFromJson(JSONObject jsonData) {
		}

		public static class __private extends CommonAPIBase.__private {
			public static Notification createNotification() {
				return Notification.__private.notification("UserLogin");
			}
		}

	}

	public static class UserLogoutImpl extends AuthNotifications.UserLogout {
		private UserLogoutImpl() {
		}

		public void initWithJson(JSONObject obj) {
			setFromJson(obj);
		}

		public String name() {
			return "UserLogout";
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			return obj;
		}

		public void setFromJson(JSONObject jsonData) {
		}

		public static class __private extends CommonAPIBase.__private {
			public static Notification createNotification() {
				return Notification.__private.notification("UserLogout");
			}
		}

	}

	public static class UserGradeUpgradeImpl extends AuthNotifications.UserGradeUpgrade {
		private UserGradeUpgradeImpl() {
		}

		private String _previousNickname;

		public String getPreviousNickname() {
			return _previousNickname;
		}

		public void setPreviousNickname(String val) {
			_previousNickname = val;
		}

		private int _previousGrade;

		public int getPreviousGrade() {
			return _previousGrade;
		}

		public void setPreviousGrade(int val) {
			_previousGrade = val;
		}

		private String _currentNickname;

		public String getCurrentNickname() {
			return _currentNickname;
		}

		public void setCurrentNickname(String val) {
			_currentNickname = val;
		}

		private int _currentGrade;

		public int getCurrentGrade() {
			return _currentGrade;
		}

		public void setCurrentGrade(int val) {
			_currentGrade = val;
		}

		public void initWithJson(JSONObject obj) {
			setFromJson(obj);
		}

		public String name() {
			return "UserGradeUpgrade";
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			try {
				// org.json's put with a null value removes the key, so an unset nickname leaves
				// previousNickname out of the output instead of writing null.
				obj.put("previousNickname", getPreviousNickname());
				obj.put("previousGrade", getPreviousGrade());
				obj.put("currentNickname", getCurrentNickname());
				obj.put("currentGrade", getCurrentGrade());
			} catch (JSONException e) {
			}
			return obj;
		}

		public void setFromJson(JSONObject jsonData) {
			// Fields are read in order, and the first missing or unconvertible key aborts the
			// rest: for {"previousNickname":"a","previousGrade":2}, the first two fields update
			// while currentNickname and currentGrade keep their old values.
			try {
				_previousNickname = jsonData.getString("previousNickname");
				_previousGrade = jsonData.getInt("previousGrade");
				_currentNickname = jsonData.getString("currentNickname");
				_currentGrade = jsonData.getInt("currentGrade");
			} catch (JSONException e) {
			}
		}

		public static class __private extends CommonAPIBase.__private {
			public static Notification createNotification() {
				return Notification.__private.notification("UserGradeUpgrade");
			}
		}

	}

	public static class __private extends CommonAPIBase.__private {
		/**
		 * notificationName must not be null, since equals is called on it.
		 */
		static Notification createNotification(String notificationName) {
			if (notificationName.equals("UserSessionReestablished")) {
				return new UserSessionReestablishedImpl();
			}
			if (notificationName.equals("UserLogin")) {
				return new UserLoginImpl();
			}
			if (notificationName.equals("UserLogout")) {
				return new UserLogoutImpl();
			}
			if (notificationName.equals("UserGradeUpgrade")) {
				return new UserGradeUpgradeImpl();
			}
			// Null tells Notification.__private.notification to try the next factory.
			return null;
		}

	}

}
