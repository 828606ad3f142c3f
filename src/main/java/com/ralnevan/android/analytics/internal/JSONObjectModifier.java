/*
 * Callback that edits a JSONObject in place and may throw JSONException.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONObjectModifier {
  void modify(JSONObject json) throws JSONException;
}
