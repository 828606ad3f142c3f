/*
 * Keeps a process-wide list of analytics activities and passes each lifecycle call on to every one
 * that is still reachable. The list holds weak references, so registering an activity does not
 * keep it alive. getInstance creates the single instance lazily on its first call. Entries whose
 * referent has been collected are skipped but never pruned from the list.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.annotations.proguard.PrivateAPI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manager for AnalyticsActivities
 * Used to track state of activities (whether they are in foreground or not) be responding to Android Lifecycle Events (onPause, onResume is used by this class)
 *
 */
@PrivateAPI
public class AnalyticsActivityManager {

	private ArrayList<WeakReference<IAnalyticsActivity>> analyticsActivities = new ArrayList<WeakReference<IAnalyticsActivity>>();

	private static AnalyticsActivityManager INSTANCE = null;
	public static AnalyticsActivityManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new AnalyticsActivityManager();
		}

		return INSTANCE;
	}
	
	/**
	 * Duplicates are not checked; an object added twice receives each lifecycle call twice.
	 */
	public void addAnalyticsActivity(IAnalyticsActivity analyticsActivity)
	{
		analyticsActivities.add(new WeakReference<IAnalyticsActivity>(analyticsActivity));
	}

	public void removeAnalyticsActivity(IAnalyticsActivity analyticsActivity)
	{
		Iterator<WeakReference<IAnalyticsActivity>> iter = analyticsActivities.iterator();
		while (iter.hasNext())
		{
			IAnalyticsActivity act = iter.next().get();
			// Compares by identity, so only the exact registered object matches, and only its
			// first entry is removed; a second copy of a duplicate stays.
			if (act != null && (act == analyticsActivity))
			{
				iter.remove();
				break;
			}
		}
	}
	
	public IAnalyticsActivity getAnalyticsActivity(Class<? extends IAnalyticsActivity> analyticsActivityType)
	{
		IAnalyticsActivity result = null;
		
		for (WeakReference<IAnalyticsActivity> ref : analyticsActivities)
		{
			IAnalyticsActivity act = ref.get();

    		// Matches the exact runtime class, so a subclass of the requested type is not found;
    		// the first match in registration order wins, and null is returned if none matches.
    		if (act != null && act.getClass() == analyticsActivityType)
    		{
    			result = act;
    			break;
    		}
		}
		
		return result;
	}

	public void onResume()
	{
		for (WeakReference<IAnalyticsActivity> ref : analyticsActivities)
		{
			IAnalyticsActivity act = ref.get();

    		if (act != null)
    		{
    			act.onResume();
    		}
		}
	}
	
	public void onPause()
	{
		for (WeakReference<IAnalyticsActivity> ref : analyticsActivities)
		{
			IAnalyticsActivity act = ref.get();
			
    		if (act != null)
    		{
    			act.onPause();
    		}
		}
	}
	
	public void onStart()
	{
		for (WeakReference<IAnalyticsActivity> ref : analyticsActivities)
		{
			IAnalyticsActivity act = ref.get();
			
    		if (act != null)
    		{
    			act.onStart();
    		}
		}
	}
	
	public void onStop()
	{
		for (WeakReference<IAnalyticsActivity> ref : analyticsActivities)
		{
			IAnalyticsActivity act = ref.get();

    		if (act != null)
    		{
    			act.onStop();
    		}
		}
	}
}
