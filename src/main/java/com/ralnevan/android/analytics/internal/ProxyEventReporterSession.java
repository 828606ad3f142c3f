/*
 * Holds one replaceable EventReporterSession and forwards every session call to it, so callers
 * keep a single object across logins. The constructor arguments are stored so each rebuild uses
 * the same pool, channel, modifiers, tag, base URL and context. login records the user and passes
 * it to the current session, while logout clears the user and builds a fresh anonymous session in
 * place of the old one.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;

import java.util.concurrent.ExecutorService;

// Creates a new session every time logout is called.
public class ProxyEventReporterSession implements IEventReporterSession
{
    private ExecutorService threadpool;
    private IStringChannel stringChannel;
    private Iterable<IJSONObjectHandler> modifiers;
    /**
     * Either a zero id or a null gamerTag makes the next rebuild anonymous.
     */
    private long userId;
    private String gamerTag;
    private String sessionTag;
    private String webviewBaseURL;
    private Context context;

    private EventReporterSession eventReporter;
    
    public ProxyEventReporterSession(ExecutorService threadpool, 
                                     IStringChannel stringChannel,
                                     Iterable<IJSONObjectHandler> modifiers, 
                                     String sessionTag,
                                     String webviewBaseURL,
                                     Context context) throws IEventReporter.EventReportException {
        // Starts with no user: 0L and null send createNewEventReporterSession down its anonymous
        // branch.
        this(threadpool, stringChannel, modifiers, 0L, null, sessionTag, webviewBaseURL, context);
    }

    public ProxyEventReporterSession(ExecutorService threadpool, 
                                     IStringChannel stringChannel,
                                     Iterable<IJSONObjectHandler> modifiers, 
                                     long userId,
                                     String gamerTag,
                                     String sessionTag,
                                     String webviewBaseURL,
                                     Context context) throws IEventReporter.EventReportException{
        this.threadpool = threadpool;
        this.stringChannel = stringChannel;
        this.modifiers = modifiers;
        this.userId = userId;
        this.gamerTag = gamerTag;
        this.sessionTag = sessionTag;
        this.webviewBaseURL = webviewBaseURL;
        this.context = context;

        // Runs last so the session is built from the fields just set; its EventReportException
        // propagates out of the constructor.
        createNewEventReporterSession();
    }

    /**
     * create new EventReporterSession object as a proxy implementation for session reset.
     * current session is overwritten by the new one and is not closed here.
     */
    private synchronized void createNewEventReporterSession() throws IEventReporter.EventReportException{
        if (userId == 0 || gamerTag == null) {
            eventReporter = new EventReporterSession(threadpool, stringChannel, modifiers, sessionTag, webviewBaseURL, context);
        } else {
            // Reached only when the eight-argument constructor gets a non-zero id and a non-null
            // gamerTag, since logout zeroes both before rebuilding.
            eventReporter = new EventReporterSession(threadpool, stringChannel, modifiers, userId, gamerTag, sessionTag, webviewBaseURL, context);
        }
    }
    
    @Override
    public void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
        // Goes to whichever session is current, so events reported after logout land in the new
        // session.
        eventReporter.report(event);
    }

    @Override
    public void startClosing() throws Exception {
        // Closes only the current session; a later logout replaces it with a new open one.
        eventReporter.startClosing();
    }

    @Override
    public boolean waitUntilClosed(long milisecondsWait) throws Exception {
        return eventReporter.waitUntilClosed(milisecondsWait);
    }

    @Override
    public boolean isOpen() {
        return eventReporter.isOpen();
    }

    @Override
    public synchronized void login(long userId, String gamerTag) throws AlreadyLoggedInException {
        this.userId = userId;
        // The fields change before the call below, so they keep the new values even if it throws
        // AlreadyLoggedInException.
        this.gamerTag = gamerTag;

        eventReporter.login(userId, gamerTag);
    }

    @Override
    public synchronized void logout() throws IEventReporter.EventReportException {
        userId = 0;
        gamerTag = null;

        createNewEventReporterSession();
    }

    @Override
    public String getSessionId() {
        // The id comes from the current session and so changes after each logout.
        return eventReporter.getSessionId();
    }

    @Override
    public void report(String message) throws IEventReporter.EventReportException
    {
        eventReporter.report(message);
    }
}
