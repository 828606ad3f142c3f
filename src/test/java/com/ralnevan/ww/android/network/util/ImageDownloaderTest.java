package com.ralnevan.ww.android.network.util;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class ImageDownloaderTest {

	@Test
	public void aCookieFollowsARedirectOnlyOnItsOwnHost() throws Exception {
		// Each image redirects: /a to another host (127.0.0.1), /c to its own host (localhost).
		final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final int port = server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			cookies.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			if (path.equals("/a") || path.equals("/c")) {
				String host = path.equals("/a") ? "127.0.0.1" : "localhost";
				exchange.getResponseHeaders().add("Location", "http://" + host + ":" + port + path + "-moved");
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			for (String path : new String[] { "/a", "/c" }) {
				new ImageDownloader().download("http://localhost:" + port + path,
						new ImageView(RuntimeEnvironment.getApplication()), "session=s1", null, null);
			}
			SignIn.waitFor(() -> cookies.size() == 4);
		} finally {
			server.stop(0);
		}

		assertEquals("session=s1", cookies.get("/a"));
		assertEquals("null", cookies.get("/a-moved"));
		assertEquals("session=s1", cookies.get("/c-moved"));
	}
}
