package platformserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the platform's analytics pipe, part of the stand-in platform server: it keeps each
 * event of a bulk_record_stats batch (JSON objects, one a line) in the order received.
 */
final class Analytics {
	final List<String> events = new ArrayList<String>();
	boolean accepting = true;

	void routes(PlatformServer.Router r) {
		r.add("POST", "pipes/r\\.2/bulk_record_stats", false, this::record);
	}

	private PlatformServer.Response record(PlatformServer.Call c) throws Exception {
		if (!accepting) {
			// The SDK keeps a batch the pipe refused with a failure status and sends it again.
			return PlatformServer.refuse(503, 503, "The analytics pipe is not accepting batches");
		}
		List<String> batch = new ArrayList<String>();
		for (String line : c.body.split("\r\n")) {
			if (!line.trim().isEmpty()) {
				batch.add(new JSONObject(line).toString());
			}
		}
		events.addAll(batch);
		return PlatformServer.ok(new JSONObject().put("success", true).put("recorded", batch.size()));
	}
}
