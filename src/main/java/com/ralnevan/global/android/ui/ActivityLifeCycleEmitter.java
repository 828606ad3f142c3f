package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.MLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An emitter that notifies subscribing ActivityLifeCycleListeners about their host application's life 
 * cycle events.
 * 
 * Plugins can use the static methods of this class to gain access to
 * any emitter registered to the calling activity.
 *
 */
@PublicAPI
public class ActivityLifeCycleEmitter {

    private static final String TAG = "ActivityLifeCycleEmitter";

    /**
     * Holds one emitter per component name for the whole process. A later registration for the
     * same component replaces the earlier one, and nothing in this class removes entries.
     */
    private static Map<ComponentName, ActivityLifeCycleEmitter> emitters = 
            new HashMap<ComponentName, ActivityLifeCycleEmitter>();

    /**
     * The list is copy-on-write, so a listener can remove itself during dispatch, as
     * NotificationActivityShard does. The running loop keeps iterating the snapshot taken when it
     * started, and no ConcurrentModificationException is thrown.
     */
    private List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

    /**
     * Construct a new emitter for the given activity. This method associates the constructed emitter with the
     * calling activity, making the methods of this class available statically.
     * 
     * @param context    A host activity that this emitter will bind to.
     * 
     */
    public ActivityLifeCycleEmitter(Activity context) {
        // The emitter is published to the static map from inside the constructor, before
        // construction has finished.
        registerHostActivity(context.getComponentName(), this);
    }

    /**
     * Construct a new emitter for the given activity. This method associates the constructed emitter with the
     * calling activity, making the methods of this class available statically.
     * 
     * @param context    A host activity that this emitter will bind to.
     * 
     */
    public ActivityLifeCycleEmitter(ComponentName context) {
        registerHostActivity(context, this);
    }

    /**
     * Emit an onCreate event.
     * @param savedInstanceState    Saved instance state.
     * @param context    The activity that is being created.
     */
    public synchronized void onCreate(Bundle savedInstanceState, Activity context) {
        // Listeners are called in the order they were added. An exception from one listener stops
        // delivery to the rest.
        for (ActivityLifeCycleListener listener : listeners)
            listener.onCreate(savedInstanceState, context);
    }


    /**
     * Emit an onSaveInstanceState event.
     * @param savedInstanceState    Saved instance state.
     */
    public synchronized void onSaveInstanceState(Bundle savedInstanceState) {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Emit an onRestoreInstanceState event.
     * @param savedInstanceState    Saved instance state.
     */
    public synchronized void onRestoreInstanceState(Bundle savedInstanceState) {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onRestoreInstanceState(savedInstanceState);
    }

    
    /**
     * Emit an onPostCreate event.
     * @param savedInstanceState    Saved instance state.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        // This method is not synchronized, unlike the other emitters. It still iterates a
        // consistent snapshot of the copy-on-write list.
        for (ActivityLifeCycleListener listener : listeners)
            listener.onPostCreate(savedInstanceState);
    }


    /**
     * Emit an onStart event.
     */
    public synchronized void onStart() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onStart();
    }


    /**
     * Emit an onResume event.
     */
    public synchronized void onResume() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onResume();
    }


    /**
     * Emit an onPostResume event.
     */
    public synchronized void onPostResume() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onPostResume();
    }


    /**
     * Emit an onRestart event.
     */
    public synchronized void onRestart() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onRestart();
    }


    /**
     * Emit an onPause event.
     */
    public synchronized void onPause() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onPause();
    }


    /**
     * Emit an onStop event.
     */
    public synchronized void onStop() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onStop();
    }


    /**
     * Emit an onDestroy event.
     */
    public synchronized void onDestroy() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onDestroy();
    }

    
    /**
     * Emit an onUserLeaveHint event.
     */
    public synchronized void onUserLeaveHint() {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onUserLeaveHint();
    }


    /**
     * Emit an onNewIntent event.
     * @param newIntent    The incoming new intent.
     */
    public synchronized void onNewIntent(Intent newIntent) {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onNewIntent(newIntent);
    }


    /**
     * Emit an onActivityResult event.
     * @param requestCode    The originating request code that the recipient activity was called with.
     * @param resultCode    The result code returned by the recipient activity.
     * @param data    An Intent object that can be used to return data.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Emit an onConfigurationChanged event.
     * @param newConfig    The new device configuration.
     */
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        for (ActivityLifeCycleListener listener : listeners)
            listener.onConfigurationChanged(newConfig);
    }

    /**
     * Add a new listener to the emitter.
     * @param listener    The listener that will be notified of lifecycle events.
     */
    public synchronized void addListener(ActivityLifeCycleListener listener) {
        // The listener must not be null, because getClass would throw before it is added.
        MLog.i(TAG, "Adding listener of class " + listener.getClass().getSimpleName());
        // Duplicates are allowed. A listener added twice receives every event twice.
        listeners.add(listener);
    }

    /**
     * Remove a listener from the emitter.
     * @param listener    The listener to remove.
     */
    public synchronized void removeListener(ActivityLifeCycleListener listener) {
        MLog.i(TAG, "Removing listener of class " + listener.getClass().getSimpleName());
        // Removes only the first occurrence, so a listener added twice stays subscribed once.
        listeners.remove(listener);
    }

    /* Static plugin methods */

    private static synchronized void registerHostActivity(ComponentName context, ActivityLifeCycleEmitter emitter) {
        // Re-registering a component is logged as an error, but the registration still goes ahead
        // and replaces the previous emitter.
        if (emitters.containsKey(context))
            MLog.e(TAG, "Activity (" + context.flattenToString() + ") already registered as host activity." +
                    " Use getEmitter instead!");

        // The static methods lock the class, while the instance methods lock each emitter, so the
        // two do not block each other.
        emitters.put(context, emitter);
    }

    /**
     * Retrieve the emitter for a particular activity. If one exists, this method will return the activity's
     * currently-bound ActivityLifeCycleEmitter.
     * 
     * <b>A host activity's emitter is only valid if activity is considered to be a single top of stack
     *    activity.</b>
     * 
     * @param activity    An activity to find an emitter for.
     * 
     * @return  An emitter that can be used to emit events to other plugins, or to subscribe to plugin 
     *          initiated emissions.
     */
    public static synchronized ActivityLifeCycleEmitter getEmitterForHostActivity(Activity activity) {
        // Returns null when no emitter has been registered for the activity's component.
        return emitters.get(activity.getComponentName());
    }

    /**
     * Retrieve the emitter for a particular component acting as an activity. If one exists, this method will return 
     * the component's currently-bound ActivityLifeCycleEmitter. 
     * 
     * <b>A component's emitter is only valid if the component is considered to be a single top of stack
     *    activity.</b>
     * 
     * @param cn    An activity component to find an emitter for.
     * 
     * @return  An emitter that can be used to emit events to other plugins, or to subscribe to plugin 
     *          initiated emissions.
     */
    public static synchronized ActivityLifeCycleEmitter getEmitterForComponentName(ComponentName cn) {
        return emitters.get(cn);
    }
}
