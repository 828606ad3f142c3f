/*
 * Reads, writes and deletes app data entries through WWAppdata. Each caller callback is wrapped in
 * an anonymous Appdata callback that reshapes the result before handing it on. Reads arrive as
 * separate key and value lists and are turned into a HashMap. Update and delete results are copied
 * into new ArrayLists. A null key list from WWAppdata stays null for the caller, so callers must
 * check for null before use.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.WWAppdata;
import com.ralnevan.ww.android.util.HashMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>This class is used to store app data.</p>
 */
@PrivateAPI
public class CommonAppdata {
	
	@PrivateAPI
	public interface IGetEntriesCallback {
        public void onComplete(final SimpleAPIStatus status, final Error error, final HashMap<String, String> entries);
    }

	@PrivateAPI
    public interface IUpdateEntriesCallback {
        public void onComplete(final SimpleAPIStatus status, final Error error, final ArrayList<String> updatedKeys);
    }
	
	/**
	 * Adds nothing, so the deleted keys arrive as an ArrayList of String, just like updated keys.
	 */
	@PrivateAPI
    public interface IDeleteEntriesCallback extends IUpdateEntriesCallback {

    }

	/**
	 * Both declared exceptions can only come from the WWAppdata call, because the wrapper callback
	 * is merely built here and nothing is caught.
	 */
	public static void getEntries(final String key, final List<String> fields, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebServerURL, final IGetEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWAppdata.getEntries(key, fields, moHTTPClientFactory, appServerURL, baseWebServerURL, new Appdata.IGetEntriesCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<String> keys, List<String> values) {
				// Only keys is tested for null. When keys is present, both lists go to
				// HashMapHelper.makeHashMapFromKeysAndValues to build the map given to the caller.
				callback.onComplete(status, error, keys == null ? null : HashMapHelper.makeHashMapFromKeysAndValues(keys, values));
			}
		});
	}
	
	public static void updateEntries(final Map<String, String> entries, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IUpdateEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWAppdata.updateEntries(entries, moHTTPClientFactory, appServerURL, baseWebViewURL, new Appdata.IUpdateEntriesCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<String> updatedKeys) {
				// The copy is needed because the caller's interface takes an ArrayList while
				// Appdata supplies a List. It is a new list, so later changes to the source list
				// do not show in it.
				callback.onComplete(status, error, updatedKeys == null ? null : new ArrayList<String>(updatedKeys));
			}
		});
	}
	
	public static void deleteEntries(final List<String> keys, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IDeleteEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		WWAppdata.deleteEntries(keys, moHTTPClientFactory, appServerURL, baseWebViewURL, new Appdata.IDeleteEntriesCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<String> deletedKeys) {
				// Same shallow copy as in updateEntries, with null passed through as null.
				callback.onComplete(status, error, deletedKeys == null ? null : new ArrayList<String>(deletedKeys));
			}
		});
	}
}
