package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.util.MLog;

/**
 * This class implements IAnalyticsActivity
 * It uses EventReporterSessionFactory to create session for eventReporter and handles activity transitions
 * An instance of this object should be held in EVERY activity UNIT
 *
 */
public class AnalyticsActivity implements IAnalyticsActivity
{
    /**
     * Holds one reporting session per activity, opened on start or resume and closed on pause or
     * stop. Access to the session is synchronized on this instance.
     */
    final String TAG = "AnalyticsActivity";
    final String activityName;
    EventReporterSessionFactory sessionFactory;
    IEventReporterSession currentSession;

    /**
     * Constructor
     *
     * @param factory The factory to create EventReporterSessions from
     */
    public AnalyticsActivity(String activityName, EventReporterSessionFactory factory)
    {
        this.activityName = activityName;
        this.sessionFactory = factory;
    }

    @Override
    public void report(IAnalyticsEvent e) throws IEventReporter.EventReportException
    {
        synchronized (this)
        {
            // Reporting before onStart or onResume, or after session creation failed, throws
            // rather than dropping the event silently.
            if (currentSession == null)
            {
                throw new IEventReporter.EventReportException("Couldn't send analytics event - ensure that onStart or onResume are called before sending event.", null);
            }

            currentSession.report(e);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsActivity#onStart()
     */
    @Override
    public void onStart()
    {
        initSession();
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsActivity#onStop()
     */
    @Override
    public void onStop()
    {
        closeSession();
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsActivity#onPause()
     */
    @Override
    public void onPause()
    {
        closeSession();
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsActivity#onResume()
     */
    @Override
    public void onResume()
    {
        initSession();
    }

    /**
     * Create and start an EventReporter with the associated activity name.
     */
    private void initSession()
    {
        synchronized (this)
        {
            try
            {
                // A new session is created only when there is none or the previous one has closed,
                // so repeated start and resume calls reuse the open session.
                if (currentSession == null || !currentSession.isOpen())
                {
                    currentSession = sessionFactory.newEventReporterSession(activityName);
                }
            }
            catch (IEventReporter.EventReportException e)
            {
                // On failure the old session is kept, so later reports may throw or go to a closed
                // session.
                MLog.e(TAG, "Error creating session", e);
            }
        }
    }

    /**
     * Close an EventReporterSession
     */
    private void closeSession()
    {
        synchronized (this)
        {
            try
            {
                // The session only starts closing here; the reference is kept so initSession can
                // see it is no longer open.
                if (currentSession != null && currentSession.isOpen())
                {
                    currentSession.startClosing();
                }
            }
            catch (Exception e)
            {
                MLog.e(TAG, "Error closing session", e);
            }
        }
    }
}
