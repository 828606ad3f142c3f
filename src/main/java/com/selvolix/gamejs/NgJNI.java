/*
 * Bridges a native game engine and its Android activity through static methods: Java code calls
 * the native methods, and the native side calls the public static helpers back, mostly to show
 * dialogs, update the splash screen, launch intents and query the system. Every helper that
 * touches the UI posts its work to the activity's UI thread with runOnUiThread. Nearly all of them
 * need setActivity to have stored the activity first, and loadNgGame must load the library before
 * any native method is called. Results the native side asks for, such as app signatures or the
 * calling package, go back through native callbacks tagged with the caller's callback id rather
 * than as return values. Engine state lives in static fields: bStarted and SDCardFull decide
 * whether beginJNI shows the network error dialog, and bStarted also decides whether onResume
 * queues a resume.
 */
package com.selvolix.gamejs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.Vibrator;
import android.view.WindowManager;

import com.ralnevan.global.android.MBJSAPITunnel;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.util.MLog;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.ui.Commands;
import com.selvolix.gamejs.ui.widgets.UIAlertDialogBuilder;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NgJNI {

    final static String TAG = "NgJNI";

    public static final int KEY_DOWN = 1;
    public static final int KEY_UP = 0;
    /**
     * The modifier values are distinct powers of two, so they can be ORed into one mask; for
     * example MODIFIER_ALT | MODIFIER_SHIFT gives 2 + 16 = 18.
     */
    public static final int MODIFIER_ALT = 2;
    public static final int MODIFIER_ALT_LEFT = 4;
    public static final int MODIFIER_ALT_RIGHT = 8;
    public static final int MODIFIER_NONE = 0;
    public static final int MODIFIER_SHIFT = 16;
    public static final int MODIFIER_SHIFT_LEFT = 32;
    public static final int MODIFIER_SHIFT_RIGHT = 64;
    public static final int MODIFIER_SYMBOL = 1;

    /**
     * Holds the result of the native start call made in beginJNI and is cleared by endJNI;
     * onResume queues a native resume only while this is true.
     */
    static boolean bStarted = false;
    /**
     * Set by showSDCardFullDialog and never cleared in this class; beginJNI reads it so that a
     * start failure caused by a full card does not also raise the network error dialog.
     */
    static boolean SDCardFull = false;
    /**
     * Filled by RalnevanInit and read by RalnevanSendMessage. It is a plain HashMap with no
     * locking, and a second init for the same tunnel id replaces the earlier client.
     */
    private static Map<Integer, TunnelClient> tunnelClientMap = new HashMap<Integer, TunnelClient>();

    /**
     * Set by setActivity. Most methods below dereference it with no null check, so setActivity has
     * to run before them; handleBack, launchService and getIsServiceRunning are the only ones that
     * check.
     */
    private static GameJSActivity sActivity = null;

    /**
     * Written only by handleGamePause and read only by isGamePaused.
     */
    private static boolean mGamePaused = false;

    /**
     * Set by setCallingPackage and read by getCallingPackage, which reports null as an empty
     * string.
     */
    static String callingPackage = null;

    public static void setActivity(GameJSActivity a) {
        sActivity = a;
        // The same activity is handed to NgMotion so the sensor start and stop helpers below act
        // on it.
        NgMotion.setActivity(a);
    }

    /**
     * Synchronized on the class, so it shares a lock with doClockTick and a clock tick can never
     * overlap the library load.
     */
    public synchronized static void loadNgGame() {
        try {
            // The library has to be loaded before appStarted or any other native method runs;
            // otherwise those calls fail with UnsatisfiedLinkError.
            System.loadLibrary("nggame");
			appStarted();
            DiagnosticsManagerRecordStop("NativeFootprint");
        } catch (Error e) {
            // Any Error from the load, from appStarted or from the diagnostics call is rethrown
            // with the platform file name of the library, as given by System.mapLibraryName, and
            // the device model attached to it. The original Error is kept as the cause.
            throw new Error("Error loading " + System.mapLibraryName("nggame") + " on " + Build.MODEL,  e);
        }
    }

    public static void handleBack() {
        Log.d(TAG, "handleBack()");
        if (sActivity != null) {
            // The back handling is posted to the UI thread because this method can be called from
            // a non-UI thread.
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    sActivity.onBackPressedSuperClass();
                }
            });
        }
    }

    /**
     * Phase codes accepted by enteredBootPhase; any other value is only logged as an error.
     */
    private static final int UNBUNDLING = 0;
    private static final int UNBUNDLING_COMPLETE = 1;
    private static final int CLEANING = 2;

    public static void enteredBootPhase(int phase) {
        switch(phase) {
            case UNBUNDLING:
                Log.d(TAG, "@@@ NgJNI enteredBootPhase initializing");
                SplashScreen.setProgressText(sActivity.getString(R.string.initialization_text) + sActivity.getString(R.string.initialization_text_lastchar));
                break;
            case UNBUNDLING_COMPLETE:
                Log.d(TAG, "@@@ NgJNI enteredBootPhase preparing");
                SplashScreen.setUpdateProgress(-1);
                // The format string receives exactly one argument, the product name resource.
                SplashScreen.setProgressText(String.format(sActivity.getString(R.string.preparing_format), sActivity.getString(R.string.productName)));
                break;
            case CLEANING:
                Log.d(TAG, "@@@ NgJNI enteredBootPhase migrating");
                SplashScreen.setProgressText(sActivity.getString(R.string.removing_unnecessary_files_text));
                break;
            default:
                Log.e(TAG, "Unknown boot phase entered: " + phase);
                break;
        }
    }

    public static boolean isGamePaused() { return mGamePaused; }

    public static void handleGamePause(boolean val) {
        Log.d(TAG, "Handle game pause" + val);
        mGamePaused = val;
    }

    /**
     * The repository path and the game name are passed separately to Commands, while the sandbox
     * root joins them with a slash; for example, repo "/data/r" and game "g" give "/data/r/g".
     */
    public static void setGame(String game) {
        Log.i(TAG, "Java Got game " + game + ". I mean java *received* the game. Java does not have game.");

        Commands.getInstance().setGame(sActivity.getRepo(), game);
        GameJSActivity.setSandboxRoot(sActivity.getRepo() + "/" + game);
    }

    public static void launchActivity(String intent, String extras) {
        // Unlike launchService, this does not check for a missing activity.
        sActivity.launchActivity(intent, extras);
    }

    public static void launchService(String intent, String extras) {
        if (sActivity != null) {
            sActivity.launchService(intent, extras);
        }
    }

    public static void setProgressText(String text) {
        SplashScreen.setProgressText(text);
    }

    public static void setUpdateProgress(float progress) {
        SplashScreen.setUpdateProgress(progress);
    }

    public static void setUpdateProgressVisible(int visible) {
        // The native side passes an int, and any nonzero value counts as visible; for example 2
        // shows the bar and 0 hides it.
        final boolean visibleFinal = visible != 0;
        // The try only covers posting the runnable, such as a failure when sActivity is null. An
        // exception thrown later inside run() on the UI thread is not caught here.
        try {
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    SplashScreen.setUpdateProgressVisible(visibleFinal);
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "setUpdateProgressVisible exception", e);
        }
    }

    public static void setUpdateProgressBounds(final int x, final int y, final int w, final int h) {
        try {
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    SplashScreen.setUpdateProgressBounds(x, y, w, h);
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "setUpdateProgressBounds exception", e);
        }
    }

    public static void showSDCardFullDialog() {
        try {
            // The flag is set before the dialog is posted, so a beginJNI that then sees start fail
            // will skip the network error dialog.
            SDCardFull = true;
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    sActivity.showSDCardFullDialog();
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "showSDCardFullDialog exception", e);
        }
    }

    public static void showParseErrorDialog() {
        // The activity is copied into a final local so the anonymous runnable and listener can
        // capture it.
        final Activity sAct = sActivity;
        sAct.runOnUiThread(new Runnable() {
            public void run() {

                String[] choices = {sAct.getString(R.string.err_dialog_dismiss_button)};
                UIAlertDialogBuilder conFailedDiag = new UIAlertDialogBuilder(sAct);
                conFailedDiag.setTitle(R.string.parse_error).setMessage(sAct.getString(R.string.application_must_quit));

                // The dialog offers one choice, and picking it finishes the activity through
                // killActivity.
                conFailedDiag.setChoices(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NgJNI.killActivity();
                    }
                });

                conFailedDiag.showDialog();
            }
        });
    }


    /**
     * Treats the URL as an intent URI and reports whether any activity resolves it. It returns
     * false both when parsing fails and when no handler is installed.
     */
    public static boolean canLaunchURL(String url) {
        Intent intent;
        try {
            // Intent.parseUri will throw a URISyntaxException if it doesn't parse
            intent = Intent.parseUri(url, 0);
        } catch (URISyntaxException e) {
            return false;
        }
        PackageManager packageManager = sActivity.getPackageManager();
        ResolveInfo ri = packageManager.resolveActivity(intent, 0);

        // null here means we can't find anything that handles the intent
        return ri != null;
    }

    public static boolean launchURL(String url) {
        return sActivity.launchURL(url);
    }

    /**
     * Sends the result back through the gotApplicationSignatures native callback with the caller's
     * callback id instead of returning it. The signatures are joined with commas and no trailing
     * comma, so two signatures "ab" and "cd" give "ab,cd". An unknown package yields an empty
     * string.
     */
    public static void getAppSignatures(String package_name, int callback_id) {
        PackageManager pm = sActivity.getPackageManager();
        try {
            PackageInfo app_info = pm.getPackageInfo(package_name, PackageManager.GET_SIGNATURES);
            StringBuffer sigs = new StringBuffer();
            for (int i = 0; i < app_info.signatures.length; ++i) {
                Signature signature = app_info.signatures[i];
                sigs.append(signature.toCharsString());
                if (i < app_info.signatures.length - 1) {
                    sigs.append(",");
                }
            }
            gotApplicationSignatures(sigs.toString(), callback_id);
        } catch(PackageManager.NameNotFoundException e) {
            gotApplicationSignatures("", callback_id);
        }
    }

    public static void setCallingPackage(String package_name) {
        callingPackage = package_name;
    }

    public static void getCallingPackage(int callback_id) {
        // A null package is sent as an empty string, so the native callback always receives a
        // non-null value.
        gotCallingPackage((callingPackage == null) ? "" : callingPackage, callback_id);
    }
    
    /**
     * Maps the service enum to a class name through IPCEmitter and compares it for exact equality
     * with the class of each running service, inspecting at most 100 of them. It returns false
     * when no activity is set or no running service matches.
     */
    public static boolean getIsServiceRunning(int serviceEnum) {
        if (sActivity != null) {
            String className = IPCEmitter.getServiceClassName(serviceEnum);
            ActivityManager manager = (ActivityManager) sActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList= manager.getRunningServices(100);
            for (ActivityManager.RunningServiceInfo service : serviceList) {
                String serviceClassName = service.service.getClassName();
                if (serviceClassName.equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static void pushPendingSystemBinding(String jsonStr) {
        // Null and empty strings are logged and dropped before any parsing.
        if (jsonStr == null || jsonStr.length() < 1) {
            Log.e(TAG + ":PushPendingSystemBinding", "Null or Empty String.");
            return;
        }
        
        try {
			JSONObject parsed = new JSONObject(jsonStr);
			// The action is processed before the log line. Because toString(3) can also throw
			// JSONException, a failure while logging is reported as a JSON error even though the
			// action already ran.
			NgSystemBinding.processOneAction(parsed);
			// toString(3) pretty-prints the JSON with an indent of three spaces.
			Log.d(TAG + ":PushPendingSystemBinding", parsed.toString(3));
			
		} catch (JSONException e) {
			Log.e(TAG + ":PushPendingSystemBinding", "JSON error with " + jsonStr, e);
		}

    }

    public static void enableDownloadWakeLock() {
        Log.d(TAG, "enableDownloadWakeLock");
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Window flags are changed on the UI thread. FLAG_KEEP_SCREEN_ON keeps the screen
                // on only while this window is visible, and disableDownloadWakeLock clears it
                // again.
                NgJNI.sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void disableDownloadWakeLock() {
        Log.d(TAG, "disableDownloadWakeLock");
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                NgJNI.sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void showJSAssert(final String message) {
        // This uses GameJSActivity.getActivity() rather than sActivity to find the activity.
        final GameJSActivity act = GameJSActivity.getActivity();
        act.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    // The dialog cannot be cancelled, so it closes only through one of its two
                    // buttons, and both of them call jsAssertDone. Quit also finishes the
                    // activity, while continue only acknowledges the assert.
                    builder.setCancelable(false)
                    .setNegativeButton(act.getString(R.string.update_quit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NgJNI.jsAssertDone();
                            act.finish();
                        }
                    })
                    .setPositiveButton(act.getString(R.string.cont),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NgJNI.jsAssertDone();
                        }
                    });

                    AlertDialog error = builder.create();
                    error.setMessage(message);
                    error.setTitle(R.string.assert_hit);
                    error.show();
                }
            }
        );
    }

    public static void showNetworkError() {
        final GameJSActivity x = GameJSActivity.getActivity();
        x.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(x);
                // The dialog cannot be cancelled and has a single button, which ends the whole
                // process with System.exit(0) after cancelling the dialog.
                builder.setCancelable(false)
                .setNegativeButton(x.getString(R.string.err_dialog_dismiss_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Log.w(TAG, "Exiting system from network error!");
                        System.exit(0);
                    }
                });
                AlertDialog error = builder.create();
                error.setMessage(x.getString(R.string.working_connection_msg));
                error.show();
            }
        });
    }

    public static void scheduleLocalNotification(final String jsonstr, final int time, final int callbackId) {
        // Scheduling and the calls below run on the UI thread and hand the activity to
        // NotificationEmitter. Request and result matching is left to the callbackId passed
        // through.
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                NotificationEmitter.scheduleLocal(jsonstr, time, callbackId, sActivity);
            }
        });
    }
    public static void cancelAllLocalScheduledNotifications() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                NotificationEmitter.cancelAllScheduledLocal(sActivity);
            }
        });
    }

    public static void cancelScheduledLocalNotification(final String id) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                NotificationEmitter.cancelScheduledLocal(id, sActivity);
            }
        });
    }

    public static void getAllScheduledLocalNotifications(final int callbackId) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                NotificationEmitter.getAllScheduledLocal(callbackId, sActivity);
            }
        });
    }

    /**
     * The payload must contain an "aps" object with an "alert" string, while "tag" is optional.
     * For example, {"tag":"t","aps":{"alert":"Hi"}} posts "Hi" under tag "t". A missing "aps" or
     * "alert" throws JSONException, and the notification is dropped with a log line.
     */
    public static void showLocalNotification(final String jsonstr) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                NotificationManager mNotificationManager = (NotificationManager)sActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                int icon = R.drawable.icon;

                try {
                    JSONObject json = new JSONObject(jsonstr);
                    String tag = json.optString("tag", null);
                    JSONObject jsonAps = json.getJSONObject("aps");
                    String alert = jsonAps.getString("alert");

                    CharSequence tickerText = alert;
                    long when = System.currentTimeMillis();

                    Context appcontext = sActivity.getApplicationContext();

                    CharSequence contentTitle = sActivity.getString(R.string.notification_title);
                    CharSequence contentText = tickerText;

                    // The full JSON string travels as the "payload" extra, so the activity opened
                    // from the notification receives the original data.
                    Intent notificationIntent = new Intent(sActivity, GameJSActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    notificationIntent.putExtra("payload",jsonstr);
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
                    // so only the newest payload is delivered. FLAG_ONE_SHOT lets it fire only
                    // once. FLAG_IMMUTABLE is required from API 31 on.
                    PendingIntent contentIntent = PendingIntent.getActivity(sActivity, 0, notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    Notification notification = new Notification.Builder(appcontext)
                            .setSmallIcon(icon)
                            .setTicker(tickerText)
                            .setWhen(when)
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setContentIntent(contentIntent)
                            .build();

                    // FLAG_AUTO_CANCEL removes the notification when it is tapped, and
                    // DEFAULT_SOUND plays the default notification sound.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    notification.defaults |= Notification.DEFAULT_SOUND;

                    // Every notification uses id 1, so a new one with the same tag, or with no
                    // tag, replaces the earlier one, while different tags coexist.
                    mNotificationManager.notify(tag, 1, notification);
                } catch(JSONException e) {
                    Log.e(TAG, "Not showing notification due to exception: " + e);
                }
            }
        });
    }

    /**
     * Hides the splash screen.
     */
    public static void setViewLoaded() throws Exception {
        SplashScreen.hide();
    }

    /**
     * Query the OS to find the total amount of free memory in the system.
     */
    public static long getMemoryAvailableSize() {
        ActivityManager activityManager = (ActivityManager) sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes and describes the whole device, not this process.
        return memoryInfo.availMem;
    }

    /**
     * Query the OS to find an approximation of the amount of private "dirty" (i.e. non-cached, non-pageable) memory
     * taken up by the current process, in bytes.
     */
    public static long getMemoryDirtySize() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // getTotalPrivateDirty reports kilobytes. The cast to long comes before multiplying by
        // 1024 so large values cannot overflow int; for example 3,000,000 KB times 1024 is about
        // 3.07e9, above the int maximum.
        return (long)memoryInfo.getTotalPrivateDirty() * 1024;
    }

    /**
     * Query the OS to find an approximation of the total amount of memory taken up by the current process,
     * taking shared pages into account, in bytes.
     */
    public static long getMemoryResidentSize() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // getTotalPss is also in kilobytes and is converted to bytes the same way, with the long
        // cast first.
        return (long)memoryInfo.getTotalPss() * 1024;
    }

    // All java calls to JNI
    public static boolean beginJNI(String server, String entry, String apk, String info,
                                   JSONObject joe, boolean firstRun) {
        // Get caller preference.
        boolean showUnbundlingProgress = true;
        // Any Throwable from the resource lookup is ignored, leaving the default of true.
        try {
            showUnbundlingProgress = sActivity.getResources().getBoolean(R.bool.showInitProgress);
        }
        catch (Throwable e) {
            // Could not find resources so use defaults
        }
        // The JSON object is passed to the native start call as a string. Its boolean result
        // becomes bStarted, which later gates onResume.
        bStarted = start(server, entry, apk, info, joe.toString(),
                         firstRun, showUnbundlingProgress);

        // Give the C++ layer the API level.
        Log.d(TAG, "Android APILevel = " + Build.VERSION.SDK_INT);
        // The API level is sent after start whether or not start succeeded.
        setAPILevel(Build.VERSION.SDK_INT);

        // The network error dialog, which exits the process, appears only when start failed and no
        // full SD card was reported.
        if (!bStarted && !SDCardFull) {
            showNetworkError();
        }
        return bStarted;
    }

    public static void pauseProcedure() {
        // Be aware: this method is usually called from the main UI thread
        Commands.frameWillStart();
        // The native pause is bracketed by frameWillStart and frameFinished, the same pattern
        // doClockTick and doGLTick use around their native ticks.
        pause();
        Commands.frameFinished();
    }

    public static void onResume() {
        // Be aware: this method is usually called from the main UI thread
        if(bStarted) {
            Runnable r = new Runnable() {
                    public void run() {
                        resume();
                    }
                };
            NgEngine.getInstance().queueEvent(r);
        }
    }

    public static void killActivity() {
        sActivity.finish();
    }

    public static void endJNI() {
        // bStarted is cleared before stop, so onResume queues no resume once shutdown has begun.
        bStarted = false;
        stop();
    }

    public static void bgMe() {
        // Passing true moves the whole task to the back even when this activity is not the task
        // root.
        GameJSActivity.getActivity().moveTaskToBack(true);
    }

    // ==================================================
    // Native methods, called by engine thread only
    // ==================================================

    private static native void setAPILevel(int api_level);

    private static native void appStarted();

    private static native boolean start(String server, String entry, String apk, String info,
                                        String sErrorCodes, boolean firstRun, boolean showUnbundlingProgress);
    public static native void startWorker();
    /**
     * Static synchronized, so it shares the class lock with loadNgGame.
     */
    public static synchronized void doClockTick() {
        // Be aware: this method is called from engine thread only
        Commands.frameWillStart();
        clockTick();
        Commands.frameFinished();
    }
    private static native void clockTick();
    /**
     * Not synchronized, unlike doClockTick, so it is not serialized with the library load or with
     * clock ticks.
     */
    public static void doGLTick() {
        // Be aware: this method is called from GL thread only
        Commands.frameWillStart();
        glTick();
        Commands.frameFinished();
    }
    public static native boolean glTick();
    public static native void uiTick();
    public static native void idle();
    public static native void pauseGLRendering();
    public static native void resumeGLRendering();
    private static native void pause();
    private static native void resume();
    public static native void pauseGL();
    public static native void resumeGL();
    private static native void stop();
    public static native void initGL(int width, int height, int glesVersion);
    public static native void reloadGL(int width, int height, int glesVersion);
    public static native void destroyGL();
    public static native void updateGL(int width, int height);
    public static native void sendTerminateEvent();

    public static native boolean keyEvent(int keyCode, int keyType, int metaData);

    public static native void touch(int type, int num, int x, int y);

    /** Native handler for UI events. */
    public static native void handleUIEvent(String id);

    public static native void accel(float x, float y, float z);

    public static native void gyro(float x, float y, float z);

    public static native void magnetic(float x, float y, float z);

    public static native void orientationChanged(int newOrientation);

    public static native void interfaceOrientationChanged(int newInterfaceOrientation);

    public static native void onPushNotification(String jsonstr);

    public static native void onStopIntent();

    public static native void onConnectivityChanged(int connectivity);

    public static native void onLayoutChanged(int newWidth, int newHeight);

    public static native void resumedFromOthers(String intent, String extras);

    public static native void gotIntentToEmit(String intent, String extras);

    /**
     * Receives the comma-joined string built by getAppSignatures, or an empty string for an
     * unknown package, together with the caller's callback id.
     */
    public static native void gotApplicationSignatures(String signatures, int callback_id);

    /**
     * Receives the value from getCallingPackage, with null already turned into an empty string.
     */
    public static native void gotCallingPackage(String packageName, int callback_id);

    public static native void gotLocalNotifications(String result, int callback_id);

    public static native void lowMemory();

    public static native void setHasCustomProgressBar(boolean hasCustomProgressBar);

    public static native void nextUserUpdate();

    public static native boolean needBinaryUpdate();

    public static native boolean jsKeepEngineRunning();
    public static native void jsAssertDone();
    public static native boolean isDebug();

    public static native void eglContextStart();
    public static native void eglContextFinish();

    // For diagnostics and isolating events
    public static native void DiagnosticsManagerRecordStart(String eventName);
    public static native void DiagnosticsManagerRecordStop(String eventName);

    public static void startAccelerometer() {
        NgMotion.startAccelerometer();
    }

    public static void stopAccelerometer() {
        NgMotion.stopAccelerometer();
    }

    public static void startGyroscope() {
        NgMotion.startGyroscope();
    }

    public static void stopGyroscope() {
        NgMotion.stopGyroscope();
    }

    public static void startMagnetic() {
        NgMotion.startMagnetic();
    }

    public static void stopMagnetic() {
        NgMotion.stopMagnetic();
    }

    public static void vibrate() {
        Vibrator v = (Vibrator) sActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The argument is the vibration length in milliseconds.
        v.vibrate(400);
    }

    /**
     * Tell the C++ layer how much memory to allocate for caching file headers.  Only needs to be called once.
     */
    public static native int getProtectionHeaderMaxLength();

    /**
     * Fill in the given properties with the given file's protection attributes.
     *
     * @param data The first block of the file; the caller will need to pass in at least ProtectionHeaderCacheLength amount of data.
     * @param fileLength The full length of the file.
     * @param properties An array (at least 1 in length) that receives the properties.
     * @return non-zero if there was a problem looking up the file; 0 if things are OK.
     */
    public static native int getProtectionMethod(byte[] data, int fileLength, int[] properties);

    /**
     * Get the full path to a protected AOM file.
     *
     * @param fileName Just the leaf path to the file.
     * @return The full path to the file, or null if there was a problem looking it up.
     */
    public static native String getPath(String fileName);

    /**
     * Decode the given data block, using the specified method.
     *
     * @param method One of the protection methods returned by getProtectionMethod.
     * @param data A block of protected data to decrypt in place.
     * @param blockOffset The offset into the file of the given data block.
     * @param length The size of the block to decrypt.
     */
    public static native void decryptInPlace(int method, byte[] data, int blockOffset, int length);

    public static native void closeFiles();

    public static native String readStringFromFile(String fullPath);

    // ==================================================
    // End of native methods
    // ==================================================

    // Begin Ralnevan Bridge
    public static native void RalnevanReceiveMessage(String message, int tunnel_id);


    public static void RalnevanSendMessage(int tunnel_id, String message){

    	// Looks up the client registered by RalnevanInit for this tunnel id. If no client was
    	// registered, the lookup yields null.
    	MBJSAPITunnel.forTunnelClient(tunnelClientMap.get(tunnel_id), sActivity, message);
    }

    /**
     * Registers a client for the tunnel id. Calling it again with the same id replaces the earlier
     * client in the map.
     */
    public static void RalnevanInit(int tunnel_id){
    	tunnelClientMap.put(tunnel_id, new TunnelClient(tunnel_id));
    }


    public static void InitializeRalnevan(String config) {
    	// Later calls are ignored once Ralnevan is initialized, so a changed configuration has no
    	// effect until the process restarts.
    	if (Ralnevan.isInitialized()) {
    		Log.d(TAG, "Ralnevan has already beeen initialized");
    		return;
    	}
        try {
            // A malformed string, or a missing required key below, throws JSONException, which
            // skips Ralnevan.initialize and is only logged.
            JSONObject configJSON = new JSONObject(config);
            // appId can either be a string as looked up directly by "appId", or
            // a dictionary with a platform name to get the meta-data needed for that particular platform.
            JSONObject appIdGroup = configJSON.optJSONObject("appId");
            String appId;
            // "appId" may be an object, in which case its "android" key is required, or a plain
            // string. For example, {"appId":{"android":"A1"}} gives "A1" and {"appId":"A2"} gives
            // "A2".
            if (appIdGroup != null) {
                appId = appIdGroup.getString("android");
            } else {
                appId = configJSON.getString("appId");
            }
			String appVersion = configJSON.getString("appVersion");
			JSONObject credentialsGroup = configJSON.getJSONObject("socialConsumerCredentials");
			// optString returns an empty string for a missing key, so a missing or empty
			// "androidKey" falls back to the required "key". The secret uses the same fallback
			// from "androidSecret" to "secret".
			String consumerKey = credentialsGroup.optString("androidKey");
			if (consumerKey.length() == 0)
				consumerKey = credentialsGroup.getString("key");
			String consumerSecret = credentialsGroup.optString("androidSecret");
			if (consumerSecret.length() == 0)
				consumerSecret = credentialsGroup.getString("secret");
			String platformEnv = configJSON.getString("platformEnv");
			// Several environment names share one mode; for example "dev" and "mstg" both give
			// SANDBOX_STAGING. Any unlisted value, including a missing match such as "qa", falls
			// through to SANDBOX.
			ServerMode serverMode = null;
			if ("production".equals(platformEnv)) {
				serverMode = ServerMode.PRODUCTION;
	        } else if ("product_stage".equals(platformEnv)) {
	        	serverMode = ServerMode.PRODUCTION_STAGING;
	        } else if ("spdev".equals(platformEnv) || "dev".equals(platformEnv) || "mstg".equals(platformEnv)) {
	        	serverMode = ServerMode.SANDBOX_STAGING;
	        } else if ("sptest".equals(platformEnv)) {
	        	serverMode = ServerMode.TESTING;
	        } else if ("sbdev".equals(platformEnv) || "stage".equals(platformEnv)) {
	        	serverMode = ServerMode.SANDBOX_DEVELOPMENT;
	        } else if ("sbtest".equals(platformEnv)) {
	        	serverMode = ServerMode.SANDBOX_TESTING;
	        } else if ("production_without_ssl".equals(platformEnv)) {
	            serverMode = ServerMode.PRODUCTION_WITHOUT_SSL;
	        } else {
	        	serverMode = ServerMode.SANDBOX;
	        }
	        
	        // The flag is read only when present, and getBoolean throws JSONException if the value
	        // is not a boolean.
	        if (configJSON.has("ralnevanLog")) {
	            boolean  ralnevanLog = configJSON.getBoolean("ralnevanLog");
                // Debug and verbose Ralnevan logging are turned on only outside PRODUCTION, even
                // when the config asks for them.
                if(ralnevanLog && serverMode != ServerMode.PRODUCTION) {
                    Log.d(TAG, "Enable RalnevanNDK DebugLog");
                    MLog.setDebugLogEnabled(ralnevanLog);
                    MLog.setVerboseLogEnabled(ralnevanLog);
                }
	        }
            // Initialization comes before setRalnevanNotifications, which is called only when
            // initialize returns without throwing.
            Ralnevan.initialize(sActivity, serverMode, appId, appVersion, consumerKey, consumerSecret);

            //to start up the Ralnevan Notifications.
            sActivity.setRalnevanNotifications();

		} catch (JSONException e) {
            Log.e(TAG, "Bad Ralnevan Configuration");

		} catch (Exception e) {
 			// Exceptions other than JSON errors are only printed, so the notification setup is
 			// skipped and the method returns normally.
 			e.printStackTrace();
		}
    }
    // End Ralnevan Bridge
}
