package com.ralnevan.ww.android.network;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Asynchronous HTTP client: each request is built against the base URL and run on a thread pool,
 * and its response goes to the request's handler.
 */
@SuppressWarnings("deprecation")
public class HttpClient {

	private static final int TIMEOUT_MS = 30 * 1000;

	private final DefaultHttpClient httpClient;
	private final HttpContext httpContext;
	private ThreadPoolExecutor threadPool;
	private String baseURL = "";

	public HttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// Requests run concurrently on the pool, so the connections come from a thread-safe pool.
		httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setUserAgent(String userAgent) {
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
	}

	public void setCookieStore(CookieStore cookieStore) {
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * Hook for subclasses to add headers once the request is built.
	 */
	void addHeaders(HttpUriRequest uriRequest) {
	}

	/**
	 * Sends the request relative to the base URL.
	 */
	public void sendRequest(HttpRequest httpRequest, AsyncHttpResponseHandler responseHandler) {
		HttpUriRequest uriRequest = httpRequest.getUriRequest(baseURL);
		addHeaders(uriRequest);
		threadPool.submit(new AsyncHttpRequest(httpClient, httpContext, uriRequest, responseHandler, httpRequest));
	}
}
