/*
 * Public entry point for the BalanceUpdate notification, whose static helpers add and remove
 * observers on the NotificationCenter instance under the fixed name "BalanceUpdate".
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

@PublicAPI
public class SocialServiceNotifications {
    
	@PublicAPI
    abstract public static class BalanceUpdate extends Notification {
        /**
         * Package-private, so any concrete subclass must live in this package.
         */
        BalanceUpdate(){}    

        public static Observer addObserver (NotificationCenter.INotificationCenterCallback callback) {
            return NotificationCenter.__private.getInstance().addObserver("BalanceUpdate", callback );
        }        
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver( observer);
        }

    }
}
