package com.ralnevan.ww.android.analytics;

import android.app.Application;

/**
 * A {@link HeartbeatServiceClient} which forwards start and stop requests
 * to the {@link HeartbeatService} using the application context.
 * 
 */
public class HeartbeatServiceClientImpl implements HeartbeatServiceClient {

  /**
   * The Application context lives longer than any single activity, so service requests are not
   * tied to one activity's lifetime.
   */
  private final Application context;
  
  /**
   * Constructor
   * 
   * @param context the application
   */
  public HeartbeatServiceClientImpl(Application context) {
    this.context = context;
  }
  
  @Override
  public void startHeartbeat() {
    HeartbeatService.startHeartbeat(context);
  }

  @Override
  public void stopHeartbeat() {
    HeartbeatService.stopHeartbeat(context);
  }

}
