/*
 * Pairs a notification id and published timestamp with an optional RemoteNotificationPayload.
 * fromJSON reads the keys "id" and "published", while toJson and updateWithJsonObjectFromTunnel
 * use "responseId" and "publishedTimestamp", so the two formats are not interchangeable. getId,
 * getUid and getResponseId, with their setters, all share the one id field.
 */
package com.ralnevan.global.android.data;

import android.util.Log;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class RemoteNotificationResponse implements TunnelTransmittable {
  private static final String TAG = "RemoteNotificationResponse";

  private String id;
  private RemoteNotificationPayload payload;
  private String publishedTimestamp;

  public RemoteNotificationResponse() {
    super();
  }

  public RemoteNotificationResponse(String id, RemoteNotificationPayload payload, String publishedTimestamp) {
    super();
    this.id = id;
    this.payload = payload;
    this.publishedTimestamp = publishedTimestamp;
  }

  /**
   * Same as getUid()
   * @return id
   */
  public String getId() {
    return this.id;
  }

  /**
   * Same as setUid()
   * @param id id
   */
  public void setId(String id) {
    this.id = id;
  }

  public String getUid() {
    return this.id;
  }

  public void setUid(String id) {
    this.id = id;
  }

  public String getResponseId() {
    return this.id;
  }

  public void setResponseId(String id) {
    this.id = id;
  }

  public RemoteNotificationPayload getPayload() {
    return this.payload;
  }

  public void setPayload(RemoteNotificationPayload payload) {
    this.payload = payload;
  }

  public String getPublishedTimestamp() {
    return this.publishedTimestamp;
  }

  public void setPublishedTimestamp(String publishedTimestamp) {
    this.publishedTimestamp = publishedTimestamp;
  }

  public static RemoteNotificationResponse fromJSON(JSONObject jsonResponse) throws JSONException {
    // "payload" is optional and gives a null payload when missing, but a missing "id" or
    // "published" makes getString throw JSONException.
    RemoteNotificationPayload payload = RemoteNotificationPayload.fromJSON(jsonResponse.optJSONObject("payload"));
    return new RemoteNotificationResponse(jsonResponse.getString("id"), payload,
                                          jsonResponse.getString("published"));
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("responseId", this.id);
      json.put("publishedTimestamp", this.publishedTimestamp);

      if (this.payload != null) {
        // The payload goes in as its tunnel string, not as a nested JSON object.
        json.put("payload", payload.toJsonStringForTunnel());
      }
    } catch (JSONException e) {
      Log.e(TAG, "Error creating json: ", e);
    }

    return json;
  }

  @Override
  public String toJsonStringForTunnel() {
    return TunnelTransmittableUtil.generateStringForTunnel("RemoteNotificationResponse",
                                                           this.toJson());
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject json) {
    try {
      // The id is assigned before the timestamp is read, so a missing "publishedTimestamp" throws
      // with the id already changed and the payload untouched.
      this.id = json.getString("responseId");
      this.publishedTimestamp = json.getString("publishedTimestamp");
      // The payload is read only as a nested JSON object; an absent or non-object value clears it
      // to null.
      JSONObject payloadJson = json.optJSONObject("payload");
      if (payloadJson != null) {
        this.payload = new RemoteNotificationPayload();
        this.payload.updateWithJsonObjectFromTunnel(payloadJson);
      } else {
        this.payload = null;
      }
    } catch (JSONException e) {
      // Wraps the checked exception so the method keeps the interface's signature; callers get an
      // unchecked failure.
      throw new RuntimeException(e);
    }
  }
}
