package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.models.JSONBuilder;
import com.ralnevan.global.android.util.Distribution;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to send events to NG Pipes
 * 
 * It reports session start and session end events.
 */
public class EventReporterSession implements IEventReporterSession
{
    protected static final String TAG = "EventReporterSession";
    
    private static final String EVENT_ENVELOP = "evpl";
    private static final String DISTRIBUTION_PROPERTY = "distribution";
    private static final String EVENT_SOURCE_TYPE = "srcty";
    private static final String PLATFORM_CLIENT_EVENT = "PC";

    private ExecutorService threadpool;

    private IStringChannel stringChannel;

    private ArrayList<IJSONObjectHandler> modifiers = new ArrayList<IJSONObjectHandler>();

    private String sessionId;

    private Context context;
    
    /**
     * Constructs a new session with a given user id and gamertag
     * 
     * @param stringChannel is the stringChannel used to send events to NG Pipes.
     * @param userId is the user id included in the reported events
     * @param gamerTag is the gamer tag included in the reported events
     * @param context is the android application context
     * @param sessionTag is a String that is prepended to the random identifier for this session
     * @throws EventReportException
     */
    public EventReporterSession(ExecutorService threadpool, IStringChannel stringChannel, Iterable<IJSONObjectHandler> handlers, long userId, String gamerTag, String sessionTag,String webviewAppId, Context context)
            throws EventReportException
    {
        // The user handler is added before initSession so that the session start event already
        // carries uid and gamer tag.
        modifiers.add(new EventUserMetaDataHandler(userId, gamerTag));
        initSession(threadpool, stringChannel, handlers, sessionTag, webviewAppId, context);
    }
    
    
    /**
     * Constructs a new session without associating a user to it.
     * 
     * @param stringChannel is the stringChannel used to send events to NG Pipes.
     * @param context is the android application context
     * @param sessionTag is a String that is prepended to the random identifier for this session
     * @throws EventReportException
     */
    public EventReporterSession(ExecutorService threadpool, IStringChannel stringChannel, Iterable<IJSONObjectHandler> handlers, String sessionTag, String webviewMasterId, Context context)
            throws EventReportException
    {
        initSession(threadpool, stringChannel, handlers, sessionTag, webviewMasterId, context);
    }
    
    /**
     * Links this user to the report events.
     * 
     * @throws AlreadyLoggedInException if a user is already linked to this session
     */
    @Override
    public void login(long userId, String gamerTag) throws AlreadyLoggedInException {
        synchronized(modifiers) {
            // make sure user handler is not there yet...
            if(getUserMetaDataHandler()!=null)
            {
                throw new AlreadyLoggedInException("User already logged in");
            }
            // This list is read on pool threads while login may add to it from another thread.
            modifiers.add(new EventUserMetaDataHandler(userId, gamerTag));
        }
    }

    /**
     * Does nothing; the user stays linked to this session.
     */
    @Override
    public void logout() {
        // noop
    }
    
    /**
     * Sets up the handlers and the session id, then reports the session start event.
     * 
     * @param stringChannel is the stringChannel used to send events to NG Pipes.
     * @param sessionTag is a String that is prepended to the random identifier for this session
     * @param context is the android application context
     * @throws EventReportException
     */
    private void initSession(ExecutorService threadpool, IStringChannel stringChannel, Iterable<IJSONObjectHandler> handlers, String sessionTag, String webviewAppId, Context context) throws EventReportException
     {
         this.context = context;
         this.threadpool = threadpool;
         this.stringChannel = stringChannel;
         for(IJSONObjectHandler handler : handlers) {
             modifiers.add(handler);
         }
         // The session handler is added after the caller's handlers, so "sid" is set after the
         // validator has already checked the event.
         EventSessionMetaDataHandler eventSessionMetaDataHandler = new EventSessionMetaDataHandler(sessionTag);
         modifiers.add(eventSessionMetaDataHandler); 
         sessionId = eventSessionMetaDataHandler.getSessionId();
         IAnalyticsEvent loginEvent = new SessionStartEvent(webviewAppId);
         // Every new session reports its start event at once; the constructor therefore needs a
         // usable thread pool and channel.
         report(loginEvent);
     }

    @Override
    public String getSessionId()
    {
        return sessionId;
    }
    
    public EventUserMetaDataHandler getUserMetaDataHandler()
    {
        synchronized(modifiers) {
            for(IJSONObjectHandler handler : modifiers)
            {
                if(handler instanceof EventUserMetaDataHandler)
                {
                    return (EventUserMetaDataHandler)handler;
                }
            }
        }
        return null;
    }

    @Override
    public void report(final IAnalyticsEvent e) throws EventReportException
    {
        try
        {
            JSONObject json = new JSONBuilder().toJSONObject(e);

            report(json);
        }
        catch(JSONBuilder.JSONConversionException ex)
        {
            throw new EventReportException("Error constructing event request", ex);
        }
    }
    
    @Override
    public void report(final String jsonString) throws EventReportException
    {
        try
        {
            JSONObject json = new JSONObject(jsonString);
            report(json);
        }
        catch(JSONException ex)
        {
            throw new EventReportException("Error constructing event request", ex);
        }
    }

    protected void report(final JSONObject json) throws EventReportException
    {
        // All work, including handler processing, runs on the shared pool, so the caller never
        // blocks and failures are only logged.
        threadpool.submit(new Runnable() {
            public void run() {

                String jsonRequestStr = "";
                try {
                	// Only platform-client events that carry an "evpl" object get the distribution
                	// tag added into that payload.
                	if (json.has(EVENT_SOURCE_TYPE) && PLATFORM_CLIENT_EVENT.equals(json.getString(EVENT_SOURCE_TYPE)) &&
                		json.has(EVENT_ENVELOP)) {
                		JSONObject eventPayload = json.getJSONObject(EVENT_ENVELOP);
                    	String distributionTag = Distribution.getDistribution(EventReporterSession.this.context);

                        eventPayload.put(DISTRIBUTION_PROPERTY, distributionTag);
                	}

                	// Handlers run in list order: shared app and device handlers, sequence, time,
                	// normalizer and validator, then session id, then any user handler added by
                	// login.
                	synchronized (modifiers) {
                	for (IJSONObjectHandler handler : modifiers) {
                		handler.process(json);
                    }
                	}

  					// If any step above throws, the event is logged and nothing is handed to
  					// the channel below.
  					jsonRequestStr = json.toString();
  				} catch (Exception exc) {
  					MLog.e(TAG, "Exception sending event:", exc);
  					return;
  				}

  				try {
                    stringChannel.send(jsonRequestStr, new AsyncHttpResponseHandler() {});
				} catch (Exception exc) {
					MLog.e(TAG, "Exception sending event:", exc);
				}
            }
        });
    }

    @Override
    public void startClosing() throws Exception {
        // The pool hands the end event to the channel before the channel flushes and closes.
        synchronized(this) {
            IAnalyticsEvent logoutEvent = new SessionEndEvent();
            report(logoutEvent);
            threadpool.submit(new Runnable() { public void run() {} }).get();
            stringChannel.startClosing();
        }
    }



    @Override
    public boolean waitUntilClosed(long timeOutMillis) throws Exception {
        return stringChannel.waitUntilClosed(timeOutMillis);
    }

    @Override
    public boolean isOpen() {
        return  stringChannel.isOpen();
    }
}
