import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvolix.gamejs.activity.GameJSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;

/**
 * Starts the program as the host does: the stand-in platform server, then the game's activity;
 * then prints what its screen shows. Run with: mvn -B test -Dtest=GameLauncher
 */
@RunWith(PlatformTestRunner.class)
public class GameLauncher {

    @Test
    public void start() {
        PlatformServer.start();
        GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("The screen of " + game.getClass().getName() + ":");
        print(game.getRootLayout(), "  ");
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
