package com.selvolix.gamejs;

import static com.selvolix.gamejs.activity.GameJSActivityTest.onEngineThread;
import static com.selvolix.gamejs.activity.GameJSActivityTest.splashText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.PlatformTestRunner;

/** The engine's calls into Java (NgJNI), made from the engine's thread. */
@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class EngineCallsTest {

    GameJSActivity activity;

    @Before
    public void startGame() {
        GameJSActivityTest.cacheGLCapabilities();
        activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
    }

    @Test
    public void bootPhasesSetTheSplashText() throws Exception {
        onEngineThread(() -> NgJNI.enteredBootPhase(0));
        assertEquals("Initializing...", splashText(activity));
        onEngineThread(() -> NgJNI.enteredBootPhase(1));
        assertEquals("Preparing GameJS...", splashText(activity));
        onEngineThread(() -> NgJNI.enteredBootPhase(2));
        assertEquals("Removing unnecessary files...", splashText(activity));
        // An unknown phase is only logged.
        onEngineThread(() -> NgJNI.enteredBootPhase(7));
        assertEquals("Removing unnecessary files...", splashText(activity));

        onEngineThread(() -> { try { NgJNI.setViewLoaded(); } catch (Exception e) { throw new RuntimeException(e); } });
        assertNull(splashText(activity));
    }

    @Test
    public void alertFromTheEngineReportsTheChoice() throws Exception {
        onEngineThread(() -> NgJNI.showJSAssert("x is undefined"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Assertion", shadowOf(dialog).getTitle().toString());
        assertEquals("x is undefined", shadowOf(dialog).getMessage().toString());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ShadowNgJNI.await("assertDone"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyGoesThroughTheEngineToTheActivity() throws Exception {
        GameJSActivityTest.glSurfaceCreated(activity);
        activity.onBackPressed();
        ShadowNgJNI.await("key " + KeyEvent.KEYCODE_BACK + " " + NgJNI.KEY_DOWN);
        ShadowNgJNI.await("key " + KeyEvent.KEYCODE_BACK + " " + NgJNI.KEY_UP);
        assertFalse(activity.isFinishing());

        onEngineThread(() -> NgJNI.handleBack());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceNumbersNameTheManifestsServices() throws Exception {
        // The system runs the heartbeat service, the manifest's third service (after
        // RetryTransactionService and RalnevanBankMessagingService).
        ActivityManager.RunningServiceInfo heartbeat = new ActivityManager.RunningServiceInfo();
        heartbeat.service = new ComponentName(activity, "com.ralnevan.ww.android.analytics.HeartbeatService");
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(heartbeat));

        final boolean[] running = new boolean[4];
        onEngineThread(() -> {
            for (int n = 0; n < running.length; n++) {
                running[n] = NgJNI.getIsServiceRunning(n);
            }
        });
        assertFalse(running[0]);
        assertFalse(running[1]);
        assertTrue(running[2]);
        // Past the manifest's services: no class.
        assertFalse(running[3]);
    }

    @Test
    public void urlAndIntentLaunchesReachTheActivity() throws Exception {
        onEngineThread(() -> assertTrue(NgJNI.launchURL("https://example.com/news")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());

        onEngineThread(() -> NgJNI.launchActivity("intent:#Intent;action=com.example.PLAY;end", "{\"level\":\"3\"}"));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.PLAY", play.getAction());
        assertEquals("3", play.getStringExtra("level"));

        // An intent that doesn't parse starts nothing.
        onEngineThread(() -> NgJNI.launchActivity("intent:#Intent;action=x", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
