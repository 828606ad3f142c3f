/*
 * Passes Activity lifecycle events and an install-referrer query, by reflection, to static methods
 * of a tracking receiver class that may not be on the classpath. The constructor looks up the
 * class once. Each lifecycle method passes its own name to callATLMethod, which finds a static
 * method with that name taking an Activity and calls it. When the class is absent, every call does
 * nothing. Missing-method, argument, access and invocation failures are logged and not rethrown.
 */
package com.selvolix.gamejs;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ATLWrapper {
	/**
	 * Null when the class could not be loaded; every call checks this before using reflection.
	 */
	private Class<?> trackingReceiver;

	public ATLWrapper() {
		try {
			// A missing class is expected: the exception is swallowed and the field stays null.
			trackingReceiver = Class.forName("com.ralnevan.android.ads.TrackingReceiver");
		} catch (ClassNotFoundException e) {
		}
	}

	private void callATLMethod(Activity activity, String methodName) {
		if (this.trackingReceiver != null) {
			try {
				// getDeclaredMethod matches only methods declared on this class itself that take
				// exactly one Activity parameter.
				Method method = this.trackingReceiver.getDeclaredMethod(methodName, Activity.class);
				// A null receiver is passed because the target method is expected to be static.
				method.invoke(null, activity);
			} catch (NoSuchMethodException e) {
				Log.d(this.getClass().getSimpleName(), "no such method: "
						+ e.getLocalizedMessage());
			} catch (IllegalArgumentException e) {
				Log.d(this.getClass().getSimpleName(), "illegal arg: "
						+ e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.d(this.getClass().getSimpleName(), "illegal access: "
						+ e.getLocalizedMessage());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.d(this.getClass().getSimpleName(), "invocation target: "
						+ e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}

	public void onCreate(Activity activity) {
		callATLMethod(activity, "onCreate");
	}

	public void onStart(Activity activity) {
		callATLMethod(activity, "onStart");
	}

	public void onRestart(Activity activity) {
		callATLMethod(activity, "onRestart");
	}

	public void onResume(Activity activity) {
		callATLMethod(activity, "onResume");
	}

	public void onPause(Activity activity) {
		callATLMethod(activity, "onPause");
	}

	public void onStop(Activity activity) {
		callATLMethod(activity, "onStop");
	}

	public void onDestroy(Activity activity) {
		callATLMethod(activity, "onDestroy");
	}

	public String getInstallReferrer(Context context) {
        // An empty string, not null, is returned when the class is missing or a caught failure
        // occurs.
        String result = "";
        if (this.trackingReceiver == null) return result;

		try {
			Method method = this.trackingReceiver.getDeclaredMethod("getInstallReferrer", Context.class);
			// The cast expects the target to return a String; a null return value comes back as
			// null.
			result = (String)method.invoke(null, context);
		} catch (NoSuchMethodException e) {
			Log.d(this.getClass().getSimpleName(), "no such method: "
					+ e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d(this.getClass().getSimpleName(), "illegal arg: "
					+ e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.d(this.getClass().getSimpleName(), "illegal access: "
					+ e.getLocalizedMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.d(this.getClass().getSimpleName(), "invocation target: "
					+ e.getLocalizedMessage());
			e.printStackTrace();
		}

		return result;
	}
}
