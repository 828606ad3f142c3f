package platformserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's push device-token record, part of the stand-in platform server: the
 * signed-in user's POST opensocial/remote_notification/@me/@self/@app (token, provider, utc_offset,
 * locale) keeps that device's push token for the user.
 */
public final class Push {
	private static Push current;

	/** Each user's last device registration (the fields sent), by user id. */
	final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();

	void routes(PlatformServer.Router r) {
		current = this;
		r.add("POST", "opensocial/remote_notification/@me/@self/@app", true, this::register);
	}

	private PlatformServer.Response register(PlatformServer.Call c) throws Exception {
		String token = c.p("token");
		if (token == null || token.isEmpty() || c.p("provider") == null) {
			return PlatformServer.error(Accounts.INVALID, "token and provider are required");
		}
		JSONObject device = new JSONObject().put("token", token).put("provider", c.p("provider"))
				.put("utc_offset", c.p("utc_offset")).put("locale", c.p("locale"));
		devices.put(c.session.user.id, device);
		return PlatformServer.ok(new JSONObject(device.toString()).put("success", true).put("user_id", c.session.user.id));
	}

	/** The device token the server keeps for this user, or null. */
	public static String deviceToken(String userId) {
		synchronized (PlatformServer.class) {
			JSONObject device = current.devices.get(userId);
			return device == null ? null : device.optString("token");
		}
	}
}
