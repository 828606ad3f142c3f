/*
 * Fetches one game by app key, or a page of games, from WWGames, passing every argument and the
 * callback through unchanged.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.social.WWGames;

import java.util.List;

/**
 * <p>This class resides in the Common Layer and forwards game requests to WWGames.</p>
 */
@PrivateAPI
public class CommonGames {
	@PrivateAPI
	public interface IGetGameCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final Game game);
	}

	@PrivateAPI
	public interface IGetGamesJSONCallback {
		/**
		 * totalNumElements and offset place the page in the full list, so offset 10 with 10 games
		 * out of 25 leaves 5 still to fetch.
		 */
		public void onComplete(final SimpleAPIStatus status, final Error error, final List<Game> games, final int totalNumElements, final int offset);
	}

	/**
	 * numGames and index are not checked here, and no range check is applied before forwarding.
	 */
	public static void getGamesJSON(int numGames, int index, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IGetGamesJSONCallback callback) {
		WWGames.getGamesJSON(numGames, index, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

	public static void getGame(final String gameAppKey, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IGetGameCallback callback) {
		WWGames.getGame(gameAppKey, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}
}
