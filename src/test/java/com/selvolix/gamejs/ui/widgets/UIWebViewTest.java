package com.selvolix.gamejs.ui.widgets;

import static com.selvolix.gamejs.activity.GameJSActivityTest.onEngineThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;
import com.selvolix.gamejs.ui.Commands;
import com.selvolix.gamejs.ui.JSWebViewAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import testsupport.PlatformTestRunner;

/** The game's web view widget; Robolectric's WebView plays the page load to its client. */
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

        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        com.selvolix.gamejs.gl.GameJSView gv = (com.selvolix.gamejs.gl.GameJSView) activity.getRootLayout().getChildAt(0);
        java.lang.reflect.Field pq = com.selvolix.gamejs.NgEngine.class.getDeclaredField("mPreQueue"); pq.setAccessible(true);
        java.lang.reflect.Field mv = com.selvolix.gamejs.NgEngine.class.getDeclaredField("mView"); mv.setAccessible(true);
        System.err.println("DBG ready=" + gv.isReadyToQueueEvents() + " gl=" + gv.isUsingGLThreadQueue() + " pre=" + pq.get(com.selvolix.gamejs.NgEngine.getInstance()) + " same=" + (mv.get(com.selvolix.gamejs.NgEngine.getInstance()) == gv) + " client=" + shadowOf(view).getWebViewClient());
        com.selvolix.gamejs.NgEngine.getInstance().queueEvent(() -> System.err.println("DBG ran on " + Thread.currentThread().getName()));
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        Thread.sleep(1000);
        System.err.println("DBG calls " + ShadowNgJNI.calls);
        JSONObject started = new JSONObject(ShadowNgJNI.await("event "));
        assertEquals("startload", started.getString("event"));
        assertEquals(url, started.getString("url"));
        JSONObject loaded = new JSONObject(ShadowNgJNI.await("event "));
        assertEquals("pageload", loaded.getString("event"));
        assertEquals("false", loaded.getString("canGoBack"));

        // A file outside the game's root is blanked.
        shadowOf(view).getWebViewClient().onLoadResource(view, "file:///data/other/secret.html");
        assertEquals("<html></html>", shadowOf(view).getLastLoadData().data);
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
