package com.selvolix.gamejs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.gl.GameJSView;
import com.selvolix.gamejs.ui.RelativeLayoutForSplash;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class GameJSActivityTest {

    /** The splash's progress text, or null when no splash is on screen. */
    public static String splashText(GameJSActivity activity) {
        ViewGroup root = activity.getRootLayout();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof RelativeLayoutForSplash) {
                return ((TextView) ((ViewGroup) child).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    /**
     * No GL surface is ever made under Robolectric: keep GL capabilities as a device would have
     * kept them, so GLCapability answers at once from its cache.
     */
    public static void cacheGLCapabilities() {
        for (int version = 1; version <= 2; version++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("com.ralnevan.gl" + version, Context.MODE_PRIVATE).edit()
                    .putBoolean(Build.VERSION.INCREMENTAL + "_GLCAPS", true)
                    .putInt(version == 1 ? GLCapability.CAPKEY_MAX_TEXTURE_SIZE : GLCapability.CAPKEY_MAX_TEXTURE_SIZE_ES2, 2048)
                    .commit();
        }
    }

    /**
     * Plays the GL thread's part: the game view's surface is made, so the engine's events go to
     * the GL thread from now on (under Robolectric no surface is ever made).
     */
    public static void glSurfaceCreated(GameJSActivity activity) throws Exception {
        GameJSView view = (GameJSView) activity.getRootLayout().getChildAt(0);
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        ((GLSurfaceView.Renderer) renderer.get(view)).onSurfaceCreated(null, null);
        for (int i = 0; i < 100 && !view.isUsingGLThreadQueue(); i++) {
            Thread.sleep(50);
        }
        assertTrue(view.isUsingGLThreadQueue());
    }

    /** Runs r on a thread of its own, as the engine calls Java, then lets the UI thread run. */
    public static void onEngineThread(Runnable r) throws InterruptedException {
        Thread engine = new Thread(r);
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsShowsTheSplashAndRunsItsLifecycle() throws Exception {
        cacheGLCapabilities();
        ActivityController<GameJSActivity> controller = Robolectric.buildActivity(GameJSActivity.class).setup();
        GameJSActivity activity = controller.get();

        assertSame(activity, GameJSActivity.getActivity());
        assertSame(activity.getRootLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(activity.getRootLayout().getChildAt(0) instanceof GameJSView);
        assertEquals("Initializing", splashText(activity));
        // The engine was started on its thread with the app's package.
        assertEquals(activity.getPackageCodePath(), ShadowNgJNI.await("start "));

        controller.pause().resume().pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
