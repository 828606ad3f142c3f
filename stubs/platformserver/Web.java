package platformserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's web host (sandbox.web.platform.example and the other modes' web
 * hosts), part of the stand-in platform server. It holds the files under stubs/platformserver/web/
 * and serves:
 * - the web view sitemap, GET android/4/&lt;lang&gt;/sitemap.json (JSON; a language it holds no
 *   sitemap for is an error 404);
 * - the experiences' pages, GET android/4/&lt;lang&gt;/&lt;page&gt; (a page it doesn't hold answers
 *   HTTP 404: the SDK pings a page and only a 2xx counts);
 * - the web dialogs, GET &lt;action&gt;/&lt;appKey&gt;/&lt;sdk&gt;/&lt;os&gt;/&lt;model&gt;?locale=...,
 *   one page (dialog.html) that it fills with the action, app key and locale it was sent.
 */
public final class Web {
	private static final File ROOT = new File("stubs/platformserver/web");
	private static final String ACTIONS = "nativeTest|promotions|login|logout|userUpgrade|bank|debit|profile|community";

	private static Web current;

	/** Path under web/ (e.g. android/4/en/sitemap.json) to the file's text. */
	private final Map<String, String> files = new HashMap<String, String>();

	Web() {
		load(ROOT, "");
	}

	private void load(File dir, String prefix) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				load(f, prefix + f.getName() + "/");
			} else {
				try {
					files.put(prefix + f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException("Can't read " + f, e);
				}
			}
		}
	}

	void routes(PlatformServer.Router r) {
		current = this;
		r.add("GET", "android/4/([^/]+)/sitemap\\.json", false, this::sitemap);
		r.add("GET", "android/4/([^/]+)/(.+)", false, this::page);
		r.add("GET", "(" + ACTIONS + ")/([^/]+)/([^/]+)/([^/]+)/([^/]+)", false, this::dialog);
	}

	private PlatformServer.Response sitemap(PlatformServer.Call c) throws Exception {
		String sitemap = files.get(c.path);
		if (sitemap == null) {
			return PlatformServer.error(404, "No sitemap for language " + c.group(1));
		}
		return PlatformServer.ok(new JSONObject(sitemap));
	}

	private PlatformServer.Response page(PlatformServer.Call c) {
		String page = files.get(c.path);
		if (page == null) {
			return PlatformServer.refuse(404, 404, "No such page: " + c.path);
		}
		return new PlatformServer.Response(200, page);
	}

	private PlatformServer.Response dialog(PlatformServer.Call c) {
		String locale = c.p("locale") == null ? "" : c.p("locale");
		return new PlatformServer.Response(200, files.get("dialog.html")
				.replace("{{action}}", c.group(1))
				.replace("{{appKey}}", c.group(2))
				.replace("{{locale}}", locale));
	}

	/** Takes a file (a path under web/, e.g. android/4/en/sitemap.json) off the host until the next reset. */
	public static void remove(String path) {
		synchronized (PlatformServer.class) {
			current.files.remove(path);
		}
	}
}
