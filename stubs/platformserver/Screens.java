package platformserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's avatar calls, part of the stand-in platform server: the badge
 * catalogue the avatar picker lists (GET badges) and each user's uploaded photo (DELETE and POST
 * users/&lt;id&gt;/photo). Choosing a badge itself is a user update (Accounts). It also stands in
 * for the assets host on plain http (port 80): a badge's icon is the PNG file
 * stubs/platformserver/badges/&lt;id&gt;.png, an uploaded photo the bytes that were uploaded.
 */
public final class Screens {
	/** The host the badge icons live on (the sandbox assets server). */
	static final String ASSETS = "assets-sandbox.platform.example";
	private static final File ICONS = new File("stubs/platformserver/badges");
	private static final Pattern ICON = Pattern.compile("/system/badges/icons/\\d{3}/\\d{3}/\\d{3}/small/(\\d+)\\.png");

	private static Screens current;

	/** Badge ids in the catalogue; badge 1 is everyone's default. */
	final List<Integer> badges = new ArrayList<Integer>();
	/** A user's photo URL by user id. */
	final Map<String, String> photos = new LinkedHashMap<String, String>();
	/** The uploaded photos' bytes by URL. */
	final Map<String, byte[]> photoFiles = new LinkedHashMap<String, byte[]>();
	private int uploads;

	void routes(PlatformServer.Router r) {
		current = this;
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
		String had = photos.remove(c.group(1));
		photoFiles.remove(had);
		return PlatformServer.ok(new JSONObject().put("success", true).put("deleted", had != null));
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
		// The photo part's bytes run from the end of its headers to the next boundary line.
		String raw = new String(c.bytes, StandardCharsets.ISO_8859_1);
		int start = raw.indexOf("\r\n\r\n", raw.indexOf("name=\"photo\"")) + 4;
		int end = raw.indexOf("\r\n" + raw.substring(0, raw.indexOf("\r\n")), start);
		photoFiles.put(url, Arrays.copyOfRange(c.bytes, start, end));
		return PlatformServer.ok(new JSONObject().put("success", true).put("photo_url", url));
	}

	/** Answers a GET on the assets host (plain http): a badge icon's file, or an uploaded photo. */
	static void asset(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getRawPath();
		byte[] bytes;
		synchronized (PlatformServer.class) {
			bytes = current.photoFiles.get("http://" + host + path);
		}
		Matcher m = ICON.matcher(path);
		File icon = m.matches() ? new File(ICONS, m.group(1) + ".png") : null;
		if (bytes == null && ASSETS.equals(host) && icon != null && icon.isFile()) {
			bytes = Files.readAllBytes(icon.toPath());
		}
		int status = bytes == null ? 404 : 200;
		ex.getResponseHeaders().set("Content-Type", bytes == null ? "application/json; charset=utf-8" : "image/png");
		if (bytes == null) {
			bytes = PlatformServer.refuse(404, 404, "No such file: " + path).body.getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// What tests may tell the server (only JDK types, as in PlatformServer).

	/** Adds a badge to the catalogue the avatar picker lists. */
	public static void addBadge(int id) {
		synchronized (PlatformServer.class) {
			current.badges.add(id);
		}
	}
}
