package com.ralnevan.ww.android.analytics;

/**
 * A client-interface for the {@link HeartbeatService}
 * 
 *
 */
public interface HeartbeatServiceClient {

  /**
   * Starts a heartbeat
   */
  public void startHeartbeat();
  
  /**
   * Stops a heartbeat
   */
  public void stopHeartbeat();
  
}
