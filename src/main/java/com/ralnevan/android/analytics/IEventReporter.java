package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

/** Something that analytics events can be reported to. */
@PublicAPI
public interface IEventReporter
{

    void report(IAnalyticsEvent event) throws EventReportException;

    @PublicAPI
    public static class EventReportException extends Exception
    {

        private static final long serialVersionUID = 1L;

        public EventReportException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
