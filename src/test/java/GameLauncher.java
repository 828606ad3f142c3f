import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebDialog;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;
import testsupport.Views;

/**
 * Starts the program as the host does: the stand-in platform server, then the game's activity,
 * whose boot starts the engine (ShadowNgJNI plays the engine's native core). Then it plays the game
 * script's first steps as the engine does: initialize the SDK, open tunnel 1, ask for the SDK's
 * version and sign in. It prints the screen, what Java hands the engine and the sign-in dialog,
 * which the player then closes.
 * Run with: mvn -B test -Dtest=GameLauncher
 */
@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class GameLauncher {

    private static final String CONFIG = "{\"appId\":\"launcher-game\",\"appVersion\":\"1.0\",\"platformEnv\":\"sandbox\","
            + "\"socialConsumerCredentials\":{\"key\":\"launcher-key\",\"secret\":\"launcher-secret\"}}";

    @Test
    public void start() throws Exception {
        PlatformServer.start();
        GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
        // The boot probes the GL capabilities (about 10 s with no GL surface), then starts the engine.
        long end = System.currentTimeMillis() + 60000;
        while (!ShadowNgJNI.calls.contains("start " + game.getPackageCodePath()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("The engine got: " + ShadowNgJNI.calls);
        System.out.println("The screen of " + game.getClass().getName() + ":");
        print(game.getRootLayout(), "  ");

        GameJSActivityTest.onEngineThread(() -> {
            NgJNI.InitializeRalnevan(CONFIG);
            NgJNI.RalnevanInit(1);
            NgJNI.RalnevanSendMessage(1, message("Ralnevan", "getSDKVersion", "[\"cb1\"]"));
            NgJNI.RalnevanSendMessage(1, message("SocialService", "executeLogin", "[\"cb2\"]"));
        });
        System.out.println("The SDK is initialized with the config: " + Ralnevan.isInitialized()
                + ", app " + Ralnevan.getInstance().getAppKey());
        System.out.println("Reply on tunnel 1: " + ShadowNgJNI.await("receive 1 "));
        SignIn.waitFor(() -> signInDialog() != null);
        Dialog dialog = signInDialog();
        WebView page = Views.find(dialog.getWindow().getDecorView(), WebView.class);
        System.out.println("On screen: " + dialog.getClass().getSimpleName() + " showing " + shadowOf(page).getLastLoadedUrl());
        // The player closes the page without signing in.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ngcore://closeWebView/0?status=dismiss");
        System.out.println("Reply on tunnel 1: " + ShadowNgJNI.await("receive 1 "));
    }

    static String message(String iface, String method, String values) {
        return "[{\"interface\":\"" + iface + "\",\"method\":\"" + method + "\",\"parameterValues\":" + JSONObject.quote(values) + "}]";
    }

    static Dialog signInDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RalnevanWebDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
