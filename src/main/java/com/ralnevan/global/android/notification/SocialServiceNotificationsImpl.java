/*
 * Supplies the concrete BalanceUpdate notification and a factory that builds notifications from
 * their names. The factory returns a BalanceUpdateImpl for "BalanceUpdate" and null for any other
 * name. BalanceUpdateImpl carries no fields, so toJson always yields an empty object and
 * initWithJson ignores its input.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.social.common.CommonAPIBase;

import org.json.JSONObject;

public class SocialServiceNotificationsImpl {

    public static class BalanceUpdateImpl extends SocialServiceNotifications.BalanceUpdate{
        public void setFromJson(JSONObject json) {
        }

        @Override
        public void initWithJson(JSONObject json) {
            // setFromJson has an empty body, so a BalanceUpdateImpl reads nothing from the JSON it
            // is given.
            this.setFromJson(json);
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            return json;
        }

        @Override
        public String name() {
            // Must equal the name used by SocialServiceNotifications.BalanceUpdate.addObserver,
            // since NotificationCenterImpl routes posts by this value.
            return "BalanceUpdate";
        }

        private BalanceUpdateImpl() {};

        static public class __private extends CommonAPIBase.__private {
            static public Notification createNotification() {
                return Notification.__private.notification("BalanceUpdate");
            }
        }

    }

    static public class __private extends CommonAPIBase.__private {
        static Notification createNotification(String notificationName) {
            // Compares exact, case-sensitive names; a null name throws NullPointerException here
            // because equals is called on it.
            if (notificationName.equals("BalanceUpdate")) {
                return new BalanceUpdateImpl();
            }
            return null;
        }

    }
}
