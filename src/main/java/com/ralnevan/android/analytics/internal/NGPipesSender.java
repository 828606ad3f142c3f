/*
 * Posts each JSON string as a UTF-8 HTTP POST body to a fixed bulk-record path on the given host.
 * Its one-thread pool is handed to the HTTP client, and shutting that pool down is what closes the
 * channel: send then drops messages, isOpen turns false, and waitUntilClosed waits for
 * termination.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.StringEntity;

public class NGPipesSender implements IStringChannel {

  // This code handles communication with http
  private HttpClient client = new HttpClient();
  private ExecutorService threadPool = Executors.newFixedThreadPool(1);
  private HttpHost server;
  private Context context;
  
  NGPipesSender(HttpHost server, Context context) {
    client.setThreadPool((ThreadPoolExecutor)threadPool);
    this.server = server;
    client.setBaseURL(this.server.toURI());
    this.context = context;
  }


  /**
   * Post an event to NG Pipes
   * 
   * @param jsonPayload - Event payload
   */
  @Override
  public void send(String jsonPayload, AsyncHttpResponseHandler responseHandler) throws Exception {
    // Checked under the same lock as startClosing; once closed, the message is logged and
    // discarded without an error.
    synchronized (this) {
      if(this.threadPool.isShutdown()) {
        MLog.i("NGPipesSender", "Closed. Dropping message:" + jsonPayload);
        return;
      }
    }

    HttpEntity entity = new StringEntity(jsonPayload, "utf-8");

    HttpRequest sendRequest = new HttpRequest();
    sendRequest.setMethod("POST");
    sendRequest.setBody(entity);
    sendRequest.setPath("/pipes/r.2/bulk_record_stats");
    sendRequest.setHeader("X-Ngpipes-Api", "1.0");
    sendRequest.setHeader("If-None-Match", "0");
    client.sendRequest(sendRequest, responseHandler);
  }


  @Override
  public void startClosing() throws Exception {
    synchronized(this) {
      this.threadPool.shutdown();
    }
  }


  @Override
  public boolean waitUntilClosed(long timeOutMillis) throws Exception {
    // startClosing must come first, otherwise this throws instead of waiting; it returns false if
    // the pool has not terminated within the timeout.
    if(!this.threadPool.isShutdown()) {
      throw new Exception("NGPipesSender has not been closed.");
    } else {
      return this.threadPool.awaitTermination(timeOutMillis, TimeUnit.MILLISECONDS);
    }
  }


  @Override
  synchronized public boolean isOpen() {
    return !this.threadPool.isShutdown();
  }

}
