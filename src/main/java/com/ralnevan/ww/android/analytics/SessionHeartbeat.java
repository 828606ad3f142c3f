package com.ralnevan.ww.android.analytics;

import com.ralnevan.android.analytics.internal.SessionHeartbeatEvent;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends session heartbeats to the Ralnevan analytics system.
 * 
 */
public class SessionHeartbeat {

  /*
   * Constants
   */
  private static final String TAG = SessionHeartbeat.class.getSimpleName();

  /**
   * A gap of 15 minutes or more between two heartbeats starts a new session. With 30 second
   * heartbeats, only a long pause reaches it.
   */
  private static final long GKPI_SESSION_LENGTH_IN_MS = 15 * 60 * 1000; // 15 * 60s * 1000 (in ms)

  /*
   * Dependencies
   */
  private final Random random = new Random(System.currentTimeMillis());

  /*
   * Instance members
   */
  private String analyticsSessionId;

  private long heartbeatCounter = 0;

  private Date lastEventReportTime;

  /**
   * Default constructor
   */
  public SessionHeartbeat() {
  }

  /**
   * Sends a heartbeat to the Ralnevan analytics system
   */
  public void send() {
    // Any failure is logged and dropped, so the repeating heartbeat keeps running.
    try {
      SessionHeartbeatEvent event = new SessionHeartbeatEvent(makeAnalyticsPayload());
      RalnevanImpl.getInstance().getRalnevanEventReporter().report(event);
    }
    catch (Exception e) {
      MLog.d(TAG, "Error when sending the session heartbeat event", e);
    }
  }

  /**
   * Generates a session heartbeat payload.
   * 
   * @return the payload
   * @throws JSONException if the payload could not be created
   */
  private JSONObject makeAnalyticsPayload() throws JSONException {
    Date currentEventReportTime = new Date();
    // On the first call the delta is 0.
    if (lastEventReportTime == null) {
      lastEventReportTime = currentEventReportTime;
    }

    // If the SessionId is empty or
    // If there are 15 minutes or more between the previous event and the current one,
    // then, we assume that we must create a new session.
    if (null == analyticsSessionId
        || (currentEventReportTime.getTime() - lastEventReportTime.getTime() >= GKPI_SESSION_LENGTH_IN_MS)) {
      // Start a new session.
      StringBuffer sb = new StringBuffer();
      // Four 8-character pieces give a 32-character hex session id.
      for (int i = 0; i < 4; i++) {
        sb.append(getRandomHexString(8));
      }
      analyticsSessionId = sb.toString();
      // seq restarts at 0 for each session. For example, beats at 0 s and 30 s give seq 0 with
      // seqdt 0, then seq 1 with seqdt 30000.
      heartbeatCounter = 0;
    }

    JSONObject payload = new JSONObject();

    // Just a heartbeat counter that's incremented each time a session heartbeat event is sent.
    payload.put("seq", heartbeatCounter++);

    // Difference in client time between current and previous session heartbeat events.
    payload.put("seqdt", currentEventReportTime.getTime() - lastEventReportTime.getTime());

    // The session id corresponding to the current session.
    payload.put("sid", analyticsSessionId);

    // Remember the current time so the next session heartbeat
    // event can use it to calculate the time delta between the two.
    lastEventReportTime = currentEventReportTime;

    return payload;
  }

  /**
   * Generates a random hexadecimal string.
   * 
   * @param numchars the number of characters
   * @return the hexadecimal string
   */
  private String getRandomHexString(int numchars) {
    StringBuffer sb = new StringBuffer();
    while (sb.length() < numchars) {
      // toHexString drops leading zeros, so one chunk can be shorter than 8 characters. The loop
      // appends until there are enough, then the result is trimmed.
      sb.append(Integer.toHexString(random.nextInt()));
    }
    return sb.toString().substring(0, numchars);
  }

}
