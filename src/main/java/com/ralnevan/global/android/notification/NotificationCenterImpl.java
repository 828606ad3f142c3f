/*
 * Routes each posted Notification, by its name, to every callback registered under that name,
 * keeping one Observable per name. Loading the class runs its static block, which installs one
 * instance as the NotificationCenter implementation and a __private helper as the private one.
 * addObserver creates a name's Observable on first use, removeObserver detaches a handle from all
 * of them, and postNotification looks up under the instance lock but delivers outside it. The
 * nested __private class holds at most one observer per native context and passes that context
 * back with each note.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.util.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

public class NotificationCenterImpl implements INotificationCenterImpl {

	static {
        // Two separate objects are created and registered here: this instance for the public calls
        // and a __private instance for the native-context calls.
        NotificationCenter.setNotificationCenterImpl(new NotificationCenterImpl());
        NotificationCenter.__private.setNotificationCenterPrivateImpl(new NotificationCenterImpl.__private());
	}   
    
    /**
     * Private, so the static block is the only place an instance is made.
     */
    private NotificationCenterImpl () {
        
    }
    
    static final String TAG = "NotificationCenterImpl";

    /**
     * Keyed by notification name and guarded by this instance's monitor; entries are never
     * removed, even after their last observer is deleted.
     */
    private Map<String, NotificationCenterObservable> _observableMap = new HashMap<String,NotificationCenterObservable>();
    
    @Override
	public synchronized Observer addObserver(String notification, NotificationCenter.INotificationCenterCallback callback){
        MLog.d(TAG, "addObserver: " + notification);

        // The first add for a name creates its Observable; later adds for the same name reuse it.
        if (!_observableMap.containsKey(notification )) {
            NotificationCenterObservable o = new NotificationCenterObservable();
            _observableMap.put(notification, o);
        }
        // A new wrapper is made on every call, so adding the same callback twice gives two handles
        // and two deliveries per post.
        NotificationCenterObserver observer = new NotificationCenterObserver(callback);
        _observableMap.get(notification).addObserver(observer);
        // Callers keep this handle; it is what removeObserver needs.
        return observer;         
    }
    
    @Override
    public synchronized void removeObserver(Observer observer) {
        MLog.d(TAG, "removeObserver: " + ((observer !=null)?observer.toString():"null") );

        // The handle does not record its name, so every Observable is asked to delete it; those
        // that never held it are left unchanged.
        Collection<NotificationCenterObservable> observables = _observableMap.values();
        Iterator<NotificationCenterObservable> iter = observables.iterator();
        while (iter.hasNext()) {
            NotificationCenterObservable observable = iter.next();
            observable.deleteObserver(observer); 
        }        
    }
    
    @Override
    public void postNotification (Notification note){
        if (note == null) {
            MLog.e(TAG, "postNotification: Null notification posted - ignoring.");
            return;
        }
        
        // Only the lookup holds the lock, so other threads can add or remove observers while
        // callbacks for this post are running.
        NotificationCenterObservable o = null;
        
        synchronized (this) {
	        if (_observableMap.containsKey(note.name())) {
	            o = _observableMap.get(note.name());
	        }
        }
        
        if (o != null) {
            o.postNotification(note);
            // Logged after delivery, and it calls toJson on the note each time an Observable is
            // found.
            MLog.d(TAG, "postNotification: Observable found, posting: " + note.toJson().toString());
        } else {
            MLog.d(TAG, "postNotification: No observable found.");
        }        
    }

	
	static public class __private extends CommonAPIBase.__private implements INotificationCenterImpl.__private {

		/**
		 * Maps a native context, written as a decimal string, to its observer. A second add for
		 * the same context replaces the mapping, and the earlier observer is removed.
		 */
		private static final Map<String, Observer> _notificationObservers = new HashMap<String, Observer>();

		/**
		 * Forwards to a static helper, so the context map is shared by every __private instance.
		 */
		@Override
		public void addRalnevanNotificationObserver(
				final long context,
				String notification,
				final NotificationCenter.__private.IRalnevanNotificationObserverCallback callback) {
			__private.__addRalnevanNotificationObserver(context, notification, callback);
		}

		private static void __addRalnevanNotificationObserver(final long context, String notification,
				final NotificationCenter.__private.IRalnevanNotificationObserverCallback callback) {
			MLog.d(TAG, "addRalnevanNotificationObserver");
			
			// The anonymous callback captures context, so each delivered note reaches onPost
			// together with the context it was added for.
			Observer o = NotificationCenter.__private.getInstance().addObserver(notification, new NotificationCenter.INotificationCenterCallback(){

				@Override
				public void onNotificationReceived(Notification note) {
					callback.onPost(context, note);
				}
				
			});
			
			if(o != null) {
				Observer previous;
				synchronized(_notificationObservers) {
					previous = _notificationObservers.put(Long.toString(context), o);
				}
				// The old observer is removed only after the new one is registered and mapped, so
				// for a short time a post can reach both.
				if(previous != null) {
					NotificationCenter.__private.getInstance().removeObserver(previous);
				}
			}
			MLog.d(TAG, "addRalnevanNotificationObserver exit");
		}

		@Override
		public void removeRalnevanNotificationObserver(final long context) {
			__private.__removeRalnevanNotificationObserver(context);
		}
		
		/**
		 * Uses the same decimal-string key as the add; a context that was never added, or was
		 * already removed, changes nothing.
		 */
		private static void __removeRalnevanNotificationObserver(final long context) {
			MLog.d(TAG, "addRalnevanNotificationObserver");
			if(_notificationObservers != null) {
				MLog.d(TAG, "addRalnevanNotificationObserver have observers");
				Observer o;
				
				synchronized(_notificationObservers) {
					o = _notificationObservers.remove(Long.toString(context));
				}
				
				if(o != null) {
					MLog.d(TAG, "addRalnevanNotificationObserver found observer");
					// Detaches the handle from every Observable, which stops further onPost calls
					// for this context.
					NotificationCenter.__private.getInstance().removeObserver(o);
				}
			}
			MLog.d(TAG, "addRalnevanNotificationObserver exit");

		}
	}
}
