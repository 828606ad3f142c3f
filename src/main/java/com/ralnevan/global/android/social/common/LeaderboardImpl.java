/*
 * Implements the leaderboard backend by checking required arguments and then handing each request
 * to WWLeaderboard, together with a new client factory, the boot server from the app config and
 * the app key. A null leaderboard, user or id, or an empty id list, is answered at once through
 * the callback with an error status, an invalid-argument Error and no result, and WWLeaderboard is
 * not called. Leaderboard lookups ask for the full set of leaderboard fields, and score reads ask
 * for the full set of score fields; both lists are built fresh on each call.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.social.WWLeaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardImpl extends CommonAPIBase
  implements ILeaderboardImpl
{
  private static final String TAG = "LeaderboardImpl";

  static
  {
    // Runs when Leaderboard loads this class by name, and installs one shared instance as its
    // backend.
    Leaderboard.setLeaderboardImpl(new LeaderboardImpl());
  }

  public void getLeaderboard(String leaderboardId, Leaderboard.IGetLeaderboardCallback onComplete)
  {
    if (leaderboardId == null)
    {
      onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
    }
    else
    {
      // The callback is passed straight through, so WWLeaderboard answers the caller directly.
      WWLeaderboard.getLeaderboard(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), leaderboardId, _getAllGameLeaderboardFields(), onComplete);
    }
  }

  public void getLeaderboards(List<String> leaderboardIds, Leaderboard.IGetLeaderboardsCallback onComplete)
  {
    // Both null and an empty list are rejected, because there is then no id to look up.
    if ((leaderboardIds == null) || (leaderboardIds.size() == 0))
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
      // Unlike the other checks, this one also logs the error, with a message looked up from app
      // resources.
      MLog.e("LeaderboardImpl", RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_missing_entries")), error);
      onComplete.onComplete(SimpleAPIStatus.error, error, null);
    }
    else
    {
      WWLeaderboard.getLeaderboards(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), leaderboardIds, _getAllGameLeaderboardFields(), onComplete);
    }
  }

  public void getAllLeaderboards(Leaderboard.IGetAllLeaderboardsCallback onComplete)
  {
    // This method takes no argument to check, so the request always goes to WWLeaderboard.
    WWLeaderboard.getAllLeaderboards(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), _getAllGameLeaderboardFields(), onComplete);
  }

  public void getScores(GameLeaderboard leaderboard, int count, int startIndex, Leaderboard.IGetScoresCallback onComplete)
  {
    if (leaderboard == null)
    {
      onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
    }
    else
    {
      // Only the leaderboard's id is sent; count and startIndex go on as given, without range
      // checks.
      WWLeaderboard.getTopScoresList(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), leaderboard.getId(), _getAllScoreFields(), count, startIndex, onComplete);
    }
  }

  public void getScore(GameLeaderboard leaderboard, User user, Leaderboard.IGetScoreCallback onComplete)
  {
    if ((leaderboard == null) || (user == null))
    {
      onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
    }
    else
    {
      // Both objects are reduced to their ids before the request is made.
      WWLeaderboard.getScore(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), leaderboard.getId(), user.getId(), _getAllScoreFields(), onComplete);
    }
  }

  public void updateCurrentUserScore(GameLeaderboard leaderboard, double value, Leaderboard.IUpdateCurrentUserScoreCallback onComplete)
  {
    if (leaderboard == null)
    {
      onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
    }
    else
    {
      // Unlike the reads, this passes no field list, and it sends value as the raw double.
      WWLeaderboard.updateCurrentUserScore(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), leaderboard.getId(), value, onComplete);
    }
  }

  public void deleteCurrentUserScore(GameLeaderboard leaderboard, Leaderboard.IDeleteCurrentUserScoreCallback onComplete)
  {
    if (leaderboard == null)
    {
      // The delete callback takes no result, so only status and error are passed.
      onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
    }
    else
    {
      WWLeaderboard.deleteCurrentUserScore(RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), leaderboard.getId(), onComplete);
    }
  }

  /**
   * Builds a new mutable list of the 13 leaderboard field names, in array order, on every call.
   */
  private static List<String> _getAllGameLeaderboardFields()
  {
    ArrayList<String> lst = new ArrayList<String>();
    String[] fields = new String[13];
    fields[0] = "id";
    fields[1] = "appId";
    fields[2] = "title";
    fields[3] = "unit";
    fields[4] = "scoreFormat";
    fields[5] = "scorePrecision";
    fields[6] = "iconUrl";
    fields[7] = "allowLowerScore";
    fields[8] = "reverse";
    fields[9] = "defaultScore";
    fields[10] = "archived";
    fields[11] = "published";
    fields[12] = "updated";
    int i = 0;
    while (i < fields.length)
    {
      lst.add(fields[i]);
      i++;
    }
    return lst;
  }

  /**
   * Follows the same pattern as the leaderboard list, with the 5 score field names userId, value,
   * displayValue, rank and updated.
   */
  private static List<String> _getAllScoreFields()
  {
    ArrayList<String> lst = new ArrayList<String>();
    String[] fields = new String[5];
    fields[0] = "userId";
    fields[1] = "value";
    fields[2] = "displayValue";
    fields[3] = "rank";
    fields[4] = "updated";
    int i = 0;
    while (i < fields.length)
    {
      lst.add(fields[i]);
      i++;
    }
    return lst;
  }
}
