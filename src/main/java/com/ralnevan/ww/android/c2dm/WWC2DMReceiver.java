/*
 * Registers a push token with the notification endpoint built from the boot server and app key. It
 * posts the token, a fixed provider name, the current UTC offset and the device locale as a
 * URL-encoded form. An empty token skips all network work and returns false. Otherwise the method
 * returns true once the request is handed to the client, whatever the later outcome, and the
 * response handler only logs.
 */
package com.ralnevan.ww.android.c2dm;

import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.Locale;
import java.util.TimeZone;

public class WWC2DMReceiver {
	private static final String TAG = "WWC2DMReceiver";

	public static boolean tryRegisterDeviceToken(final String registrationId, String bootServer, String appKey, IRalnevanHttpClientFactory clientFactory)
	{
		boolean shouldContinue = true;
		// Only the exact empty string takes this branch; the caller gets false and no client is
		// created.
		if ("".equals(registrationId)) {
			MLog.d(TAG, "Registering device token with Ralnevan server. Token is empty. Ignoring this call.");
			shouldContinue = false;
		}
		else {
			MLog.d(TAG, "Registering device token with Ralnevan server");
			try {
				// The factory may throw InvalidCredentialsConfigurationException, which is
				// rethrown unchecked below.
				RalnevanHttpClient client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
				client.setBaseURL(RalnevanRequestHelper.getRemoteNotificationDeviceTokenUrl(bootServer, appKey));
				TimeZone tz = TimeZone.getDefault();
		    	String locale = Locale.getDefault().toString();
		    	// Locale.toString returns an empty string when the default locale has no language
		    	// or country, so a fixed fallback is sent instead.
		    	if (locale.length() == 0) {
		    		locale = "en_US";
		    		MLog.e(TAG, "Unable to get default locale for this device, using en_US instead");
		    	}
				FormEntity body = new FormEntity();
				body.setField("token", registrationId);
				body.setField("provider", "GCM");
				// This is the zone offset at the current time,
				// converted from milliseconds to whole seconds. For example, UTC+9 gives 32400000
				// / 1000, sent as "32400".
				body.setField("utc_offset", "" + tz.getOffset(System.currentTimeMillis()) / 1000);
				body.setField("locale", locale);
				HttpRequest request = new HttpRequest();
				request.setMethod(HttpRequest.POST);
				request.setBody(body);
				client.sendRequest(request, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						MLog.d(TAG, "Sent device token to Ralnevan server, received response: " + response);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						e.printStackTrace();
						MLog.e("C2DMReceiver", "Error (device token: " + registrationId + "): " + response, e);
					}
				});
			} catch (InvalidCredentialsConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
		// True here does not mean the server accepted the token; failures are only logged by the
		// handler above.
		return shouldContinue;
	}

}
