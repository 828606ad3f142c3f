/*
 * Adapts a NotificationCenter callback to java.util.Observer so it can join an Observable's
 * observer list.
 */
package com.ralnevan.global.android.notification;

import java.util.Observable;
import java.util.Observer;

class NotificationCenterObserver  implements Observer {
     private NotificationCenter.INotificationCenterCallback _callback = null;
     
     public NotificationCenterObserver(NotificationCenter.INotificationCenterCallback callback) {
         _callback = callback;
     }

     @Override
     public void update(Observable o, Object arg) {
         // NotificationCenterObservable passes the posted Notification as the argument, which is
         // why this cast holds for its broadcasts.
         _callback.onNotificationReceived((Notification) arg);         
     }   
 }
