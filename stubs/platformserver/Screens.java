package platformserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's avatar calls, part of the stand-in platform server: the badge
 * catalogue the avatar picker lists (GET badges) and each user's uploaded photo (DELETE and POST
 * users/&lt;id&gt;/photo). Choosing a badge itself is a user update (Accounts).
 */
final class Screens {
	/** The host the badge icons live on (the sandbox assets server). */
	static final String ASSETS = "assets-sandbox.platform.example";

	/** Badge ids in the catalogue; badge 1 is everyone's default. */
	final List<Integer> badges = new ArrayList<Integer>(List.of(1, 2, 3, 4));
	/** A user's photo URL by user id. */
	final Map<String, String> photos = new LinkedHashMap<String, String>();
	private int uploads;

	void routes(PlatformServer.Router r) {
		r.add("GET", "badges", false, this::badges);
		r.add("DELETE", "users/([^/]+)/photo", true, this::deletePhoto);
		r.add("POST", "users/([^/]+)/photo", true, this::uploadPhoto);
	}

	static String iconUrl(int badge) {
		return String.format("http://%s/system/badges/icons/000/000/%03d/small/%d.png", ASSETS, badge, badge);
	}

	private PlatformServer.Response badges(PlatformServer.Call c) throws Exception {
		JSONArray list = new JSONArray();
		for (int badge : badges) {
			list.put(new JSONObject().put("id", badge).put("icon_url", iconUrl(badge)));
		}
		return PlatformServer.ok(new JSONObject().put("list", new JSONArray().put(new JSONObject().put("badges", list))));
	}

	private PlatformServer.Response deletePhoto(PlatformServer.Call c) throws Exception {
		if (!c.session.user.id.equals(c.group(1))) {
			return PlatformServer.error(PlatformServer.FORBIDDEN, "A user can only change itself");
		}
		boolean had = photos.remove(c.group(1)) != null;
		return PlatformServer.ok(new JSONObject().put("success", true).put("deleted", had));
	}

	private PlatformServer.Response uploadPhoto(PlatformServer.Call c) throws Exception {
		if (!c.session.user.id.equals(c.group(1))) {
			return PlatformServer.error(PlatformServer.FORBIDDEN, "A user can only change itself");
		}
		if (!c.body.contains("name=\"photo\"")) {
			return PlatformServer.error(Accounts.INVALID, "No photo was sent");
		}
		String url = "http://" + ASSETS + "/system/photos/" + c.group(1) + "/" + (++uploads) + ".png";
		photos.put(c.group(1), url);
		return PlatformServer.ok(new JSONObject().put("success", true).put("photo_url", url));
	}
}
