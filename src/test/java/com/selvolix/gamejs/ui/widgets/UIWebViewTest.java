package com.selvolix.gamejs.ui.widgets;

import static com.selvolix.gamejs.activity.GameJSActivityTest.onEngineThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebViewClient;

import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;
import com.selvolix.gamejs.ui.Commands;
import com.selvolix.gamejs.ui.JSWebViewAdapter;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import testsupport.PlatformTestRunner;

/** The game's web view widget; the test plays the WebView's part in calling its client. */
@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class UIWebViewTest {

    @Test
    public void loadsFromTheSandboxAndReportsLoadEvents() throws Exception {
        GameJSActivityTest.cacheGLCapabilities();
        GameJSActivity activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
        GameJSActivityTest.glSurfaceCreated(activity);
        onEngineThread(() -> NgJNI.setGame("puzzle"));

        UIWebView view = new UIWebView(activity);
        new JSWebViewAdapter(Commands.getInstance(), view);
        view.loadDocument("help/index.html");
        String url = "file://" + activity.getRepo() + "/puzzle/help/index.html";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        JSONObject started = new JSONObject(ShadowNgJNI.await("event "));
        assertEquals("startload", started.getString("event"));
        assertEquals(url, started.getString("url"));
        JSONObject loaded = new JSONObject(ShadowNgJNI.await("event "));
        assertEquals("pageload", loaded.getString("event"));
        assertEquals("false", loaded.getString("canGoBack"));

        // A resource without a scheme is loaded.
        client.onLoadResource(view, "images/logo.png");
        assertNull(shadowOf(view).getLastLoadData());

        // A file outside the game's root is blanked.
        client.onLoadResource(view, "file:///data/other/secret.html");
        assertEquals("<html></html>", shadowOf(view).getLastLoadData().data);
    }

    @Test
    public void downloadOfANameAlreadyInDownloadsGetsANumber() throws Exception {
        GameJSActivityTest.cacheGLCapabilities();
        GameJSActivity activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        new File(downloads, "manual.pdf").createNewFile();

        DownloadListener listener = shadowOf(new UIWebView(activity)).getDownloadListener();
        // On a thread of its own, so that a name search that never ends fails the test instead
        // of hanging it.
        Thread download = new Thread(() -> listener.onDownloadStart("https://example.com/help/manual.pdf", "agent", "", "application/pdf", 1000));
        download.setDaemon(true);
        download.start();
        download.join(10000);
        assertFalse("the download found no free name", download.isAlive());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test's only download: Robolectric's download manager numbers them from 0.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("manual - 1.pdf", shadowOf(request).getDestination().getLastPathSegment());
    }

    @Test
    public void noDocumentBeforeTheEngineNamesTheGame() throws Exception {
        GameJSActivityTest.cacheGLCapabilities();
        GameJSActivity activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
        GameJSActivity.setSandboxRoot("");
        try {
            new UIWebView(activity).loadDocument("index.html");
            fail();
        } catch (Exception expected) {
            assertEquals("UIWebView cannot get Sandbox Root", expected.getMessage());
        }
    }
}
