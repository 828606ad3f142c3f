/*
 * Exposes leaderboard and score operations as static methods that pass every argument unchanged to
 * the matching WWLeaderboard method, so the class holds no state and adds no checks of its own.
 * Each call takes an HTTP client factory and two server URLs. Results reach the caller only
 * through the callback argument, never as a return value. The caller's callback object is passed
 * on as it is, without being wrapped. Each nested interface extends a Leaderboard callback type
 * and fixes the onComplete signature that the result arrives with.
 */
package com.ralnevan.common.android;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.social.WWLeaderboard;

import java.util.List;

public class CommonLeaderboard {

	/**
	 * The fields list is handed on untouched, so what null or empty means is decided by
	 * WWLeaderboard.
	 */
	public static void getLeaderboard(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, String gameAppKey, List<String> fields, IGetLeaderboardCallback callback) {
		WWLeaderboard.getLeaderboard(moHTTPClientFactory, appServerURL, baseWebServerURL, gameAppKey, fields, callback);
	}

	/**
	 * The leaderboardKeys list is forwarded as given, and any duplicates or empty entries are not
	 * filtered here.
	 */
	public static void getLeaderboards(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, List<String> leaderboardKeys, List<String> fields, IGetLeaderboardsCallback callback) {
		WWLeaderboard.getLeaderboards(moHTTPClientFactory, appServerURL, baseWebServerURL, leaderboardKeys, fields, callback);
	}

	/**
	 * Takes no key, so the request is scoped only by the server URLs and the fields list.
	 */
	public static void getAllLeaderboards(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, List<String> fields, IGetAllLeadersboardCallback callback) {
		WWLeaderboard.getAllLeaderboards(moHTTPClientFactory, appServerURL, baseWebServerURL, fields, callback);
	}

	/**
	 * No range check is made on pageSize or startIndex, so zero or negative values reach
	 * WWLeaderboard unchanged.
	 */
	public static void getTopScoresList(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, String gameAppKey, List<String> fields, int pageSize, int startIndex, IGetTopScoresListCallback callback) {
		WWLeaderboard.getTopScoresList(moHTTPClientFactory, appServerURL, baseWebServerURL, gameAppKey, fields, pageSize, startIndex, callback);
	}

	/**
	 * Takes the same paging arguments as getTopScoresList, and its callback type extends that
	 * method's callback.
	 */
	public static void getFriendsScoresList(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, String gameAppKey, List<String> fields, int pageSize, int startIndex, IGetFriendsScoresListCallback callback) {
		WWLeaderboard.getFriendsScoresList(moHTTPClientFactory, appServerURL, baseWebServerURL, gameAppKey, fields, pageSize, startIndex, callback);
	}

	/**
	 * The userId picks whose score is read, and the single Score comes back through onComplete.
	 */
	public static void getScore(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, String gameAppKey, String userId, List<String> fields, IGetScoreCallback callback) {
		WWLeaderboard.getScore(moHTTPClientFactory, appServerURL, baseWebServerURL, gameAppKey, userId, fields, callback);
	}

	/**
	 * The score is sent as a double without rounding or bounds checks here.
	 */
	public static void updateCurrentUserScore(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, String gameAppKey, double newScore, IUpdateCurrentUserScoreCallback callback) {
		WWLeaderboard.updateCurrentUserScore(moHTTPClientFactory, appServerURL, baseWebServerURL, gameAppKey, newScore, callback);
	}

	/**
	 * The callback gets only a status and an error, because there is no score left to return.
	 */
	public static void deleteCurrentUserScore(IRalnevanHttpClientFactory moHTTPClientFactory, String appServerURL, String baseWebServerURL, String gameAppKey, IDeleteCurrentUserScoreCallback callback) {
		WWLeaderboard.deleteCurrentUserScore(moHTTPClientFactory, appServerURL, baseWebServerURL, gameAppKey, callback);
	}

	public interface IGetLeaderboardCallback extends Leaderboard.IGetLeaderboardCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final GameLeaderboard leaderboard);
	}

	public interface IGetLeaderboardsCallback extends Leaderboard.IGetLeaderboardsCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final List<GameLeaderboard> leaderboards);
	}

	/**
	 * Adds no method, so the inherited onComplete delivers a List of GameLeaderboard while also
	 * meeting Leaderboard.IGetAllLeaderboardsCallback.
	 */
	public interface IGetAllLeadersboardCallback extends IGetLeaderboardsCallback, Leaderboard.IGetAllLeaderboardsCallback {
	}

	public interface IGetTopScoresListCallback extends Leaderboard.IGetScoresCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final List<Score> scores);
	}

	/**
	 * Inherits the List of Score signature, so one implementation can serve both the top-scores
	 * and the friends-scores calls.
	 */
	public interface IGetFriendsScoresListCallback extends IGetTopScoresListCallback {
	}

	public interface IGetScoreCallback extends Leaderboard.IGetScoreCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final Score score);
	}

	/**
	 * Inherits the single-Score onComplete, so the updated score arrives in the same shape as a
	 * getScore result.
	 */
	public interface IUpdateCurrentUserScoreCallback extends IGetScoreCallback, Leaderboard.IUpdateCurrentUserScoreCallback {
	}

	public interface IDeleteCurrentUserScoreCallback extends Leaderboard.IDeleteCurrentUserScoreCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error);
	}

}
