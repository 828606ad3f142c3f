/*
 * Contract for leaderboard operations, each reporting through its own Leaderboard callback. It
 * covers listing every leaderboard, finding one by name or several by id, reading one user's score
 * or a range of scores from startIdx, and updating or deleting the current user's score.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;

import java.util.List;

public interface ILeaderboardImpl {

	void getAllLeaderboards(Leaderboard.IGetAllLeaderboardsCallback onComplete);
	void getLeaderboard(String leaderboardName, Leaderboard.IGetLeaderboardCallback onComplete);
	void getLeaderboards(List<String> leaderboardIds, Leaderboard.IGetLeaderboardsCallback onComplete);
	void getScore(GameLeaderboard leaderboard, User user, Leaderboard.IGetScoreCallback onComplete);
	void getScores(GameLeaderboard leaderboard, int startIdx, int count, Leaderboard.IGetScoresCallback onComplete);
	void updateCurrentUserScore(GameLeaderboard leaderboard, double score, Leaderboard.IUpdateCurrentUserScoreCallback onComplete);
	void deleteCurrentUserScore(GameLeaderboard leaderboard, Leaderboard.IDeleteCurrentUserScoreCallback onComplete);

}
