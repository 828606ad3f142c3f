package com.ralnevan.ww.android.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ralnevan.global.android.util.MLog;

/**
 * An Android {@link Service} which periodically reports session heartbeats
 * to the Ralnevan analitics system once it starts. The service will stop if
 * no calls to {@link #startHeartbeat(Context)} have been made. See {@link SessionHeartbeat}.
 * 
 */
public class HeartbeatService extends Service {

  private static final String TAG = HeartbeatService.class.getSimpleName();

  private static final String NAMESPACE = HeartbeatService.class.getName() + ".";

  private static final String ACTION_START_HEARTBEAT = NAMESPACE + "START_HEARBEAT";

  private static final String ACTION_STOP_HEARTBEAT = NAMESPACE + "STOP_HEARBEAT";

  private static final long HEARTBEAT_STOP_DELAY_IN_MS = 2000; // 2 seconds

  private static final long HEARTBEAT_PERIOD_IN_MS = 30000; // 30 seconds

  private Handler handler;

  private Runnable sendHeartbeatRunnable;

  private Runnable cancelHeartbeatRunnable;

  /**
   * Start requests minus stop requests. The heartbeat is scheduled only while this is above zero.
   */
  private int numActivitiesStarted = 0;

  private SessionHeartbeat sessionHeartbeat;

  @Override
  public void onCreate() {
    super.onCreate();
    // The Handler is created on the main thread, so its runnables run on that thread, as
    // onStartCommand does, and the counter is only touched from one thread.
    handler = new Handler();
    sendHeartbeatRunnable = new SendHeartbeatRunnable();
    cancelHeartbeatRunnable = new CancelHeartbeatRunnable();
    sessionHeartbeat = new SessionHeartbeat();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pending callbacks are removed so they do not run against a destroyed service.
    handler.removeCallbacks(sendHeartbeatRunnable);
    handler.removeCallbacks(cancelHeartbeatRunnable);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (ACTION_START_HEARTBEAT.equals(action)) {
      handleStartHeartbeat();
    } else if (ACTION_STOP_HEARTBEAT.equals(action)) {
      handleStopHeartbeat();
    } else {
      MLog.e(TAG, "Unknown action: " + action);
    }
    // Not sticky: if the process is killed, the service is not recreated just to restore the
    // heartbeat.
    return START_NOT_STICKY;
  }

  /**
   * Handle a request to start the heartbeat.
   * 
   */
  private void handleStartHeartbeat() {
    numActivitiesStarted++;
    // first activity started
    if (numActivitiesStarted == 1) {
      // Only the first start after zero acts. Removing a pending cancel lets a stop followed by a
      // start within the stop delay keep the service and the session alive.
      handler.removeCallbacks(cancelHeartbeatRunnable);
      handler.removeCallbacks(sendHeartbeatRunnable);
      handler.post(sendHeartbeatRunnable);
    }
  }

  /**
   * Handle a request to stop the heartbeat. Will not stop immediately but with
   * a {@value #HEARTBEAT_STOP_DELAY_IN_MS} delay, in order to avoid multiple
   * start/stop events being generated at app/activity transitions.
   * 
   */
  private void handleStopHeartbeat() {
    numActivitiesStarted--;
    // last activity stopped
    if (numActivitiesStarted == 0) {
      // The cancel is delayed so that one activity stopping, followed by the next activity
      // starting, does not end the heartbeat.
      handler.postDelayed(cancelHeartbeatRunnable, HEARTBEAT_STOP_DELAY_IN_MS);
    }
  }

  /**
   * A runnable which cancels the heartbeat and stops the service.
   * 
   */
  private class CancelHeartbeatRunnable implements Runnable {
    @Override
    public void run() {
      MLog.d(TAG, "Canceling heartbeats");
      // this will be a no-op if already removed
      handler.removeCallbacks(sendHeartbeatRunnable);
      // After stopSelf, a later start request creates a new service instance with a zero counter
      // and a new SessionHeartbeat.
      stopSelf();
    }
  }

  /**
   * A runnable which sends a heartbeat and reschedules itself.
   * 
   */
  private class SendHeartbeatRunnable implements Runnable {
    @Override
    public void run() {
      MLog.d(TAG, "Sending heartbeat");
      sessionHeartbeat.send();
      // Reposts itself every 30 seconds until the cancel runnable or onDestroy removes it.
      handler.postDelayed(sendHeartbeatRunnable, HEARTBEAT_PERIOD_IN_MS);
    }
  }

  /**
   * Utility method to send a start heartbeat request.
   * 
   * @param context the {@link Application} context
   */
  static void startHeartbeat(Context context) {
    Intent called = new Intent(context, HeartbeatService.class);
    called.setAction(ACTION_START_HEARTBEAT);
    // Start and stop both go through startService, so both arrive as onStartCommand calls on the
    // main thread.
    context.startService(called);
  }

  /**
   * Utility method to send a stop heartbeat request.
   * 
   * @param context the {@link Application} context
   */
  static void stopHeartbeat(Context context) {
    Intent called = new Intent(context, HeartbeatService.class);
    called.setAction(ACTION_STOP_HEARTBEAT);
    // Each call should match an earlier startHeartbeat call, since the service counts starts
    // against stops.
    context.startService(called);
  }

}
