package com.ralnevan.global.android.ui.webview;

import android.content.Context;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.network.WebviewUrlBuilder;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.IRalnevanWebViewArchCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Dimension;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Trilean;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.util.RalnevanResources;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanWebViewSitemap {
	private static final String TAG = "RalnevanWebViewSitemap";
	private static final String SITEMAP_FILE_NAME = "RalnevanWebViewSitemapData";
	private static final String META_DATA_KEY = "__meta_data";
	private static final String META_DATA_SOURCE_URI_KEY = "source_uri";
	
	public static String EXPERIENCE_REGISTRATION = "Registration";
	public static String EXPERIENCE_UPGRADE_GUEST = "UpgradeUser";
	public static String EXPERIENCE_GAMES_LIST = "GamesList";
	public static String EXPERIENCE_CURRENT_USER_PROFILE = "CurrentUserProfile";
	public static String EXPERIENCE_OTHER_USER_PROFILE = "OtherUserProfile";
	public static String EXPERIENCE_ACCOUNT_SETTINGS = "AccountSettings";
	public static String EXPERIENCE_RALNEVAN_PLAYER_INVITER = "RalnevanPlayerInviter";
	public static String EXPERIENCE_FACEBOOK_PLAYER_INVITER = "FacebookPlayerInviter";
	public static String EXPERIENCE_BALANCE_WARNING = "BalanceWarning";
	
	/*
	 * PUBLIC INTERFACE
	 */
	
	public interface IDownloadSitemapCallback {
		public abstract void onComplete(SimpleAPIStatus status, Error error);
	}
	
	/*
	 * INTERNAL VARIABLES
	 */
	
	private static HashMap<String, Experience> mExperiences = null;
	private static HashMap<String, String> mTabNameToExperienceNameMap = null;
	private static JSONObject mSitemapJson = null;
	
	// Download state
	private static AtomicBoolean mIsDownloading = new AtomicBoolean(false);
	private static HashMap<String, DownloadListener> mDownloadListeners = new HashMap<String, DownloadListener>();
	private static int mProgress = 0;
	
	private static class DownloadListener {
		IDownloadSitemapCallback downloadCallback = null;
		IRalnevanWebViewArchCallback archCallback = null;
		
		public DownloadListener(IDownloadSitemapCallback downloadCallback, IRalnevanWebViewArchCallback archCallback) {
			this.downloadCallback = downloadCallback;
			this.archCallback = archCallback;
		}
	}
	
	// Cannot instantiate
	private RalnevanWebViewSitemap() {}
	
	public static boolean sitemapExists() {
		if (mSitemapJson == null) {
			loadSitemapFromCache();
		}
		return (mSitemapJson != null);
	}
	
	public static HashMap<String, Experience> experiences() {
		return mExperiences;
	}
	
	public static Experience getMappedExperienceForName(String experienceNameOrAlias) {
		if (sitemapExists()) {
			return mExperiences.get(experienceNameOrAlias);
		} else {
			return null;
		}
	}
	
	public static String getExperienceNameHostingTabWithName(String tabName) {
		return mTabNameToExperienceNameMap.get(tabName);
	}
	
	/**
	 * Rebuilds every lookup map from scratch on each call. Passing null leaves empty maps with no
	 * sitemap, which is how deleteSitemapFromCache clears the state.
	 */
	private static synchronized void setCurrentSitemap(JSONObject sitemap) {
		mSitemapJson = sitemap;
		mExperiences = new HashMap<String, Experience>();
		mTabNameToExperienceNameMap = new HashMap<String, String>();
		
		if (sitemap != null) {
			// Transform the retrieved JSON data to a flat HashMap object for querying
			HashMap<String, Object> sitemapData = RalnevanWebViewSitemap.transformJsonToFlattenedJavaData(sitemap);
			
			// ===== EXPERIENCE ===== //
			// Find all defined experiences
			ArrayList<String> experiencesList = getNamesInJsonObject(sitemap, "experiences");
			
			// Names come back in reverse order, so work backwards
			for (int i = (experiencesList.size() - 1); i >= 0; i--) {
				String experienceName = experiencesList.get(i);
				String experienceAliasName = experienceName;
				MLog.i(TAG, "Found experience " + experienceName);

				// Resolve alias references
				boolean isStringObject;
				boolean isCircularReference;
				ArrayList<String> nameRefsList = new ArrayList<String>(1);
				nameRefsList.add(experienceName);
				// Follows string values as aliases until a non-string value (the actual experience
				// object) is reached. A missing name or a name already seen in this chain ends the
				// walk with experienceName set to null, so the experience is skipped.
				do {
					Object nameObj = getJsonItem(sitemap, "experiences", experienceName);
					isCircularReference = false;
					if (nameObj == null) {
						// Unexpectedly came to a bad reference
						experienceName = null;
						break;
					}
					
					// Only a String value counts as an alias. Any other value, such as a
					// JSONObject, ends the loop with experienceName naming the real definition.
					isStringObject = nameObj.getClass().getCanonicalName().equals(String.class.getCanonicalName());
					if (isStringObject) {
						experienceName = (String)nameObj;
						// Check for circular reference
						if (nameRefsList.contains(experienceName)) {
							isCircularReference = true;
							experienceName = null;
						} else {
							nameRefsList.add(experienceName);
						}
					}
				} while (isStringObject && !isCircularReference);
				
				// Skip unresolvable or already mapped experiences
				if (experienceName == null) {
					// Bad reference somewhere in the chain; unable to resolve alias to an actual 'experience'
					continue;
				} else if (mExperiences.containsKey(experienceAliasName)) {
					continue;
				}
				
				// Locate all defined tabs for this experience
				ArrayList<String> tabsList = getNamesInJsonObject(sitemap, "experiences", experienceName, "tabs");
				if (tabsList.size() == 0) {
					MLog.w(TAG, "Experience " + experienceName + " has no tabs defined.");
					// With no "tabs" object, the experience gets a single tab named after itself.
					// That tab's index key then falls back to that same name.
					tabsList.add(experienceName);
				}

				// Tab whose index key matches the experience name, if any
				String tabForDefaultExperience = null;

				// Create a new experience
				Experience n = new Experience(experienceAliasName);
				
				// Create the tab definition
				for (int j = 0; j < tabsList.size(); j++) {
					final String tabName = tabsList.get(j);
					
					// Determine index key
					String tabIndexKey = getPropertyInFlattenedJsonData(sitemapData, String.class, null, "experiences", experienceName, "tabs", tabName, "indexKey");
					// Without an explicit indexKey, the tab name itself is looked up under
					// "index".
					if (tabIndexKey == null) {
						tabIndexKey = tabName;
					} else if (tabIndexKey.equals(experienceAliasName)) {
						// we found the default experience!
						tabForDefaultExperience = tabName;
					}
					MLog.i(TAG, "Found tab " + tabName + " with index key " + tabIndexKey);
					
					// Determine target URL for tab
					final String[] devicePlatforms = new String[] { "android", "default" };
					String tabUrl = null;
					String platform = null;
					// The "android" entry takes precedence over "default". After the loop,
					// platform holds the last one tried, which is "default" when neither has a
					// URL.
					for (int k = 0; k < devicePlatforms.length; k++) {
						platform = devicePlatforms[k];
						tabUrl = getPropertyInFlattenedJsonData(sitemapData, String.class, null, "index", tabIndexKey, platform, "url");
						if (tabUrl != null) {
							break;
						}
					}
					if (tabUrl == null) {
						MLog.w(TAG, "Tab " + tabName + " in experience " + experienceName + " has no URL!");
					}
					
					// Determine if caching disabling
					boolean disableCaching = getPropertyInFlattenedJsonData(sitemapData, Boolean.class, false, 
							"index", tabIndexKey, platform, "disableCaching");
					
					// Construct tab
					Tab t = new Tab(tabName, tabUrl, true);
					t.setDisableCaching(disableCaching);
					
					// Determine if preload hint
					boolean preload = getPropertyInFlattenedJsonData(sitemapData, Boolean.class, false, 
							"experiences", experienceName, "tabs", tabName, "preload");
					t.setPreloadHint(preload);
					
					// Add the tab
					n.addTab(tabName, t);
				}
				
				// Apply presentation mode
				PresentationMode pm = null;
				try {
					// A missing presentationMode yields "", which makes valueOf throw. The catch
					// below then leaves the Experience's own default in place.
					pm = PresentationMode.valueOf(getPropertyInFlattenedJsonData(sitemapData, String.class, "", 
							"experiences", experienceName, "presentationMode"));
					n.setPresentationMode(pm);
				} catch (IllegalArgumentException ex) {
					// Exception thrown when no constant exists with the specified enum value string.
					// Just continue on, leaving the experience set to the default.
				}
				
				// Determine tab order
				int tabOrderCount = getPropertyInFlattenedJsonData(sitemapData, Integer.class, 0, "experiences", experienceName, "tabOrder.count");
				ArrayList<String> tabOrder = new ArrayList<String>();
				// The default tab always comes first. It is not added to
				// mTabNameToExperienceNameMap here, only through its own entry in tabOrder.
				if (null != tabForDefaultExperience) {
					tabOrder.add(tabForDefaultExperience);	// keep it at the top
				}
				for (int j = 0; j < tabOrderCount; j++) {
					String tabName = getPropertyInFlattenedJsonData(sitemapData, String.class, null, 
							"experiences", experienceName, "tabOrder", String.valueOf(j));
					if (tabName != null && tabName.equals(tabForDefaultExperience)) {
						mTabNameToExperienceNameMap.put(tabName, experienceName);
					}
					// Make sure that we don't re-include the 'default' tab in the ordering
					if (tabName != null && !tabOrder.contains(tabName)) {
						tabOrder.add(tabName);
						// The map uses the resolved experience name, not the alias. Because
						// experiences are processed in sequence, a later one listing the same tab
						// overwrites an earlier one.
						mTabNameToExperienceNameMap.put(tabName, experienceName);
						// This only logs. The unknown tab still stays in the order and in the map.
						if (!tabsList.contains(tabName)) {
							MLog.w(TAG, "Tab order has entry " + tabName + " which does not exist in " + experienceName + "'s tab list!");
						}
					}
				}
				n.setTabOrder(tabOrder);
				
				// Apply other settings
				try {
					// A missing value defaults to "", which throws in valueOf and so leaves the
					// existing setting unchanged.
					Trilean transparentBackground = Trilean.valueOf(getPropertyInFlattenedJsonData(sitemapData, String.class, "", 
							"experiences", experienceName, "x-android.transparentBackground"));
					n.setTransparentBackground(transparentBackground);
				} catch (IllegalArgumentException ex) { /* Use existing value (default if not already set) */ }
				try {
					Trilean dismissOnTouchOutside = Trilean.valueOf(getPropertyInFlattenedJsonData(sitemapData, String.class, "", 
							"experiences", experienceName, "x-android.dismissOnTouchOutside"));
					n.setDismissOnTouchOutside(dismissOnTouchOutside);
				} catch (IllegalArgumentException ex) { /* Use existing value (default if not already set) */ }
				try {
					Trilean disableImplicitDismiss = Trilean.valueOf(getPropertyInFlattenedJsonData(sitemapData, String.class, "", 
							"experiences", experienceName, "x-android.disableImplicitDismiss"));
					n.setDisableImplicitDismiss(disableImplicitDismiss);
				} catch (IllegalArgumentException ex) { /* Use existing value (default if not already set) */ }
				String backgroundString = getPropertyInFlattenedJsonData(sitemapData, String.class, null,
						"experiences", experienceName, "x-android.backgroundColor");
				if (backgroundString != null) {
					n.setBackgroundColor(backgroundString);
				}
				
				// Apply presentation dimensions
				readAndSetDimensionsForExperience(sitemapData, n, Dimension.X);
				readAndSetDimensionsForExperience(sitemapData, n, Dimension.Y);
				readAndSetDimensionsForExperience(sitemapData, n, Dimension.Width);
				readAndSetDimensionsForExperience(sitemapData, n, Dimension.Height);
				
				// Put in map under the name it was listed with
				mExperiences.put(experienceAliasName, n);
			}
		}
	}
	
	private static void readAndSetDimensionsForExperience(HashMap<String, Object> flattenedData, 
			Experience e, Dimension dim) {
		// Dimensions are stored as [value, unit] arrays and flattened to keys ".0" and ".1". For
		// example, "width": [320, "px"] gives width.0 = 320 and width.1 = "px". The key starts
		// from e.name(), which is the alias, and follows alias strings to the resolved definition.
		String name = e.name();
		while (flattenedData.get("experiences." + name) instanceof String) {
			name = (String) flattenedData.get("experiences." + name);
		}
		Integer value = getPropertyInFlattenedJsonData(flattenedData, Integer.class, null, 
				"experiences", name, "presentationDimensions", dim.name().toLowerCase(), "0");
		// If the value is not an Integer (for example 0.5, which parses as a Double), the type
		// check returns null and the dimension is left unset.
		if (value != null) {
			String unitStr = getPropertyInFlattenedJsonData(flattenedData, String.class, "px", 
					"experiences", name, "presentationDimensions", dim.name().toLowerCase(), "1");
			// A unit string that fromString does not recognise falls back to
			// DeviceIndependentPixels.
			Unit unit = Unit.fromString(unitStr, Unit.DeviceIndependentPixels);
			e.setDimension(dim, value, unit);
		}
	}
	
	/**
	 * Downloads the sitemap unless an up-to-date cached copy exists
	 * @param id Some identifier to associate this request with later on
	 * @param callback Request callback that will be made when operation completes
	 * @param archCallback Request callback from the web view layer
	 */
	public static void downloadSitemap(String id, IDownloadSitemapCallback callback, IRalnevanWebViewArchCallback archCallback) {
		downloadSitemap(false, id, callback, archCallback);
	}
	
	/**
	 * Notifies all download listeners that the sitemap download process has completed
	 * @param status Success/failure status
	 * @param error Error object (if applicable)
	 */
	private static void notifyListeners(SimpleAPIStatus status, Error error) {
		// Callbacks run while the listener lock is held, so a callback on another thread that
		// calls downloadSitemap waits until all notifications finish.
		synchronized(mDownloadListeners) {
			HashMap<String, DownloadListener> listeners = new HashMap<String, DownloadListener>(mDownloadListeners);
			// Each listener is notified at most once per cycle. Callers must register again for a
			// later download.
			mDownloadListeners.clear();
			for (String key : listeners.keySet()) {
				
				IDownloadSitemapCallback cb = listeners.get(key).downloadCallback;
				if (cb != null) {
					MLog.d(TAG, "Notifying listener " + key + " of status " + status);
					cb.onComplete(status, error);
				}
			}
		}
	}
	
	private static void requestProgressForAllListeners(int percent) {
		synchronized(mDownloadListeners) {
			// The last percent is kept, so a caller joining mid-download can be shown the same
			// progress.
			mProgress = percent;
			for (String key : mDownloadListeners.keySet()) {
				IRalnevanWebViewArchCallback cb = mDownloadListeners.get(key).archCallback;
				if (cb != null) {
					cb.onRequestSetProgress(percent);
				}
			}
		}
	}
	
	private static void requestShowProgressWithMessageForAllListeners(int percent, String message) {
		synchronized(mDownloadListeners) {
			mProgress = percent;
			for (String key : mDownloadListeners.keySet()) {
				IRalnevanWebViewArchCallback cb = mDownloadListeners.get(key).archCallback;
				if (cb != null) {
					cb.onRequestShowProgressDialog(percent);
					if (message != null) {
						cb.onRequestSetProgressDialogMessage(message);
					}
				}
			}
		}
	}
	
	private static void requestDismissForAllListeners() {
		synchronized(mDownloadListeners) {
			for (String key : mDownloadListeners.keySet()) {
				IRalnevanWebViewArchCallback cb = mDownloadListeners.get(key).archCallback;
				if (cb != null) {
					cb.onRequestDismissProgressDialog();
				}
			}
		}
	}
	
	/**
	 * Downloads the sitemap unless an up-to-date cached copy exists
	 * @param force If true, always forces a download of the sitemap remotely
	 * @param id Some identifier to associate this request with later on
	 * @param callback Request callback that will be made when operation completes
	 * @param archCallback Request callback from the web view layer
	 */
	public static void downloadSitemap(boolean force, String id, IDownloadSitemapCallback callback, IRalnevanWebViewArchCallback archCallback) {
		if (!Ralnevan.isInitialized()) {
			MLog.d(TAG, "Not downloading sitemap. Ralnevan not yet initialized.");
			if (callback != null) {
				callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
			}
			return;
		} else {
			// Ensure that we can be called again later with a new callback
			synchronized(mDownloadListeners) {
				if (mDownloadListeners.containsKey(id)) {
					MLog.d(TAG, "Replacing as listener with ID " + id);
				} else {
					MLog.d(TAG, "Added as listener with ID " + id);
				}
				mDownloadListeners.put(id, new DownloadListener(callback, archCallback));
			}
		}
		
		// Only the caller that flips the flag from false to true does the load and download. Other
		// callers are only registered as listeners and shown the current progress.
		if (mIsDownloading.compareAndSet(false, true)) {
			MLog.d(TAG, "Sitemap is not currently being downloaded.");
			// Before we do anything, ensure that we attempt to load the local sitemap
			RalnevanWebViewSitemap.loadSitemapFromCache();
			
			String sitemapUrl = WebviewUrlBuilder.buildSitemapUrl();
			String sitemapMetaDataUri = getSourceUriFromMetaData();
			boolean doSitemapDownload = force;
			// A cache fetched from a different URL, or no cache at all (null), always forces a
			// download.
			if (!sitemapUrl.equals(sitemapMetaDataUri)) {
				doSitemapDownload = true;
			}
			
			if (!doSitemapDownload) {
				MLog.i(TAG, "Skipping download of sitemap, using cached version");
				// The flag is cleared before listeners are notified, so a callback that calls
				// downloadSitemap again starts a fresh cycle instead of only joining as a
				// listener.
				mIsDownloading.set(false);
				notifyListeners(SimpleAPIStatus.success, null);
			} else {
				MLog.i(TAG, "Downloading sitemap from " + sitemapUrl);
				// Check that we have the network available before continuing
				if (!RalnevanImpl.__private.hasNetwork()) {
					requestDismissForAllListeners();
					mIsDownloading.set(false);
					notifyListeners(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
				} else {
					// Assume the network is available at this time
					RalnevanHttpClient client = null;
					try {
						client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
					} catch (InvalidCredentialsConfigurationException ex) {
						requestDismissForAllListeners();
						mIsDownloading.set(false);
						notifyListeners(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION));
						return;
					}
					String progressMsg = RalnevanImpl.__private.getContext().getString(RalnevanResources.string(
							RalnevanImpl.__private.getContext(), "ralnevan_downloading_sitemap"));
					requestShowProgressWithMessageForAllListeners(0, progressMsg);
					HttpRequest req = new HttpRequest();
					req.setPath(sitemapUrl);
					client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							requestProgressForAllListeners(40);
							
							// Add in meta data
							addMetaDataToJson(response, sitemapUrl);
							requestProgressForAllListeners(60);
							// The sitemap is applied before it is cached, because
							// saveSitemapToCache writes whatever mSitemapJson currently holds.
							RalnevanWebViewSitemap.setCurrentSitemap(response);
							requestProgressForAllListeners(80);
							saveSitemapToCache();
							requestProgressForAllListeners(100);
							MLog.i("RalnevanJsonHttpResponseHandler", "Completed downloading sitemap");
							
							requestDismissForAllListeners();
							mIsDownloading.set(false);
							notifyListeners(SimpleAPIStatus.success, null);
						}

						@Override
						public void onError(Error error, JSONObject response) {
							requestProgressForAllListeners(100);
							MLog.e("RalnevanJsonHttpResponseHandler", "Invalid response from server, " + response);
							
							requestDismissForAllListeners();
							mIsDownloading.set(false);
							notifyListeners(SimpleAPIStatus.error, error);
						}
					});
				}
			}
		} else {
			MLog.d(TAG, "Sitemap download in progress.");
			// Update the caller with state about the current progress
			String progressMsg = RalnevanImpl.__private.getContext().getString(RalnevanResources.string(
					RalnevanImpl.__private.getContext(), "ralnevan_downloading_sitemap"));
			requestShowProgressWithMessageForAllListeners(mProgress, progressMsg);
		}
	}
	
	private static String getSourceUriFromMetaData() {
		String sitemapMetaDataUri = null;
		if (mSitemapJson != null) {
			JSONObject metaData = mSitemapJson.optJSONObject(RalnevanWebViewSitemap.META_DATA_KEY);
			if (metaData != null) {
				// optString with a null fallback returns null when the key is absent, so a cache
				// without metadata never matches the URL.
				sitemapMetaDataUri = metaData.optString(RalnevanWebViewSitemap.META_DATA_SOURCE_URI_KEY, null); 
			}
		}
		return sitemapMetaDataUri;
	}
	
	private static void addMetaDataToJson(JSONObject json, String sourceUri) {
		JSONObject metaDataJson = new JSONObject();
		try {
			metaDataJson.put(RalnevanWebViewSitemap.META_DATA_SOURCE_URI_KEY, sourceUri);
			json.put(RalnevanWebViewSitemap.META_DATA_KEY, metaDataJson);
		} catch (JSONException ex) {
			MLog.e(TAG, "Failed to add metadata to sitemap");
		}
	}
	
	private static void saveSitemapToCache() {
		if (mSitemapJson != null) {
			FileOutputStream fos = null;
			try {
				fos = RalnevanImpl.__private.getContext().openFileOutput(SITEMAP_FILE_NAME, Context.MODE_PRIVATE);
				fos.write(mSitemapJson.toString().getBytes());
				fos.close();
				MLog.i(TAG, "Sitemap written to cache");
			} catch (Exception ex) {
				MLog.e(TAG, "Failed to save sitemap to cache", ex);
			} finally {
				RalnevanWebViewUtils.closeStream(TAG, fos);
			}
		} else {
			MLog.d(TAG, "No sitemap to write to cache! Ignoring request.");
		}
	}
	
	/**
	 * Reads the downloaded sitemap from cache
	 * @return true if a sitemap is loaded
	 */
	private static boolean loadSitemapFromCache() {
		boolean loadSuccess = true;
		
		// Load the sitemap if necessary
		if (mSitemapJson == null) {
			FileInputStream fis = null;
			ByteArrayOutputStream baos = null;
			try {
				// Reading the file is skipped when a sitemap is already in memory, and the method
				// then reports success.
				fis = RalnevanImpl.__private.getContext().openFileInput(SITEMAP_FILE_NAME);
				baos = new ByteArrayOutputStream();
				byte buffer[] = new byte[512];
				int len = 0;
				while (-1 != (len = fis.read(buffer))) {
					baos.write(buffer, 0, len);
				}
				
				JSONObject jsonForSitemap = new JSONObject(baos.toString());
				setCurrentSitemap(jsonForSitemap);
				MLog.i(TAG, "Sitemap read from cache");
			} catch (JSONException ex) {
				MLog.e(TAG, "Sitemap content is malformed!", ex);
				loadSuccess = false;
				// Malformed content is removed from disk and memory, so it is not parsed again on
				// every check.
				deleteSitemapFromCache();
			} catch (FileNotFoundException ex) {
				MLog.d(TAG, "No sitemap cache file to load.");
				loadSuccess = false;
				// Not finding the file is not an error condition
			} catch (Exception ex) {
				MLog.e(TAG, "Failed to load sitemap from cache", ex);
				loadSuccess = false;
			} finally {
				RalnevanWebViewUtils.closeStream(TAG, baos);
				RalnevanWebViewUtils.closeStream(TAG, fis);
			}
		}
		
		return loadSuccess;
	}
	
	public static void deleteSitemapFromCache() {
		RalnevanImpl.__private.getContext().deleteFile(SITEMAP_FILE_NAME);
		setCurrentSitemap(null);
	}
	
	/*
	 * DEBUGGING HELPERS
	 */
	
	protected static void printFlattenedJsonData(HashMap<String, Object> data) {
		MLog.d(TAG, "Flattened Sitemap JSON Data");
		if (data == null) {
			MLog.d(TAG, "   (none)");
		} else {
			ArrayList<String> sortedKeys = new ArrayList<String>(data.size());
			sortedKeys.addAll(data.keySet());
			Collections.sort(sortedKeys);
			for (String key : sortedKeys) {
				MLog.d(TAG, "   " + key + "  ->  " + data.get(key)
						+ ((data.get(key) != null) ? ("       (" + data.get(key).getClass().getSimpleName() + ")") : ""));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getPropertyInFlattenedJsonData(HashMap<String, Object> data, Class<?> desiredType, T defaultObj, String... keys) {
		// keys must contain at least one element, since keys[0] is read unconditionally.
		StringBuffer sb = new StringBuffer(keys[0]);
		for (int i = 1; i < keys.length; i++) {
			sb.append('.');
			sb.append(keys[i]);
		}
		String keyName = sb.toString();
		
		T obj = defaultObj;
		if (data.containsKey(keyName)) {
			obj = (T)data.get(keyName);
			if (desiredType != null && !desiredType.getCanonicalName().equals(
					obj.getClass().getCanonicalName())) {
				obj = defaultObj;
			}
		}
		return obj;
	}
	
	/*
	 * JSON HELPERS
	 */
	
	private static void transformJSONObject(JSONObject json, HashMap<String, Object> map, String keyPrefix) {
		Iterator<?> it;
		
		if (json == null) {
			return;
		}
		
		it = json.keys();
		while (it.hasNext()) {
			String key = (String)it.next();
			
			Object obj = json.opt(key);
			if (obj == null) {
				continue;
			}
			Class<?> cls = obj.getClass();
			if (cls == JSONObject.class) {
				// Nested dictionary
				transformJSONObject((JSONObject)obj, map, keyPrefix + "." + key);
			} else if (cls == JSONArray.class){
				JSONArray array = (JSONArray) obj;
				// Special case: also track the length of the array
				map.put((keyPrefix + "." + key).substring(1) + ".count", array.length());
				for (int i = 0; i < array.length(); i++) {
					// Array items are stored as they are. Nested objects inside arrays are not
					// flattened further.
					Object arrayObj = array.opt(i);
					if (arrayObj != null) {
						map.put((keyPrefix + "." + key).substring(1) + "." + i, arrayObj);
					}
				}
			} else {
				// Regular object
				map.put((keyPrefix + "." + key).substring(1), obj);
			}
		}
	}
	
	private static HashMap<String, Object> transformJsonToFlattenedJavaData(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		transformJSONObject(json, map, "");
		return map;
	}
	
	private static ArrayList<String> getNamesInJsonObject(JSONObject json, String... args) {
		JSONObject jsonToSearch = json;
		ArrayList<String> namesInObject = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			jsonToSearch = jsonToSearch.optJSONObject(arg);
			if (jsonToSearch == null) {
				// Unexpectedly came to a bad reference
				break;
			}
			
			// Keys are enumerated only after the whole path has been walked. A missing or
			// non-object step returns an empty list.
			if (i == (args.length - 1)) {
				// We're at the end, searching for names; enumerate all keys of this object at this time
				Iterator<?> it = jsonToSearch.keys();
				while (it.hasNext()) {
					String key = (String)it.next();
					// Always stick them in the front
					namesInObject.add(0, key);
				}
			}
		}
		return namesInObject;
	}
	
	private static Object getJsonItem(JSONObject json, String... args) {
		Object obj = json;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// A non-object value reached before the path ends stays unchanged, and later keys are
			// ignored, so the method can return a string found part-way along the path.
			if (obj.getClass().getCanonicalName().equals(JSONObject.class.getCanonicalName())) {
				obj = ((JSONObject)obj).opt(arg);
			}
			if (obj == null) {
				break;
			}
		}
		return obj;
	}
}
