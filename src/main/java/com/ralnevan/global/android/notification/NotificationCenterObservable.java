/*
 * Broadcasts one named notification to all observers registered for that name.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.util.MLog;

import java.util.Observable;

class NotificationCenterObservable extends Observable{

    private static final String TAG = "NotificationCenterImpl.NotificationCenterObservable";
    
     public NotificationCenterObservable() {

    }

    public void postNotification( Notification note) {
        synchronized(this) {
            // Must come before notifyObservers, because java.util.Observable notifies nobody
            // unless it is marked changed.
            setChanged();
            notifyObservers(note);
            MLog.d(TAG, "postNotification: notified " + this.countObservers() + " observers.");            
        }
        
    }
}
