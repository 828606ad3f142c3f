/*
 * Session-level reporter that also closes asynchronously, accepts raw JSON strings, exposes its id
 * and takes a user through login, which EventReporterSession rejects with AlreadyLoggedInException
 * when a user is already attached.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

public interface IEventReporterSession extends IEventReporter, IAsyncClosable {

	void login(long userId, String nickname) throws AlreadyLoggedInException;

	void logout() throws EventReportException;
	
    void report(String jsonString) throws EventReportException;
	
    static class AlreadyLoggedInException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public AlreadyLoggedInException(String explanation)
        {
            super(explanation);
        }
    }
	
	String getSessionId();
}
