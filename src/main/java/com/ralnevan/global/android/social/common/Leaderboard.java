/*
 * Exposes leaderboard reads and score updates as static methods that forward each call, unchanged,
 * to one ILeaderboardImpl held in a static field. The static initializer runs loadImpl, which
 * loads LeaderboardImpl by name. That class's own static initializer then calls
 * setLeaderboardImpl, so impl is set before any public method runs. If the class cannot be found,
 * only an error is logged and impl stays unset. Results are never returned directly; each method
 * reports through a callback carrying a status, an Error and the result.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

@PublicAPI
public class Leaderboard
{
  private static final String TAG = Leaderboard.class.getSimpleName();
  /**
   * Set once by LeaderboardImpl when it is loaded; every public method reads it without a check.
   */
  private static ILeaderboardImpl impl;

  static
  {
    loadImpl();
  }

  // Loading the implementation class makes it register itself through its static initializer
  static void loadImpl()
  {
    try
    {
      Class.forName("com.ralnevan.global.android.social.common.LeaderboardImpl");
    }
    catch (ClassNotFoundException e)
    {
      MLog.e(TAG, "Not implemented", e);
    }
  }

  /**
   * Package-private, so only code in this package, such as LeaderboardImpl, can install the
   * backend.
   */
  static void setLeaderboardImpl(ILeaderboardImpl leaderboardImpl)
  {
    impl = leaderboardImpl;
  }

  public static void getLeaderboard(String leaderboardId, IGetLeaderboardCallback onComplete)
  {
    impl.getLeaderboard(leaderboardId, onComplete);
  }

  public static void getLeaderboards(List<String> leaderboardIds, IGetLeaderboardsCallback onComplete)
  {
    impl.getLeaderboards(leaderboardIds, onComplete);
  }

  public static void getAllLeaderboards(IGetAllLeaderboardsCallback onComplete)
  {
    impl.getAllLeaderboards(onComplete);
  }

  /**
   * count and startIndex are forwarded unchecked, and LeaderboardImpl passes them on to the
   * service as given.
   */
  public static void getScores(GameLeaderboard leaderboard, int count, int startIndex, IGetScoresCallback onComplete)
  {
    impl.getScores(leaderboard, count, startIndex, onComplete);
  }

  public static void getScore(GameLeaderboard leaderboard, User user, IGetScoreCallback onComplete)
  {
    impl.getScore(leaderboard, user, onComplete);
  }

  public static void updateCurrentUserScore(GameLeaderboard leaderboard, double value, IUpdateCurrentUserScoreCallback onComplete)
  {
    impl.updateCurrentUserScore(leaderboard, value, onComplete);
  }

  public static void deleteCurrentUserScore(GameLeaderboard leaderboard, IDeleteCurrentUserScoreCallback onComplete)
  {
    impl.deleteCurrentUserScore(leaderboard, onComplete);
  }

  /**
   * Deleting yields no result object, so this callback carries only the status and error.
   */
  @PublicAPI
  public static abstract interface IDeleteCurrentUserScoreCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IUpdateCurrentUserScoreCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, Score score);
  }

  @PublicAPI
  public static abstract interface IGetScoreCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, Score score);
  }

  @PublicAPI
  public static abstract interface IGetScoresCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
  }

  @PublicAPI
  public static abstract interface IGetAllLeaderboardsCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
  }

  @PublicAPI
  public static abstract interface IGetLeaderboardsCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
  }

  @PublicAPI
  public static abstract interface IGetLeaderboardCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
  }
}
