package com.selvolix.gamejs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.RalnevanNotificationsImpl;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import testsupport.PlatformTestRunner;
import testsupport.SignIn;

/** The game's script reaching the SDK through the engine (NgJNI's Ralnevan bridge). */
@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class RalnevanBridgeTest {

    GameJSActivity activity;

    @Before
    public void startGameWithoutSdk() throws Exception {
        SignIn.resetSdk();
        GameJSActivityTest.cacheGLCapabilities();
        activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
    }

    @Test
    public void scriptInitializesTheSdkAndTalksThroughTheTunnel() throws Exception {
        NgJNI.InitializeRalnevan("{\"appId\":{\"android\":\"game-key\"},\"appVersion\":\"1.4\","
                + "\"socialConsumerCredentials\":{\"androidKey\":\"ck\",\"secret\":\"cs\"},\"platformEnv\":\"dev\"}");
        ShadowLooper.idleMainLooper();

        assertTrue(Ralnevan.isInitialized());
        assertEquals(ServerMode.SANDBOX_STAGING, Ralnevan.getInstance().getServerMode());
        assertEquals("game-key", Ralnevan.getInstance().getAppKey());
        assertEquals("1.4", Ralnevan.getInstance().getAppVersion());
        // Its notifications started: while Ralnevan's UI is visible the engine is paused.
        RalnevanNotificationsImpl.RalnevanUIVisibleImpl visible = (RalnevanNotificationsImpl.RalnevanUIVisibleImpl) Notification.__private.notification("RalnevanUIVisible");
        visible.setVisible(true);
        NotificationCenter.__private.getInstance().postNotification(visible);
        ShadowLooper.idleMainLooper();
        ShadowNgJNI.await("pause");

        NgJNI.RalnevanInit(7);
        NgJNI.RalnevanSendMessage(7, "[{\"interface\":\"Ralnevan\",\"method\":\"getSDKVersion\",\"parameterValues\":\"[\\\"cb1\\\"]\"}]");
        ShadowLooper.idleMainLooper();

        JSONObject reply = new JSONObject(ShadowNgJNI.await("receive 7 "));
        assertEquals("cb1", reply.getString("callback"));
        JSONArray values = reply.getJSONArray("parameterValues");
        assertEquals(Ralnevan.getInstance().getSDKVersion(), values.getString(2));
    }

    @Test
    public void configWithoutAppVersionLeavesTheSdkUninitialized() {
        NgJNI.InitializeRalnevan("{\"appId\":\"game-key\",\"socialConsumerCredentials\":{\"key\":\"ck\",\"secret\":\"cs\"},\"platformEnv\":\"sandbox\"}");
        ShadowLooper.idleMainLooper();
        assertFalse(Ralnevan.isInitialized());
    }
}
