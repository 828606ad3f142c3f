package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.NotificationEvent;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * Shard for Activities that are opened when a Push is clicked (when the intent has ralnevan data).
  * 
  * If the intent has an "extra" property called "__ralnevan_intent" with the ralnevan data, a
  * notification event is reported.
  */
public class NotificationActivityShard extends ActivityLifeCycleListener {

	/**
	 * This is null when the no-argument constructor is used, and the shard then never
	 * unsubscribes.
	 */
	private ActivityLifeCycleEmitter emitter;

	public NotificationActivityShard() {
		super();
	}

	public NotificationActivityShard(ActivityLifeCycleEmitter emitter) {
		super();
		this.emitter = emitter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, Activity context) {
		super.onCreate(savedInstanceState, context);
		onNewIntent(context.getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents carrying the __ralnevan_intent bundle are reported. Any other intent only
		// leads to unsubscribing below.
		if (intent != null && intent.hasExtra("__ralnevan_intent")) {
			Bundle ralnevanIntent = intent.getBundleExtra("__ralnevan_intent");
			JSONObject json = new JSONObject();
			// Every bundle entry is copied. A value that JSONObject rejects is logged and skipped,
			// and the remaining entries are still copied.
			for (String key : ralnevanIntent.keySet()) {
			    Object value = ralnevanIntent.get(key);
				try {
					json.put(key, value);
				} catch (JSONException e) {
					MLog.e("NotificationActivityShard",
							"Received JSONException", e);
				}
			}
            try {
                // Fall back to "message" or the payload's "aps" entry when no "alert" is present
                if (!json.has("alert") && json.has("message")) {
                    json.put("alert", json.get("message"));
                }
                if (ralnevanIntent.containsKey("payload")) {
                    // The payload must be a JSON string. A parse failure skips the rest of the
                    // fallbacks but keeps the fields already set, and the event is still reported.
                    JSONObject payload = new JSONObject(ralnevanIntent.getString("payload"));
                    if (payload.has("aps")) { // iOS
                        JSONObject aps = new JSONObject(payload.getString("aps"));
                        if (!json.has("alert") && aps.has("alert")) {
                            json.put("alert", aps.get("alert"));
                        }
                    }
                    // Values from the bundle win, and payload's pcid is used only when the bundle
                    // has none.
                    if (!json.has("pcid") && payload.has("pcid")) {
                        json.put("pcid", payload.get("pcid"));
                    }
                }
            } catch (JSONException e2) {
                MLog.e("NotificationActivityShard",
                        "Received JSONException", e2);
            }
            
			try {
			    // Nothing is reported when no event reporter exists.
			    if(RalnevanImpl.__private.getRalnevanEventReporter() != null)
			        RalnevanImpl.__private.getRalnevanEventReporter().report(new NotificationEvent(json));

			} catch (IEventReporter.EventReportException e) {
				MLog.e("NotificationActivityShard",
						"Received EventReportException", e);
			}
		}
		// Unsubscribes after the first intent, whether or not it carried the bundle. This is safe
		// during dispatch because the emitter's list is copy-on-write.
		if(emitter!=null) {
			emitter.removeListener(this);
		}
	}

}
