package com.ralnevan.ww.android.network.util;

import android.content.Context;

import com.ralnevan.ww.android.network.HttpRequest;

import java.util.concurrent.Semaphore;

/**
 * Responsible for persisting requests.
 */
public class RequestStorage {
  
private RequestDatabaseHelper dbHelper;
/**
 * A single permit, so only one caller at a time can hold the read lock. tryAcquireReadLock never
 * blocks.
 */
private Semaphore readLock = new Semaphore(1);
  
  /**
 * Construct.
 * 
 * @param context current application context
 * @param helper Database wrapper for reading  data from; a new one is created if null
 */
  public RequestStorage(Context context, RequestDatabaseHelper helper) {
		if(helper == null){
			this.dbHelper = new RequestDatabaseHelper(context);
		}
		else{
			this.dbHelper = helper;
		}
  }
  
  public boolean tryAcquireReadLock() {
	  return readLock.tryAcquire(1);
  }
  
  public void releaseReadLock() {
	  // Semaphore.release does not check ownership, so releasing without holding the permit adds
	  // an extra permit.
	  readLock.release();
  }
  
  // "bank" gets priority 0, "analytics" 1, everything else 2
  private int getPriority(String type) {
      // Lower values are read first by getRequest.
      return ("bank".equals(type) ? 0 : ("analytics".equals(type) ? 1 : 2));
  }
    
  public void updateDatabase(final String type) {
      // The merge runs on a new thread each time. Calls are serialized only by the helper's
      // synchronized methods.
      new Thread(new Runnable() {
      public void run() {
        dbHelper.updateIfNecessary(type);
      }
    }).start();
  }

  /**
   * Add a HttpRequest to the database.
   * 
   * @param type a serialized type of request
   * @param value the HttpRequest in question to persist.
   */
  public void addRequest(String type, HttpRequest value) {
    // The placeholder id -1 is replaced by putRecord with the id of the inserted row.
    RequestRecord record = new RequestRecord(-1, getPriority(type), type, value);
    dbHelper.putRecord(record);
  }
  
  /**
   * Add a serialized HttpRequest to the database.
   * 
   * @param type a serialized type of request
   * @param value the serialized HttpRequest string in question to persist.
   */
  public void addRequest(String type, String value) {
    RequestRecord record = new RequestRecord(-1, getPriority(type), type, value);
    dbHelper.putRecord(record);
  }
  
  public void appendToOrInsertRecordPayload(String messageType, String messagePayload, int maxPayloadLength) {
      // The result code from the helper is discarded.
      this.dbHelper.appendToOrInsertRecordPayload(messageType, messagePayload, maxPayloadLength);
  }

  
  /**
   * Gets the request with the highest priority from the database.
   */
  public RequestRecord getRequest() {
    return dbHelper.getHighestPriorityRecord();
  }

  /**
   * Gets the next request with the highest priority from the database.
   */
  public RequestRecord getNextRequest() {
    return dbHelper.getNextHighestPriorityRecord();
  }
  

  /**
   * Deletes a request from the database.
   * 
   * @param id database id of the request which needs to be deleted.
   */
  public void deleteRequest(int id) {
    dbHelper.deleteRecord(id);
  }

  /**
   * Deletes a request from the database.
   * 
   * @param record the database id will be fetched out of this RequestRecord
   */
  public void deleteRequest(RequestRecord record) {
    deleteRequest(record.getId());
  }	
  
  // No-op.
  public void purge() {
  }

  public void closeDatabase()
  {
      dbHelper.close();
  }
}
