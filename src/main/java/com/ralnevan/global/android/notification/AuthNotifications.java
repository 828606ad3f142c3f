package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

/**
 * {@link AuthNotifications} is a container class for each of the specific
 * {@link Notification} classes that are relevant to the Authentication
 * library.
 * For further information on observer functions, see {@link NotificationCenter}.
 */
@PublicAPI
public class AuthNotifications {

    /**
     * The user successfully reestablished their Ralnevan session
     */
    @PublicAPI
    public static abstract class UserSessionReestablished extends Notification {
        /**
         * Package-private constructor, so subclasses can only be declared in this package.
         */
        UserSessionReestablished() {
        }

        /**
         * The name string must match UserSessionReestablishedImpl.name() and the factory in
         * AuthNotificationsImpl. The returned Observer is the handle to pass to removeObserver.
         */
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback cb) {
            return NotificationCenter.__private.getInstance().addObserver(
                    "UserSessionReestablished", cb);
        }

        /**
         * Takes the handle returned by addObserver.
         */
        public static void removeObserver(Observer o) {
            NotificationCenter.__private.getInstance().removeObserver(o);
        }
    }

    /**
     * The user logged into Ralnevan
     */
    @PublicAPI
    public static abstract class UserLogin extends Notification {
        UserLogin() {
        }

        /**
         * The name string must match UserLoginImpl.name() and the factory lookup.
         */
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback cb) {
            return NotificationCenter.__private.getInstance().addObserver(
                    "UserLogin", cb);
        }

        public static void removeObserver(Observer o) {
            NotificationCenter.__private.getInstance().removeObserver(o);
        }
    }

    /**
     * The user logged out of Ralnevan
     */
    @PublicAPI
    public static abstract class UserLogout extends Notification {
        UserLogout() {
        }

        /**
         * The name string must match UserLogoutImpl.name() and the factory lookup.
         */
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback cb) {
            return NotificationCenter.__private.getInstance().addObserver(
                    "UserLogout", cb);
        }

        public static void removeObserver(Observer o) {
            NotificationCenter.__private.getInstance().removeObserver(o);
        }
    }

    /**
     * The user upgraded their grade on Ralnevan
     */
    @PublicAPI
    public static abstract class UserGradeUpgrade extends Notification {
        UserGradeUpgrade() {
        }

        /**
         * The name string must match UserGradeUpgradeImpl.name() and the factory lookup.
         */
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback cb) {
            return NotificationCenter.__private.getInstance().addObserver(
                    "UserGradeUpgrade", cb);
        }

        public static void removeObserver(Observer o) {
            NotificationCenter.__private.getInstance().removeObserver(o);
        }

        /**
         * Nickname of user's previous grade
         *
         * @return nickname
         */

        public abstract String getPreviousNickname();

        /**
         * User's previous grade level
         *
         * @return grade
         */

        public abstract int getPreviousGrade();

        /**
         * User's new nickname
         *
         * @return new nickname
         */

        public abstract String getCurrentNickname();

        /**
         * User's new grade
         *
         * @return new grade
         */
        public abstract int getCurrentGrade();
    }

}
