package com.ralnevan.ww.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Distribution;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungDistribution {
	
	/** Samsung GameHub Distribution name */
	public static final String SAMSUNG_DISTRIBUTION_NAME = "mobagegamehub-gs2";
	
	private static final String TAG = "SamsungDistribution";
	
	private static final String ANDROID_MARKET_URL = "market://details?id=";
	
	private static final String SAMSUNG_APPS_URL = "samsungapps://ProductDetails/";
	private static final String GAME_HUB_CONFIGURATION_JSON_URL = "http://configuration.example/app/1.0s/gamehub/configuration.json";
	private static final String CONTENT_URL_KEY = "contentUrl";
	private static final String SAMSUNG_APPS_JSON_PATH = "/Content/conf/SamsungApps.json";
	private static final String DISPLAY_KEY_IN_JSON = "display";

	private static JSONObject samsungAppsJSON = new JSONObject();
	
	/**
	 * Instance creation callback
	 */
	public static interface ICreateInstanceCallback {
		void onComplete(SimpleAPIStatus status, Error error, SamsungDistribution samsungDistribution);		
	}
	
	/**
	 * Synchronous method to check if distributed on Samsung
	 *  1) Distribution name = SAMSUNG_DISTRIBUTION_NAME
	 *  2) Samsung store intent can be resolved (i.e Samsung Apps is installed).
	 */
	public static boolean isSamsung(Context context) {
		boolean check = SAMSUNG_DISTRIBUTION_NAME.equals(Distribution.getDistribution(context))
						&& isSamsungAppsInstalled(context);		
		MLog.d(TAG, "isSamsung() :" + check);
		return check;
	}
		
	/**
	 * Asynchronous method to create an instance. 
	 * The callback will return a valid instance only when successful.
	 * This method need not be called if isSamsung() will be used to just check if current distribution is Samsung. 
	 * @param context
	 * @param callback when application is running on samsung distribution and Samsung Apps is installed,
	 * 				   callback will return success or error, depending on the result of requesting Samsung Supported Apps.
	 * 				   A valid - but empty - instance will be returned whenever the distribution is not Samsung,
	 * 				   or Samsung Apps is not installed.   
	 */
	public static void createInstance(Context context, final ICreateInstanceCallback callback) {
		MLog.d(TAG, "start createInstance()");
		final SamsungDistribution samsungDistribution = new SamsungDistribution();
		if (!(SAMSUNG_DISTRIBUTION_NAME.equals(Distribution.getDistribution(context))
				&& isSamsungAppsInstalled(context))) {
			callback.onComplete(SimpleAPIStatus.success, null, samsungDistribution);
			return;
		}
		if (!samsungAppsJSON.keys().hasNext()) { // cached Samsung Apps info does not exist.
			getSamsungSupportedApps(new IGetSamsungSupportedAppsCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, JSONObject response) {
					if (status.equals(SimpleAPIStatus.error)) {
						callback.onComplete(SimpleAPIStatus.error, error, samsungDistribution);
						return;
					}
					samsungDistribution.setSamsungAppsJSON(response);
					callback.onComplete(SimpleAPIStatus.success, null, samsungDistribution);
				}
			});
		} else {
			callback.onComplete(SimpleAPIStatus.success, null, samsungDistribution);
		}
	}
	
	/**
	 * check if an app is distributed on Samsung Apps.
	 * It is assumed that createInstance(), an initialization call, has already been called to get supported
	 * Samsung Apps list from server.
	 */
	public boolean isDistributedOnSamsungApps(Context context, String appKey) {
		boolean check = true;
		if (SAMSUNG_DISTRIBUTION_NAME.equals(Distribution.getDistribution(context))
				&& samsungAppsJSON.keys().hasNext()) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			String displaySize = wm.getDefaultDisplay().getWidth() + "x" + wm.getDefaultDisplay().getHeight();
	        try {
				if (samsungAppsJSON.isNull(appKey) 
						|| (samsungAppsJSON.getJSONObject(appKey).getJSONObject(DISPLAY_KEY_IN_JSON)).isNull(displaySize)) {
					check = false;
				}
			} catch (JSONException e) {
				check = false;
			}
		} else {
			check = false;
		}
 
		MLog.d(TAG, "isDistributedOnSamsungApps() :" + check);
		return check; 
	}
	
	private void setSamsungAppsJSON(JSONObject samsungAppsJSON) {
		MLog.d(TAG, "setSamsungAppsJSON: " + samsungAppsJSON.toString());
		SamsungDistribution.samsungAppsJSON = samsungAppsJSON;
	}
	
	public static boolean isSamsungAppsInstalled(Context context) {
		boolean check = false;
		Intent intent = new Intent();
		intent.setData(Uri.parse(SAMSUNG_APPS_URL));
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		if (list.size() > 0) {
			check = true;
		}
		MLog.d(TAG, "isSamsungAppsInstalled(): " + check);
		return check;
	}
	
	public static Uri getSamsungAppsUrl(Context context, String appPackage) {
		Uri url = null;
		if (isSamsungAppsInstalled(context) && isSamsung(context)) {
			url = Uri.parse(SAMSUNG_APPS_URL + appPackage);
        } else {
        	url = Uri.parse(ANDROID_MARKET_URL + appPackage);
        }
		MLog.d(TAG, "getSamsungAppsUrl(): " + url);
		return url;
	}
	
	/**
	 * Get the apps which are registered to Samsung Apps.
	 * The result is a JSON object keyed by app, each entry holding a
	 * "display" object whose keys are the supported display sizes.
	 */
	private static void getSamsungSupportedApps(final IGetSamsungSupportedAppsCallback callback) {
		final HttpClient client = new HttpClient();
		client.setBaseURL("");
		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		request.setPath(GAME_HUB_CONFIGURATION_JSON_URL);
		
		client.sendRequest(request, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onComplete(SimpleAPIStatus.error, new Error(error), null);
			}
			
			@Override
			public void onSuccess(String content) {
				if (content == null || content.trim().length() == 0) {
				    callback.onComplete(SimpleAPIStatus.error, new Error("Empty network reponse"), null);
				    return;
				}

				try {
					JSONObject json = new JSONObject(content);
					String contentURL = json.getString(CONTENT_URL_KEY);
					client.setBaseURL(contentURL);
					
					HttpRequest request = new HttpRequest();
					request.setPath(SAMSUNG_APPS_JSON_PATH);
					
					client.sendRequest(request, new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(Throwable error, String content) {
							callback.onComplete(SimpleAPIStatus.error, new Error(error), null);
						}
						
						@Override
						public void onSuccess(String content) {							
							try {
								if (content == null) {
									callback.onComplete(SimpleAPIStatus.error, new Error("Empty network reponse"), null);
									return;
								}
								JSONObject json = new JSONObject(content);
								callback.onComplete(SimpleAPIStatus.success, null, json);
							} catch (JSONException e) {
								MLog.e(TAG, e.getMessage(), e);
					            callback.onComplete(SimpleAPIStatus.error, new Error(e), null);
							}
						}									
					});
								
				} catch (JSONException e) {
					MLog.e(TAG, e.getMessage(), e);
		            callback.onComplete(SimpleAPIStatus.error, new Error(e), null);
				}
			}
		});
	}
	
	private interface IGetSamsungSupportedAppsCallback {
		/**
		 * @param jsonObject Samsung Apps info
		 */
		void onComplete(SimpleAPIStatus status, Error error, JSONObject jsonObject);
	}
}
