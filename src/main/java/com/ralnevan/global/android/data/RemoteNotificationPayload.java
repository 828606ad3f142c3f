/*
 * Holds a remote notification's message, collapse key, style and icon URL, plus a string-to-string
 * extras map that also stores the sound and badge. It converts to and from two JSON shapes: toJson
 * and fromJSON nest extras as an "extras" object, while the tunnel methods write a flat dictionary
 * with extras split under "extraKeys" and "extraValues". Payloads filled by fromJSON or
 * updateWithJsonObjectFromTunnel hold "" rather than null for absent string fields, so a later
 * toJson writes those keys.
 */
package com.ralnevan.global.android.data;

import android.util.Log;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class RemoteNotificationPayload implements TunnelTransmittable {
  private static final String TAG = "RemoteNotificationPayload";

  private String message;
  private String collapseKey;
  private String style;
  private String iconUrl;

  /**
   * Starts empty, never null; updateWithJsonObjectFromTunnel swaps in a whole new map.
   */
  private Map<String, String> extras = new HashMap<String, String>();

  public RemoteNotificationPayload() {
  }

  public String getMessage() {
    return this.message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getSound() {
    return this.extras.get("sound");
  }

  public void setSound(String sound) {
    this.extras.put("sound", sound);
  }

  public int getBadge() {
    // The badge is kept as a string in extras, so "3" gives 3, an absent key gives -1, and a
    // non-numeric value stored via putExtra makes parseInt throw NumberFormatException.
    String value = this.extras.get("badge");
    return (value != null ? Integer.parseInt(value) : -1);
  }

  public void setBadge(int badge) {
    this.extras.put("badge", String.valueOf(badge));
  }

  public String getCollapseKey() {
    return this.collapseKey;
  }

  public void setCollapseKey(String collapseKey) {
    this.collapseKey = collapseKey;
  }

  public String getStyle() {
    return this.style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public String getIconUrl() {
    return this.iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public List<String> getExtrasKeys() {
    // Copies the keys into a new list, so changing the list leaves extras untouched; order follows
    // the HashMap's iteration order.
    return Collections.list(Collections.enumeration(this.extras.keySet()));
  }

  /**
   * Same as getExtrasKeys()
   * @return extras keys
   */
  public List<String> getExtraKeys() {
    return getExtrasKeys();
  }

  public List<String> getExtrasValues() {
    return Collections.list(Collections.enumeration(this.extras.values()));
  }

  /**
   * Same as getExtrasValues()
   * @return extras values
   */
  public List<String> getExtraValues() {
    return getExtrasValues();
  }

  public void putExtra(String key, String value) {
    this.extras.put(key, value);
  }

  public void removeExtra(String key) {
    this.extras.remove(key);
  }

  /**
   * Returns the live map rather than a copy, so edits through it change this payload.
   */
  public Map<String, String> getExtras() {
    return this.extras;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // An empty extras map writes no "extras" key, and each null field below is left out rather
      // than written.
      if (extras != null && extras.size() > 0) {
        JSONObject jsonExtras = new JSONObject();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
          jsonExtras.put(entry.getKey(), entry.getValue());
        }
        json.put("extras", jsonExtras);
      }
      if (message != null) {
        json.put("message", this.message);
      }
      if (collapseKey != null) {
        json.put("collapseKey", this.collapseKey);
      }
      if (style != null) {
        json.put("style", this.style);
      }
      if (iconUrl != null) {
        json.put("iconUrl", this.iconUrl);
      }
    } catch (JSONException e) {
      Log.e(TAG, "Error creating json: ", e);
    }

    return json;
  }

  public static RemoteNotificationPayload fromJSON(JSONObject json) {
    RemoteNotificationPayload payload = null;
    // A null input yields null; RemoteNotificationResponse.fromJSON relies on this when "payload"
    // is absent.
    if (json == null) {
      return payload;
    }

    payload = new RemoteNotificationPayload();
    // The optString calls below without a fallback also give "" for a missing key, so none of
    // these fields end up null.
    payload.setMessage(json.optString("message", ""));
    String value = json.optString("collapseKey");
    payload.setCollapseKey(value);

    value = json.optString("style");
    payload.setStyle(value);

    value = json.optString("iconUrl");
    payload.setIconUrl(value);

    JSONObject extras = json.optJSONObject("extras");
    if (extras != null) {
      Iterator<String> extrasKeys = extras.keys();
      while (extrasKeys.hasNext()) {
        String key = extrasKeys.next();
        // optString turns a non-string extra into text, so a number 5 is stored as "5".
        value = extras.optString(key);
        payload.putExtra(key, value);
      }
    }

    return payload;
  }

  @Override
  public String toJsonStringForTunnel() {
    HashMap<String, Object> dictionary = new HashMap<String, Object>();

    dictionary.put("message", this.message);
    dictionary.put("collapseKey", this.collapseKey);
    dictionary.put("style", this.style);
    dictionary.put("iconUrl", this.iconUrl);
    // Badge and sound are fixed at -1 and null here whatever extras holds; their actual values
    // travel inside the extras arrays.
    dictionary.put("badge", -1);
    dictionary.put("sound", null);
    TunnelTransmittableUtil.mapToTwoArrays(this.extras, dictionary, "extraKeys", "extraValues");

    return TunnelTransmittableUtil.generateStringForTunnel("RemoteNotificationPayload", dictionary);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    this.message = jsonObject.optString("message");
    this.collapseKey = jsonObject.optString("collapseKey");
    this.style = jsonObject.optString("style");
    this.iconUrl = jsonObject.optString("iconUrl");
    // Replaces the whole extras map, dropping earlier entries, sound and badge included.
    this.extras = TunnelTransmittableUtil.mapFromTwoArrays(jsonObject, "extraKeys", "extraValues");
  }
}
