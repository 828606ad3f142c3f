package com.selvolix.gamejs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.selvolix.gamejs.activity.GLCapability;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.PlatformTestRunner;

/** DiagnosticsUX and GLCapability from the game's start. */
@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class DiagnosticsTest {

    @Test
    public void diagnosticsDialogsAndGLCapabilitiesRunFromTheStart() throws Exception {
        GameJSActivityTest.cacheGLCapabilities();
        GameJSActivity activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();

        DiagnosticsUX.createConnectingDialog();
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals("Connecting", shadowOf(connecting).getTitle().toString());
        DiagnosticsUX.connectionSuccess();
        assertFalse(connecting.isShowing());

        DiagnosticsUX.showFailureDialog(R.string.user_canceled);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Failed", shadowOf(failed).getTitle().toString());
        assertEquals("Unable to connect: Canceled by the user", shadowOf(failed).getMessage().toString());
        assertEquals("Cancel", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(failed.isShowing());

        Map<String, Object> caps = GLCapability.start(activity).get(15, TimeUnit.SECONDS);
        assertEquals(2048, caps.get(GLCapability.CAPKEY_MAX_TEXTURE_SIZE));
        assertEquals(2048, caps.get(GLCapability.CAPKEY_MAX_TEXTURE_SIZE_ES2));
    }
}
