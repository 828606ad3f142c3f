package com.selvolix.gamejs;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the engine's side of NgJNI in tests: its start succeeds, and what Java hands the engine
 * is recorded.
 */
@Implements(NgJNI.class)
public class ShadowNgJNI {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static boolean start(String server, String entry, String apk, String info,
            String sErrorCodes, boolean firstRun, boolean showUnbundlingProgress) {
        calls.add("start " + apk);
        return true;
    }

    @Implementation
    protected static void RalnevanReceiveMessage(String message, int tunnel_id) {
        calls.add("receive " + tunnel_id + " " + message);
    }

    @Implementation
    protected static void handleUIEvent(String event) {
        calls.add("event " + event);
    }

    @Implementation
    protected static boolean keyEvent(int keyCode, int keyType, int metaData) {
        calls.add("key " + keyCode + " " + keyType);
        return true;
    }

    @Implementation
    protected static void onPushNotification(String json) {
        calls.add("push " + json);
    }

    @Implementation
    protected static void pause() {
        calls.add("pause");
    }

    @Implementation
    protected static void jsAssertDone() {
        calls.add("assertDone");
    }

    @Implementation
    protected static void gotLocalNotifications(String result, int callback_id) {
        calls.add("notifications " + callback_id + " " + result);
    }

    /** Waits up to 5 s for the engine to get a call that starts with prefix; returns the rest. */
    public static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        calls.remove(call);
                        return call.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("the engine got no \"" + prefix + "\" in " + calls);
        return null;
    }
}
