package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

/**
 * Event reporter interface that allows clients to send events to NG Pipes and sequence them together by session.
 */
public interface IEventReporterSessionFactory {

    /**
     * Constructs a session with no associated user.
     * 
     * @param sessionDescription is used as string to prefix the session id
     * @throws EventReportException
     */
    IEventReporterSession newEventReporterSession(String sessionDescription) throws IEventReporter.EventReportException;

    /**
     * Constructs a session for a specific user.
     * 
     * @throws EventReportException
     */
    IEventReporterSession newEventReporterSession(long userId, String nickname,
            String sessionDescription) throws IEventReporter.EventReportException;
}
