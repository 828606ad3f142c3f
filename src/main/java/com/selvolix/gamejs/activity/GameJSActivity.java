package com.selvolix.gamejs.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.selvolix.gamejs.DiagnosticsUX;
import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.R;
import com.selvolix.gamejs.SplashScreen;
import com.selvolix.gamejs.gl.GameJSView;
import com.selvolix.gamejs.ui.widgets.UIAlertDialogBuilder;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: the game view with the splash over it. It starts the engine, passes its
 * lifecycle to the engine and to Ralnevan, and serves the engine's calls (NgJNI).
 */
public class GameJSActivity extends JSActivity {

    private static final String TAG = "GameJSActivity";

    /** OpenGL ES version of the game view. */
    private static final int GLES_VERSION = 2;

    private static GameJSActivity sActivity;
    private static String sSandboxRoot = "";

    private GameJSView mGameView;
    /** Lets the platform's screens open inside the game (they look it up by this activity). */
    private ActivityLifeCycleEmitter mEmitter;
    /** Between onResume and onPause. */
    private boolean mResumed;

    public static GameJSActivity getActivity() {
        return sActivity;
    }

    public static String getSandboxRoot() {
        return sSandboxRoot;
    }

    public static void setSandboxRoot(String root) {
        sSandboxRoot = root;
    }

    /** The folder the engine unpacks its games into. */
    public String getRepo() {
        return new File(getFilesDir(), "repo").getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mEmitter = new ActivityLifeCycleEmitter(this);
        super.onCreate(savedInstanceState);
        mEmitter.onCreate(savedInstanceState, this);
        sActivity = this;
        NgJNI.setActivity(this);
        DiagnosticsUX.initialize(this);
        CookieSyncManager.createInstance(this);

        mRootLayout = new UILayout.Root(this);
        mGameView = new GameJSView(this);
        mRootLayout.addView(mGameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SplashScreen.show(this);
        setContentView(mRootLayout);

        final Future<Map<String, Object>> glCapabilities = GLCapability.start(this);
        NgJNI.setCallingPackage(getCallingPackage());
        NgJNI.loadNgGame();

        // Queued before the GL thread is activated, so they run on the game thread as it starts.
        NgEngine.getInstance().setView(mGameView);
        NgEngine.getInstance().queueEvent(new Runnable() {
            public void run() {
                SharedPreferences prefs = getSharedPreferences("com.selvolix.gamejs", MODE_PRIVATE);
                boolean firstRun = prefs.getBoolean("firstRun", true);
                JSONObject info = new JSONObject();
                try {
                    Map<String, Object> caps = glCapabilities.get();
                    if (caps != null) {
                        info = new JSONObject(caps);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "No GL capabilities", e);
                }
                if (NgJNI.beginJNI("", "", getPackageCodePath(), info.toString(), new JSONObject(), firstRun)) {
                    prefs.edit().putBoolean("firstRun", false).commit();
                }
            }
        });
        onPushNotification(getIntent());
        mGameView.activateGLThread(GLES_VERSION, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mEmitter.onNewIntent(intent);
        setIntent(intent);
        onPushNotification(intent);
    }

    /**
     * A local notification's tap carries its "payload"; a remote push's tap carries the push's
     * fields, its "payload" among them, in the "__ralnevan_intent" bundle (NotificationActivity).
     */
    private void onPushNotification(Intent intent) {
        Bundle push = intent.getBundleExtra("__ralnevan_intent");
        final String payload = push != null ? push.getString("payload") : intent.getStringExtra("payload");
        if (payload == null) {
            return;
        }
        NgEngine.getInstance().queueEvent(new Runnable() {
            public void run() {
                NgJNI.onPushNotification(payload);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mEmitter.onStart();
        Ralnevan.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mEmitter.onRestart();
        Ralnevan.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        mEmitter.onResume();
        mGameView.onResume();
        NgJNI.onResume();
        Ralnevan.getInstance().onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mEmitter.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        mEmitter.onPause();
        mGameView.onPause();
        Ralnevan.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mEmitter.onStop();
        Ralnevan.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        mEmitter.onDestroy();
        mGameView.onDestroy();
        NgJNI.endJNI();
        Ralnevan.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mEmitter.onActivityResult(requestCode, resultCode, data);
        Ralnevan.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mEmitter.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        NgEngine.getInstance().queueEvent(new Runnable() {
            public void run() {
                NgJNI.lowMemory();
            }
        });
    }

    /** Back goes to the engine first; the engine answers with NgJNI.handleBack. */
    @Override
    public void onBackPressed() {
        NgEngine.getInstance().queueEvent(new Runnable() {
            public void run() {
                NgJNI.keyEvent(KeyEvent.KEYCODE_BACK, NgJNI.KEY_DOWN, NgJNI.MODIFIER_NONE);
                NgJNI.keyEvent(KeyEvent.KEYCODE_BACK, NgJNI.KEY_UP, NgJNI.MODIFIER_NONE);
            }
        });
    }

    public void onBackPressedSuperClass() {
        super.onBackPressed();
    }

    private Intent intentWithExtras(String intentUri, String extras) throws URISyntaxException, JSONException {
        Intent intent = Intent.parseUri(intentUri, 0);
        if (extras != null && extras.length() > 0) {
            JSONObject json = new JSONObject(extras);
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                intent.putExtra(key, json.getString(key));
            }
        }
        return intent;
    }

    public void launchActivity(String intentUri, String extras) {
        try {
            startActivity(intentWithExtras(intentUri, extras));
        } catch (Exception e) {
            Log.e(TAG, "Cannot launch activity " + intentUri, e);
        }
    }

    public void launchService(String intentUri, String extras) {
        try {
            startService(intentWithExtras(intentUri, extras));
        } catch (Exception e) {
            Log.e(TAG, "Cannot launch service " + intentUri, e);
        }
    }

    public boolean launchURL(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot launch URL " + url, e);
            return false;
        }
    }

    public void showSDCardFullDialog() {
        UIAlertDialogBuilder dialog = new UIAlertDialogBuilder(this);
        dialog.setTitle(R.string.sdcard_full);
        dialog.setChoices(new String[] { getString(R.string.err_dialog_dismiss_button) }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                NgJNI.killActivity();
            }
        });
        dialog.showDialog();
    }

    /**
     * Once Ralnevan is initialized: it gets the resume the game already had (the engine
     * initializes it after the game's first onResume), and the game pauses while Ralnevan's UI is
     * on screen.
     */
    public void setRalnevanNotifications() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mResumed) {
                    Ralnevan.getInstance().onResume();
                }
            }
        });
        RalnevanNotifications.RalnevanUIVisible.addObserver(new NotificationCenter.INotificationCenterCallback() {
            public void onNotificationReceived(Notification n) {
                final boolean visible = ((RalnevanNotifications.RalnevanUIVisible) n).getVisible();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (visible) {
                            mGameView.onPause();
                        } else {
                            mGameView.onResume();
                        }
                    }
                });
            }
        });
    }
}
