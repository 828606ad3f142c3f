/*
 * Builds analytics sessions that share one single-thread executor, one persistent request store
 * and the app and device handlers, while each session gets its own sender and its own sequence,
 * time, normalizer and validator handlers. Anonymous sessions are kept in a weak set so that
 * setLogin can later attach a user to each of them and logout can call logout on them; sessions
 * made for a known user are not tracked. Once a nickname is stored,
 * newEventReporterSession(String) creates user sessions instead of anonymous ones.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.util.RequestStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;

/**
 * Factory of new sessions on the EventReporterSession class
 */
public class EventReporterSessionFactory implements IEventReporterSessionFactory
{
    
    
    public enum TargetServer {sandbox, staging, production};
    
    String nickname;
    long userId;
    
    
    /**
     * Weak keys let a session be garbage-collected once callers drop it; the Void values are
     * always null, so the map acts as a set, guarded by this.
     */
    private WeakHashMap<IEventReporterSession, Void> sessionsSet = new WeakHashMap<IEventReporterSession, Void>();
    private List<IJSONObjectHandler> eventHandlers = new ArrayList<IJSONObjectHandler>();
    private TargetServer targetServer;
    private Context context;
    private RequestStorage requestStorage;

    private ExecutorService sharedThreadpool;
    
    /**
     * Maps the enum to an HTTPS host on port 443; staging resolves to the same host as sandbox. A
     * null argument fails at the switch with NullPointerException.
     */
    static HttpHost getHttpHostFromTargetServer(TargetServer targetServer) throws Exception {
        HttpHost host;
        switch(targetServer)
        {
        case sandbox:
            host = new HttpHost("analytics-sandbox.example", 443, "https");
            break;
        case staging:
            host = new HttpHost("analytics-sandbox.example", 443, "https");
            break;
        case production:
            host = new HttpHost("analytics.example", 443, "https");
            break;
        default:
            throw new Exception("Unsupport target server value:" + targetServer.toString());
        }
        return host;
    }

    public static final String regionIdWW = "US";
    public static final String regionIdCN = "CH";
    public static final String regionIdJP = "JP";

    /**
     * The app and device handlers are created once here and shared by every session;
     * webviewBaseURL is later handed to each session for its start event.
     */
    public EventReporterSessionFactory(TargetServer targetServer, String regionId, String appId, String appVersion, String sdkVersion, String webviewBaseURL, Context context) throws IEventReporter.EventReportException{
        this.targetServer = targetServer;
        
        this.webviewBaseURL = webviewBaseURL;
        EventAppMetaDataHandler appHandler = new EventAppMetaDataHandler(regionId, appId, appVersion, sdkVersion);
        eventHandlers.add(appHandler);
        EventDeviceMetaHandler deviceHandler = new EventDeviceMetaHandler(context);
        eventHandlers.add(deviceHandler);
        
        this.context = context;
        this.requestStorage = new RequestStorage(context, null);

        // Boot the persistent request storage
        this.requestStorage.updateDatabase("analytics");

        sharedThreadpool = Executors.newFixedThreadPool(1);
    }

    @Override
    public IEventReporterSession newEventReporterSession(long userId, String nickname, String sessionTag) throws IEventReporter.EventReportException {
        List<IJSONObjectHandler> sessionEventHandlers = getDefaultHandlers();
        return new EventReporterSession(sharedThreadpool, newDefaultSender(), sessionEventHandlers, userId, nickname, sessionTag, webviewBaseURL, context);
    }
    
    String webviewBaseURL;

    @Override
    public IEventReporterSession newEventReporterSession(String sessionDescription) throws IEventReporter.EventReportException 
    {
        IEventReporterSession session;
        // A stored nickname means setLogin ran and no logout has cleared it since, so the session
        // is created already logged in.
        if(nickname!=null)
        {
            session = newEventReporterSession(userId, nickname, sessionDescription);
        } else {
            List<IJSONObjectHandler> sessionEventHandlers = getDefaultHandlers();
            session = new ProxyEventReporterSession(sharedThreadpool, newDefaultSender(), sessionEventHandlers, sessionDescription, webviewBaseURL, context);
            
            synchronized(this)
            {
                // Only sessions from this branch are registered, so only they are reached by later
                // setLogin and logout calls.
                sessionsSet.put(session, null);
            }
        }
        return session;
    }

    /**
     * Handlers run in list order, so the validator checks each event after the sequence, time and
     * normalized values are in place. Fresh instances give each session its own counter starting
     * at 1 and its own start time.
     */
    private List<IJSONObjectHandler> getDefaultHandlers() {
        List<IJSONObjectHandler> sessionEventHandlers = new ArrayList<IJSONObjectHandler>();
        sessionEventHandlers.addAll(eventHandlers);
        sessionEventHandlers.add(new EventSequenceNumberHandler());
        sessionEventHandlers.add(new EventTimeHandler());
        sessionEventHandlers.add(new EventPropertyNormalizerHandler());
        sessionEventHandlers.add(new EventValidateHandler());
        return sessionEventHandlers;
    }
    
    /**
     * Each call builds a new BatchSender around a new NGPipesSender, both backed by the shared
     * request store; a failed host lookup surfaces as EventReportException.
     */
    public IPersistentStringChannel newDefaultSender() throws IEventReporter.EventReportException {
        HttpHost host;
        try {
            host = EventReporterSessionFactory.getHttpHostFromTargetServer(targetServer);
        } catch (Exception e) {
            throw new IEventReporter.EventReportException("Error getting http host", e);
        }
        return new BatchSender(new NGPipesSender(host, this.context), this.requestStorage);
    }

 
    /**
     * Stores the user for future sessions and logs in each tracked session; a session that already
     * has a user is logged and skipped while the loop continues.
     */
    public void setLogin(long userId, String nickname)
    {
        synchronized(this)
        {
            this.userId = userId;
            this.nickname = nickname;
            Iterator<IEventReporterSession> iterator = sessionsSet.keySet().iterator();
            while(iterator.hasNext())
            {
                IEventReporterSession existingSession = iterator.next();
                try {
                    existingSession.login(userId, nickname);
                } catch (IEventReporterSession.AlreadyLoggedInException e) {
                    e.printStackTrace();
                    MLog.e("EventReporterSessionFactory", "Already logged in for a analytics session.", e);
                }
            }
        }
    }

    /**
     * With nickname reset to null, newEventReporterSession(String) again creates anonymous,
     * tracked sessions; an EventReportException from one session is logged and the rest still get
     * logout.
     */
    public void logout()
    {
        synchronized(this)
        {
            this.userId = 0;
            this.nickname = null;
            Iterator<IEventReporterSession> iterator = sessionsSet.keySet().iterator();
            while(iterator.hasNext())
            {
                IEventReporterSession existingSession = iterator.next();
                try {
                    existingSession.logout();
                } catch (IEventReporter.EventReportException e) {
                    MLog.e("EventReporterSessionFactory", "EventReportException", e);
                }
            }
        }
    }
}
