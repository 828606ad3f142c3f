package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.MLog;

import java.lang.reflect.Method;

/**
 * A class to help with getting a {@link FragmentManager}.
 */
@PublicAPI
public class FragmentHelper {
	
	/**
	 * An interface for Activities that have a FragmentManager but do not
	 * extend {@link FragmentActivity}.
	 */
	@PublicAPI
	public interface IFragmentManagerContainer {
		/**
		 * Returns the {@link FragmentManager} for this Activity.
		 * 
		 * @return The {@link FragmentManager} for this Activity.
		 */
		public FragmentManager getSupportFragmentManager();
	}
	
	/**
	 * Returns the {@link FragmentManager} for an activity.
	 */
	public static FragmentManager getFragmentManagerForActivity(Activity activity) {
		FragmentManager fragmentManager;
		// The order matters: FragmentActivity is checked first, so an activity that also
		// implements IFragmentManagerContainer gets the FragmentActivity manager.
		if (activity instanceof FragmentActivity) {
			// Google's Fragment API is supported by this activity.
			fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
		} else if (activity instanceof IFragmentManagerContainer) {
			// The activity provides its own fragment manager.
			fragmentManager = ((IFragmentManagerContainer)activity).getSupportFragmentManager();
		} else {
			// The calling activity does not implement any interfaces that we have knowledge of.
			// Let's try to work this magic with reflection. ;)
			try {
				// Log the list of all public methods on the activity.
				Method[] methods = activity.getClass().getMethods();
				// This logs every public method on each call, which is only useful for debugging.
				for (Method m : methods) {
					MLog.d("FragmentHelper", "Found method " + m.toString());
				}
				
				MLog.d("FragmentHelper", "Looking for getFragmentManager in class "+ activity.getClass().getName());
				
				// Call the method and get the fragment manager.
				Method method = activity.getClass().getMethod("getFragmentManager");
				// The cast requires getFragmentManager to return a support FragmentManager; any
				// other return type throws ClassCastException, which surfaces as the
				// RuntimeException below.
				fragmentManager = (FragmentManager)method.invoke(activity);
			} catch (Exception e) {
				// Every reflection failure, including a missing method, is rethrown unchecked, so
				// callers never receive null from this branch.
				throw new RuntimeException("Couldn't find a way to get a FragmentManager for class " + activity.getClass(), e);
			}
		}
		return fragmentManager;
	}
}
