/*
 * Lists, inspects, launches and opens Ralnevan games on the device. getGames first obtains a
 * SamsungDistribution instance, then fetches a page of games through CommonGames. On a Samsung
 * device it drops games not distributed on Samsung Apps, and it marks each remaining game
 * installed or not from the PackageManager. getGame and getCurrentGame fetch one game and set its
 * installed flag through isGameInstalled. launchGame and openGameInMarket start activities for a
 * game's package and call back directly with success or failure.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.SamsungDistribution;

import java.util.ArrayList;
import java.util.List;

@PrivateAPI
public class Games {
    static final String TAG = Games.class.getSimpleName();

    @PrivateAPI
    public interface IGetGamesCallback {
        public void onComplete(
    		SimpleAPIStatus status,
    		com.ralnevan.global.android.lang.Error error,
    		List<Game> games,
    		int start,
    		int total);
    }

    /**
     * The fetch starts only after createInstance calls back, and the instance it yields is what
     * the Samsung filter below uses.
     */
    public static void getGames(final int numGames, final int offset, final IGetGamesCallback callback) {
        SamsungDistribution.createInstance(RalnevanImpl.__private.getContext(), new SamsungDistribution.ICreateInstanceCallback(){
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, SamsungDistribution instance) {
                getGamesJSON(numGames, offset, instance, callback);
            }
        });
    }

    private static void getGamesJSON(int numGames, int offset, final SamsungDistribution samsungDistribution, final IGetGamesCallback callback) {
        CommonGames.getGamesJSON(numGames, offset, RalnevanImpl.__private.newClientFactory(), RalnevanImpl.__private.getAppConfig().getBootServer(),
                Ralnevan.getInstance().getAppKey(), new CommonGames.IGetGamesJSONCallback() {
            // offset and total here are the values CommonGames reports and shadow the method's own
            // offset; they are passed back unchanged even after filtering.
            public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus status,
                                   com.ralnevan.global.android.lang.Error error,
                                   List<Game> gamesList, int offset, int total)
            {
                // Stays empty when status is not success, so the caller gets an empty list
                // together with the error rather than null.
                List<Game> newGamesList = new ArrayList<Game>();        // Accumulate all game data and send at the end

                if (status == SimpleAPIStatus.success) {
                    // Cycle through all of the games for:
                    // * availability on Samsung
                    // * setting the correct "installed" flag

                    for (Game game : gamesList) {
                        // Availability on Samsung
                        if (SamsungDistribution.isSamsung(RalnevanImpl.__private.getContext())) {
                            // Example: on a Samsung device, a page of 10 games with 3 not on
                            // Samsung Apps yields 7 games, while total still carries the server's
                            // count.
                            if (!samsungDistribution.isDistributedOnSamsungApps(RalnevanImpl.__private.getContext(), game.getAppKey())) {
                                continue;
                            }
                        }

                        // Checks if game is installed and set the flag
                        try {
                            //If we don't get an exception, then the package exists on the device.
                            RalnevanImpl.__private.getContext().getPackageManager().getApplicationInfo(game.getPackageName(), 0);
                            // getApplicationInfo with flags 0 throws NameNotFoundException when
                            // the package is absent, so reaching this line means the package is
                            // installed.
                            game.setInstalled(true);
                        }
                        //If we get this exception, then the package is not installed.
                        catch (PackageManager.NameNotFoundException e) {
                            game.setInstalled(false);
                        }

                        newGamesList.add(game);
                    }
                }

                callback.onComplete(status, error, newGamesList, offset, total);
            }
        });
    }

    @PrivateAPI
    public interface IGetGameCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Game game);
    }

    public static void getGame(final String appKey, final IGetGameCallback callback) {
        CommonGames.getGame(appKey, RalnevanImpl.__private.newClientFactory(), RalnevanImpl.__private.getAppConfig().getBootServer(),
                Ralnevan.getInstance().getAppKey(), new CommonGames.IGetGameCallback() {
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                                   final Game game)
            {
                // Only a successful fetch goes on to the install check; a failure passes on the
                // error and whatever game CommonGames returned.
                if (status == SimpleAPIStatus.success) {
                    isGameInstalled(RalnevanImpl.__private.getContext(),game, new IIsGameInstalledCallback() {
                        public void onComplete(SimpleAPIStatus status,
                                               com.ralnevan.global.android.lang.Error error, boolean installed)
                        {
                            // An install check that reports an error marks the game as not
                            // installed.
                            game.setInstalled(error != null ? false : installed);

                            // a failed install check is ignored since the caller has already gotten the game.
                            callback.onComplete(SimpleAPIStatus.success, null, game);
                        }
                    });
                } else {
                    callback.onComplete(SimpleAPIStatus.error, error, game);
                }
            }
        });
    }

    @PrivateAPI
    public interface IGetCurrentGameCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Game game);
    }

    public static void getCurrentGame(final IGetCurrentGameCallback callback) {
        // Uses the running app's own key, so the result describes this game; getGame's result is
        // passed on unchanged.
        getGame(Ralnevan.getInstance().getAppKey(), new IGetGameCallback() {
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                                   Game game)
            {
                callback.onComplete(status,error,game);
            }
        });
    }

    //Private callback interfaces
    @PrivateAPI
    public interface IIsGameInstalledCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean isInstalled);
    }

    /**
     * Calls back before returning. It reports success with true or false for a present or absent
     * package, and error with COMMON_APIMETHOD_INVALID_ARGUMENT for any other exception, such as a
     * null game.
     */
    public static void isGameInstalled(Context context, Game game, final IIsGameInstalledCallback callback) {
        try {
            //If we don't get an exception, then the package exists on the device.
            context.getPackageManager().getApplicationInfo(game.getPackageName(), 0);
            callback.onComplete(SimpleAPIStatus.success, null, true);
        }
        //If we get this exception, then the package is not installed.
        catch (PackageManager.NameNotFoundException e) {
            callback.onComplete(SimpleAPIStatus.success, null, false);
        }
        //If we get any other exceptions:
        catch (Exception e) {
            callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), false);
        }
    }

    //Private callback interfaces
    @PrivateAPI
    public interface ILaunchGameCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    public static void launchGame(Activity activity, Game game, ILaunchGameCallback callback) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the next call on it then throws into the catch below, which reports an error.
            Intent i = activity.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(game.getPackageName());
            // NEW_TASK puts the game in its own task; RESET_TASK_IF_NEEDED lets Android reset that
            // task when it is already running and brought forward.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setPackage(null);
            activity.startActivity(i);
            callback.onComplete(SimpleAPIStatus.success, null);
        } catch (Exception e) {
            MLog.e(TAG, "Couldn't launch game: ", e);
            callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e));
        }
    }

    //Private callback interfaces
    @PrivateAPI
    public interface IOpenGameInMarketCallback {
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error);
    }

    public static void openGameInMarket(Context context, Game game, IOpenGameInMarketCallback callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The default URI uses the market scheme with the package name as the id query
            // parameter; on a Samsung device it is replaced by the Samsung Apps URL for the same
            // package.
            Uri uri = new Uri.Builder().scheme("market").authority("details")
                    .appendQueryParameter("id", game.getPackageName()).build();

            // If the device is a Samsung, we should route to Samsung Apps instead to Android Market
            if (SamsungDistribution.isSamsung(context)) {
                uri = SamsungDistribution.getSamsungAppsUrl(context, game.getPackageName());
            }

            MLog.d(TAG, "Open game in market:" + uri.toString());
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Starting an activity from a context that is not an Activity requires NEW_TASK, so
            // the flag is added only in that case.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            callback.onComplete(SimpleAPIStatus.success, null);
        } catch (ActivityNotFoundException e) {
            MLog.e(TAG, "Couldn't open game in market:", e);
            //Nothing could handle the market URI; log it and report the error.
            callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.GAME_NOT_OPENED_IN_MARKET, e));
        }
    }
}
