package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Pair;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.OAuth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Client with OAuth Header support.
 * 
 */
public class RalnevanHttpClient extends HttpClient {
	/**
	 * Tag for every log line this client writes.
	 */
	private static final String TAG = "RalnevanHttpClient";

	/**
	 * Selects signed OAuth 1 headers built from the credentials and request parameters.
	 */
	public static final int OAUTH_V1 = 1;

	/**
	 * Selects a bearer header built from the stored OAuth 2 token.
	 */
	public static final int OAUTH_V2 = 2;

	// OAuth fields
	private Credentials cred;

	private OAuth oauth;

	/**
	 * Any value other than the two constants is reset to OAUTH_V1 on the first header build.
	 */
	private int oauthVersion;

	/**
	 * Taken from the credentials only when built for OAUTH_V2; setOAuth2Token replaces it later.
	 */
	private String oauth2Token;

    private String analyticsSessionId;
    
    private String bankStoreVisitId;

	/**
	 * Constructs a new RalnevanHttpClient without credentials.
	 */

	protected RalnevanHttpClient(int oauthVersion, String analyticsSessionId, String bankStoreVisitId, String appId, String appVersion, String sdkVersion) {
		super();
		// This constructor leaves cred and oauth null, so sendRequest builds an OAuth from a null
		// credential.
		setUserAgent(appId + "/" + appVersion + " ndk/" + sdkVersion + " android/" + Platform.getPlatformOSVersion());
		this.oauthVersion = oauthVersion;
		this.analyticsSessionId = analyticsSessionId;
		this.bankStoreVisitId = bankStoreVisitId;
	}

	/**
	 * Constructs a new RalnevanHttpClient.
	 * 
	 * @param cred the credential to be used to authenticate
	 * @throws InvalidCredentialsConfigurationException if the credentials are not valid
	 */
	protected RalnevanHttpClient(Credentials cred, int oauthVersion, String analyticsSessionId, String bankStoreVisitId, String appId, String appVersion, String sdkVersion)
			throws InvalidCredentialsConfigurationException {
		super();
		// Both consumer key and consumer secret must be non-null and non-empty; tokens alone do
		// not pass.
		if (!validate(cred)) {
			throw new InvalidCredentialsConfigurationException();
		}

		this.cred = cred;
		this.oauth = new OAuth(cred);
		this.analyticsSessionId = analyticsSessionId;
		if (oauthVersion == OAUTH_V2) {
			this.oauth2Token = cred.getOAuth2Token();
		}
		// Example: app "game", version "1.2", SDK "3.0" gives "game/1.2 Ralnevan/3.0 " followed by
		// the platform OS version.
		setUserAgent(appId + "/" + appVersion + " Ralnevan/" + sdkVersion + " " + Platform.getPlatformOSVersion());
		this.oauthVersion = oauthVersion;
		this.bankStoreVisitId = bankStoreVisitId;
	}

	/**
	 * Ensures the application was set up correctly and has the correct credentials.
	 * 
	 * @return true if valid
	 */
	private boolean validate(Credentials cred) {
		// The leading OR group always holds once the key and secret checks after it pass, so in
		// effect only those checks decide.
		return (cred != null && (cred.getConsumerKey() != null || cred.getConsumerSecret() != null || (cred.getOAuthToken() != null && cred.getOAuthToken().length() != 0) || (cred
				.getOAuthTokenSecret() != null && cred.getOAuthTokenSecret().length() != 0)) && cred.getConsumerKey() != null && cred.getConsumerSecret() != null
				&& !"".equals(cred.getConsumerKey()) && !"".equals(cred.getConsumerSecret()));
	}

	private String getOAuthorizationV2(HttpRequest httpRequest) {
		return oauth2Token;
	}

	private String getOAuthorization(HttpRequest httpRequest) {
		// Copied so that appending body fields leaves the request's own query list unchanged.
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>(httpRequest.getQueryParams());

		// Only form-encoded bodies are signed; JSON or multipart bodies add no parameters to the
		// signature.
		if (httpRequest.getBody() != null && httpRequest.getBody() instanceof UrlEncodedFormEntity) {
			UrlEncodedFormEntity body = (UrlEncodedFormEntity) httpRequest.getBody();

			try {

				List<NameValuePair> bodyParams = URLEncodedUtils.parse(body);

				for (NameValuePair content : bodyParams) {
					// A field with no value is signed as an empty string, so the signature still
					// lists its name.
					params.add(new Pair<String, String>(content.getName(), content.getValue() == null ? "" : content.getValue()));
				}
			} catch (IOException e) {
				// Wrapped as unchecked so header building keeps its signature; the exception
				// reaches the caller of sendRequest.
				throw new RuntimeException("Unable to read request body", e);
			}
		}

		// The signed URL is the base URL plus the request path, so both must match what is sent.
		return oauth.getAuthorizationHeader(httpRequest.getMethod(), getBaseURL() + httpRequest.getPath(), params);
	}

	public String getOAuthHeader(HttpRequest httpRequest) {
		String header;
		if (oauthVersion == OAUTH_V2) {
			header = "bearer: " + getOAuthorizationV2(httpRequest);
		}
		else if (oauthVersion == OAUTH_V1) {
			header = getOAuthorization(httpRequest);
		}
		else {
			MLog.e(TAG, "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
			// Written back, so later calls use v1 and log the error only once.
			oauthVersion = OAUTH_V1;
			header = getOAuthorization(httpRequest);
		}
		return header;
	}

	public void setOAuth2Token(String oauth2Token) {
		this.oauth2Token = oauth2Token;
	}

	/**
	 * Adds analytics session, store visit and Cookie headers
	 */
	@Override
	void addHeaders(HttpUriRequest uriRequest) {
		super.addHeaders(uriRequest);
        // Each optional header is added only when its value is set; no empty header is ever sent.
        if (this.analyticsSessionId != null) {
            uriRequest.addHeader("X-Stat-Session", this.analyticsSessionId);
        }
		if (this.bankStoreVisitId != null) {
		    MLog.d(TAG, "Sending X-Bank-StoreVisitId: " + this.bankStoreVisitId);
		    uriRequest.addHeader("X-Bank-StoreVisitId", this.bankStoreVisitId);
		}
		// The cookie goes out only with OAuth 1; bearer requests never carry it.
		if (oauthVersion == OAUTH_V1 && cred != null) {
			String cookie = cred.getCookie();
			if (cookie != null && !"".equals(cookie)) {
				uriRequest.addHeader("Cookie", cookie);
			}
		}
	}

	/**
	 * Sends the request relative to the Base URL. Adds Authorization and Accept-Language headers
	 * 
	 * @param httpRequest the request to send
	 * @param responseHandler a handler that will be used to process the response
	 */
	@Override
	public void sendRequest(HttpRequest httpRequest, AsyncHttpResponseHandler responseHandler) {

		// Generate a new OAuth object for every request
		oauth = new OAuth(cred);

		// Headers are built after the fresh OAuth object, so no signing state carries over from an
		// earlier request.
		String AuthorizationHeaderString = getOAuthHeader(httpRequest);
		httpRequest.setHeader("Authorization", AuthorizationHeaderString);
		MLog.d(TAG, "Authorization Header: [redacted]");

		// Get the locale from the device
		String locale = Locale.getDefault().getLanguage();
		MLog.d(TAG, "RalnevanHttpClient - Using locale: " + locale);

		// Falls back to "en" so Accept-Language is never empty.
		if (locale == null || locale.length() == 0) {
			locale = "en";
			MLog.e(TAG, "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
		}

		// Pass locale information through HTTP Header
		httpRequest.setHeader("Accept-Language", locale);

		MLog.d(TAG, "url: " + httpRequest.getPath());
		super.sendRequest(httpRequest, responseHandler);
	}

	/**
	 * Sends a JSON RPC 2.0 request with the given method.
	 * 
	 * @param method the RPC method name
	 * @param params the RPC request parameters
	 * @param responseHandler a handler that will be used to process the response
	 */
	public void sendJsonRpcRequest(String method, JSONObject params, final RalnevanJsonHttpResponseHandler responseHandler) {
		// Build JSON RPC 2.0 request
		JSONObject request = new JSONObject();
		JsonEntity entity;

		try {
			request.put("jsonrpc", "2.0");
			request.put("method", method);
			// The id is epoch seconds, so two calls in the same second share an id.
			request.put("id", new Date().getTime() / 1000);
			request.put("params", params);

			HttpRequest httpRequest = new HttpRequest();
			entity = new JsonEntity(request.toString());
			httpRequest.setBody(entity);
			httpRequest.setMethod("POST");

			sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					// A result that is null, an object, or another value each counts as success;
					// only a missing "result" key is an error.
					if (response.has("result")) {
						if (response.isNull("result")) {
							responseHandler.onSuccess((JSONObject) null);
						} else {
							JSONObject resultObject = response.optJSONObject("result");
							if (resultObject != null) {
								responseHandler.onSuccess(resultObject);
							} else {
								// A non-object result, such as a number or string, is passed on in
								// the whole envelope so the caller can read it.
								responseHandler.onSuccess(response);
							}
						}
					} else {
						// Code 0 marks a client-side "no result" error rather than a server code.
						responseHandler.onError(new ServerError(0, "no result"), null);
					}
				}

				@Override
				public void onError(Error error, JSONObject errorResponse) {
					responseHandler.onError(error, errorResponse);
				}
				
				@Override
				public void onFinish() {
					// Calls the parent's finish logic before telling the caller's handler.
					super.onFinish();
					responseHandler.onFinish();
				}
			});
		} catch (JSONException e) {
			// Request building failures are reported through the handler; nothing is thrown to the
			// caller.
			responseHandler.onError(new Error(ErrorMap.BAD_REQUEST, e), null);
		} catch (UnsupportedEncodingException e) {
			responseHandler.onError(new Error(ErrorMap.BAD_REQUEST, e), null);
		}
	}

}
